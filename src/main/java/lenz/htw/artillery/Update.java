package lenz.htw.artillery;

/**
 * Describes the change to cell x,y.
 */
public class Update {
	/**
	 * Cell coordinates in the 1024x1024 world.
	 */
	public int x;
	public int y;
	public int player;
	public int bot;
	public PowerupType type;
}
