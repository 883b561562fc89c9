/*
 * Powerup kinds; the ordinal also selects GameView's sprite column.
 */
package lenz.htw.artillery;

public enum PowerupType {
	BOMB, RAIN, SLOW
}
