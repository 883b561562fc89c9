/*
 * Builds the terrain from a seed and applies every change made during play. A pixel of 0 is solid:
 * units and powerups are placed only on nonzero pixels, moves onto 0 are refused, and pixelAt
 * reports 0 off the map. Digging raises the digging team's channel (team 0 red, 1 green, 2 blue),
 * lowers the other two, and adds each channel's change to that team's score.
 */
package lenz.htw.artillery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Holds the game field as 1024x1024 pixels, as well as per-player target locations and scores.
 */
public final class World {
	/**
	 * Unit 0 moves farthest (1075.2 per unit of impulse) and unit 2 least (348.16).
	 */
	private static final float[] moveScales = new float[] { 1024 * 1.05f, 1024 * 1f / 2, 1024 * 0.34f };
	private static final int[] craterRadii = new int[] { 40, 15, 30 };
	/**
	 * Dividing by r⁴ makes the centre shift f·(r²)² equal the numerator: 30, 160 and 75 for units
	 * 0, 1 and 2.
	 */
	private static final float[] craterStrengths = new float[] { 
		30f	/ (craterRadii[0] * craterRadii[0] * craterRadii[0] * craterRadii[0]),
		160f / (craterRadii[1] * craterRadii[1] * craterRadii[1] * craterRadii[1]),
		75f / (craterRadii[2] * craterRadii[2] * craterRadii[2] * craterRadii[2]),
	};
	
	public final int[] pixels = new int[1024 * 1024];
	public final float[][] targetX = new float[3][3];
	public final float[][] targetY = new float[3][3];
	public final List<Powerup> powerups = new Vector<>();
	public final List<PowerupType> pendingPowerups = new ArrayList<>();
	/**
	 * Each score stays -1 plus the sum of (channel − 255) over nonzero pixels, since digging never
	 * turns a pixel to 0.
	 */
	public final long[] scores = new long[3];
	private final Random random;
	private final Random powerupRandom = new Random();
	private int[] slowTimers = new int[3];
	
	public World(final long seed) {
		random = new Random(seed);
		// Each pass repaints the central disc (radius about 341, solid core 81.92) and adds one
		// lobe at a random angle, stepping back by π/8 plus up to 0.25 rad until the angle passes
		// 0.
		for (double d = 2 * Math.PI - (random.nextDouble() / 4); d > 0; d -= Math.PI / 8 + random.nextDouble() / 4) {
			double distance = 170 + random.nextInt(170);
			int circleCenterX = 512 + (int)(Math.cos(d) * distance);
			int circleCenterY = 512 + (int)(Math.sin(d) * distance);
			int radius = Math.min(256, Math.min(Math.min(circleCenterX, 1024 - circleCenterX - 1), Math.min(circleCenterY, 1024 - circleCenterY - 1)) - 8);
			
			for (int y = 0; y < 1024; ++y) {
				for (int x = 0; x < 1024; ++x) {
					double d2;
					if ((d2 = distance(x, y, 512, 512)) < 1024 / 3f) { 
						if (d2 < 1024 * 0.04f * 2)
							setPixel(x, y, 0);
						else
							setPixel(x, y, 0xffffff);
					} else if (distance(x, y, circleCenterX, circleCenterY) < radius) {
						setPixel(x, y, 0xffffff);
					}
				}
			}
		}
		
		int startX = random.nextInt(312) + 150;
		int startY = random.nextInt(312) + 150;
		carveCurve(random, startX, startY);
		
		startX = random.nextInt(312) + 50 + 512;
		startY = random.nextInt(312) + 100;
		carveCurve(random, startX, startY);
		
		startX = random.nextInt(312) + 100;
		startY = random.nextInt(312) + 50 + 512;
		carveCurve(random, startX, startY);
		
		startX = random.nextInt(312) + 50 + 512;
		startY = random.nextInt(312) + 50 + 512;
		carveCurve(random, startX, startY);
		
		for (int team = 0; team < 3; ++team) {
			scores[team] = -1;
			for (int i = 0; i < 3; ++i) {
				// Units start 113.8 to 341.3 from the centre and are redrawn until they land on a
				// nonzero pixel.
				do {
					double d = random.nextDouble() * 2 * Math.PI;
					float distance = (1 + random.nextFloat() * 2) * 1024 / 9f;
					targetX[team][i] = (float)Math.cos(d) * distance + 512;
					targetY[team][i] = (float)Math.sin(d) * distance + 512;
				} while (pixelAt((int)targetX[team][i], (int)targetY[team][i]) == 0);
			}
		}
		
		pendingPowerups.add(PowerupType.BOMB);
		pendingPowerups.add(PowerupType.BOMB);
		pendingPowerups.add(PowerupType.RAIN);
		pendingPowerups.add(PowerupType.RAIN);
		pendingPowerups.add(PowerupType.SLOW);
		pendingPowerups.add(PowerupType.SLOW);
		// Collections.shuffle uses its own unseeded randomness, so the spawn order is not fixed by
		// the seed.
		Collections.shuffle(pendingPowerups);
	}

