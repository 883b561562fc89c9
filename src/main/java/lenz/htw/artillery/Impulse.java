package lenz.htw.artillery;

import java.io.Serializable;

/**
 * Contains the x and y direction in which each unit is moved.
 */
public final class Impulse implements Serializable {
	/**
	 * One direction per unit, indexed like World.targetX[team][unit]; scaled by World.moveScales
	 * in applyImpulse.
	 */
	public float[] dx = new float[3];
	public float[] dy = new float[3];
}
