/*
 * Type and pixel position of a spawned powerup, collected by units within 20.
 */
package lenz.htw.artillery;

public final class Powerup {
	public PowerupType type;
	public int posX;
	public int posY;
	
	public Powerup(final PowerupType type, final int posX, final int posY) {
		this.type = type;
		this.posX = posX;
		this.posY = posY;
	}
}