	private void carveCurve(Random random, int startX, int startY) {
		// Each control point lies within 200 of the previous one, clamped to 20..1004.
		int midX = Math.max(20, Math.min(1024 - 20, startX + random.nextInt(401) - 200));
		int midY = Math.max(20, Math.min(1024 - 20, startY + random.nextInt(401) - 200));
		int midX2 = Math.max(20, Math.min(1024 - 20, midX + random.nextInt(401) - 200));
		int midY2 = Math.max(20, Math.min(1024 - 20, midY + random.nextInt(401) - 200));
		int endX = Math.max(20, Math.min(1024 - 20, midX2 + random.nextInt(401) - 200));
		int endY = Math.max(20, Math.min(1024 - 20, midY2 + random.nextInt(401) - 200));
		
		for (float q = 0; q < 1; q += 0.01f) {
			float r = 1 - q;
			float midX3 = r * midX + q * midX2;
			float midY3 = r * midY + q * midY2;
			int radius = (int) (12 - Math.abs(q - 0.5f) * 8);
			// A cubic Bézier point by de Casteljau, with midX3/midY3 the shared middle step; the
			// brush radius is 12 at q = 0.5 and 8 at the ends.
			int y = (int) (r * (r * (r * startY + q * midY) + q * midY3) + q * (r * (r * midY + q * midY2) + q * (r * midY2 + q * endY)));
			int x = (int)(r * (r * (r * startX + q * midX) + q * midX3) + q * (r * (r * midX + q * midX2) + q * (r * midX2 + q * endX)));
			
			for (int dy = -radius; dy < radius; ++dy) {
				for (int dx = -radius; dx < radius; ++dx) {
					if (dx * dx + dy * dy <= radius * radius)
						setPixel(x + dx, y + dy, 0);
				}
			}
		}
	}
	
	private static double distance(final int x, final int y, final int x2, final int y2) {
		int dx = x - x2;
		int dy = y - y2;
		return Math.sqrt(dx * dx + dy * dy);
	}
	
	public final int pixelAt(final int x, final int y) {
		if (x < 0 || y < 0 || x >= 1024 || y >= 1024)
			return 0;
		return pixels[(y << 10) + x];
	}
	
	private void setPixel(final int x, final int y, int c) {
		if (x < 0 || y < 0 || x >= 1024 || y >= 1024)
			return;
		pixels[(y << 10) + x] = c;
	}
	
	private void shiftColor(final int x, final int y, final int channel, final int delta) {
		// Callers keep cells in range. Example: a white pixel with channel 0 and delta 30 becomes
		// 0xffe1e1, lowering scores 1 and 2 by 30 and leaving score 0 unchanged.
		int cs = pixels[(y << 10) + x];
		
		if (cs != 0) {
			int nc = 0;
			for (int i = 0; i < 3; ++i) {
				nc <<= 8;
				int oc = (cs >> (8 * (2 - i))) & 0xff;
				int c = i == channel ? Math.min(0xff, oc + delta) : Math.max(0, oc - delta); 
				scores[i] += c - oc;
				nc |= c;
			}
			pixels[(y << 10) + x] = nc;
		}
	}
	
	public final void applyImpulse(final int team, final int unit, final Impulse i) {
		float f = 1;
		// The timer is spent once per unit move, so SLOW's 180 covers 180 moves at half scale.
		if (slowTimers[team] > 0) {
			--slowTimers[team];
			f = 0.5f;
		}
		movePlayer(team, unit, targetX[team][unit] + moveScales[unit] * i.dx[unit] * f, targetY[team][unit] + moveScales[unit] * i.dy[unit] * f);
	}

	public final void movePlayer(final int player, final int unit, float x, float y) {
		int newX = (int)x;
		int newY = (int)y;
		// A move onto a solid or off-map pixel is dropped, but the unit still digs where it
		// stands.
		if (pixelAt(newX, newY) == 0) {
			newX = (int)targetX[player][unit];
			newY = (int)targetY[player][unit];
		} else {
			targetX[player][unit] = x;
			targetY[player][unit] = y;
		}
		
		digCrater(player, newX, newY, craterRadii[unit], craterStrengths[unit]);
	}

	private void digCrater(final int player, final int newX, final int newY, final int radius, float f) {
		for (int dy = -radius; dy < radius; ++dy) {
			for (int dx = -radius; dx < radius; ++dx) {
				int cellX = newX + dx;
				int cellY = newY + dy;
				if (cellX > 0 && cellX < 1024 && cellY > 0 && cellY < 1024) {
					// Positive only strictly inside the radius; for radius 200 its square peaks at
					// 1.6e9, still within int.
					int delta = radius * radius - dx * dx - dy * dy;
					if (delta > 0)
						shiftColor(cellX, cellY, player, (int)(f * (delta * delta)));
				}
			}
		}
	}
	
	public static int craterRadius(final int unit) {
		return craterRadii[unit];
	}

	public final Powerup spawnPowerup() {
		int x;
		int y;
		float minDist;
		// Retries until the point is open and at least 100 from every unit; remove(0) needs
		// pendingPowerups non-empty, which Match checks first.
		do {
			double d = random.nextDouble() * 2 * Math.PI;
			float distance = (1 + random.nextFloat() * 3) * 1024 / 9f;
			x = (int)(Math.cos(d) * distance + 512);
			y = (int)(Math.sin(d) * distance + 512);
			minDist = Float.MAX_VALUE;
			
			for (int i = 0; i < 3; ++i) {
				for (int j = 0; j < 3; ++j) {
					float x2 = x - targetX[i][j];
					float y2 = y - targetY[i][j];
					minDist = Math.min(minDist, x2 * x2 + y2 * y2);
				}
			}
		} while (pixelAt(x, y) == 0 || minDist < 100 * 100);
		
		Powerup p = new Powerup(pendingPowerups.remove(0), x, y);
		powerups.add(p);
		return p;
	}
	
	public final void activatePowerup(final PowerupType type, int x, int y, int team, int unit) {
		// Seeding from position, team and unit makes the rain pattern depend only on those.
		powerupRandom.setSeed(x * team + y * unit + x * y);
		
		switch (type) {
		case BOMB:
			// Peak centre shift is 1.5625e-7 × 40000² = 250; each rain crater peaks at 0.001375 ×
			// 400² = 220.
			digCrater(team, x, y, 200, 1.5625e-7f);
			break;
		case RAIN:
			int shotsLeft = 35;
			while (shotsLeft > 0) {
				int cellX;
				int cellY;
				
				do {
					double d = powerupRandom.nextDouble() * 2 * Math.PI;
					float distance = (1 + powerupRandom.nextFloat() * 3) * 1024 / 9f;
					cellX = (int)(Math.cos(d) * distance + 512);
					cellY = (int)(Math.sin(d) * distance + 512);
				} while (pixelAt(cellX, cellY) == 0);
				
				digCrater(team, cellX, cellY, 20, 0.001375f);
				--shotsLeft;
			}
			break;
		case SLOW:
			slowTimers[team] += 180;
			break;
		}
	}
}
