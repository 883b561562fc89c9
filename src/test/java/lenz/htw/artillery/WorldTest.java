/*
 * Checks World without networking. A seed fixes pixels and unit targets, and moves dig craters in
 * the team's colour. Each team's score changes by exactly its colour channel's change summed over
 * the board. The three powerup types alter the board or movement, and spawns pick a non-zero pixel
 * away from all units.
 */
package lenz.htw.artillery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WorldTest {
	private final World world = new World(7);

	private long[] channelSums() {
		long[] sums = new long[3];
		for (int p : world.pixels)
			for (int c = 0; c < 3; c++)
				sums[c] += p >> (16 - 8 * c) & 0xff;
		return sums;
	}

	@Test
	void sameSeedGivesSameWorld() {
		World other = new World(7);
		assertArrayEquals(world.pixels, other.pixels);
		assertArrayEquals(world.targetX, other.targetX);
		assertArrayEquals(world.targetY, other.targetY);
	}

	@Test
	void cratersColourTheTeamAndMoveScoresByChannelChange() {
		long[] sums = channelSums();
		long[] scores = world.scores.clone();
		world.movePlayer(1, 0, 512, 312);
		assertEquals(512, world.targetX[1][0]);
		assertEquals(0x00ff00, world.pixelAt(512, 312) & 0x00ff00);
		assertTrue((world.pixelAt(512, 312) & 0xff00ff) != 0xff00ff);
		long[] now = channelSums();
		for (int c = 0; c < 3; c++)
			assertEquals(now[c] - sums[c], world.scores[c] - scores[c]);

		// A move onto a wall keeps the old position but digs the crater there.
		scores = world.scores.clone();
		world.movePlayer(1, 0, 0, 0);
		assertEquals(512, world.targetX[1][0]);
		assertEquals(312, world.targetY[1][0]);
		assertTrue(world.scores[0] < scores[0]);
	}

	@Test
	void powerupsBombRainAndSlow() {
		World other = new World(7);
		world.activatePowerup(PowerupType.BOMB, 512, 312, 2, 0);
		// The bomb centre becomes 0x0505ff for team 2, and every changed pixel lies within 200 of
		// 512,312.
		assertEquals(0x0505ff, world.pixelAt(512, 312));
		for (int i = 0; i < world.pixels.length; i++)
			if (world.pixels[i] != other.pixels[i])
				assertTrue(Math.hypot((i & 1023) - 512, (i >> 10) - 312) < 200);

		// The same RAIN activation gives the same result on two worlds.
		int[] beforeRain = world.pixels.clone();
		// The bomb is replayed on other first so both worlds enter RAIN in the same state.
		other.activatePowerup(PowerupType.BOMB, 512, 312, 2, 0);
		world.activatePowerup(PowerupType.RAIN, 400, 300, 1, 2);
		other.activatePowerup(PowerupType.RAIN, 400, 300, 1, 2);
		assertArrayEquals(other.pixels, world.pixels);
		assertNotEquals(java.util.Arrays.hashCode(beforeRain), java.util.Arrays.hashCode(world.pixels));

		// SLOW halves the team's next 180 impulses.
		Impulse still = new Impulse();
		Impulse step = new Impulse();
		step.dx[0] = 1 / 1024f;
		world.movePlayer(0, 0, 512, 312);
		world.activatePowerup(PowerupType.SLOW, 0, 0, 0, 0);
		// Still impulses count too: 179 plus the step make 180, so the step moves 1.05 / 2 = 0.525
		// and the next one, no longer slowed, adds the full 1.05.
		for (int i = 0; i < 179; i++)
			world.applyImpulse(0, 0, still);
		world.applyImpulse(0, 0, step);
		assertEquals(512 + 1.05f / 2, world.targetX[0][0], 1e-3);
		world.applyImpulse(0, 0, step);
		assertEquals(512 + 1.05f * 3 / 2, world.targetX[0][0], 1e-3);
	}

	@Test
	void powerupSpawnsOnWalkablePixelAwayFromUnits() {
		Object next = world.pendingPowerups.get(0);
		Powerup p = world.spawnPowerup();
		assertEquals(next, p.type);
		// Spawning takes the head of pendingPowerups, leaving five behind.
		assertEquals(5, world.pendingPowerups.size());
		assertTrue(world.powerups.contains(p));
		// The spawn pixel must be non-zero and at least 100 away from each of the nine units.
		assertNotEquals(0, world.pixelAt(p.posX, p.posY));
		for (int team = 0; team < 3; team++)
			for (int unit = 0; unit < 3; unit++)
				assertTrue(Math.hypot(p.posX - world.targetX[team][unit], p.posY - world.targetY[team][unit]) >= 100);
	}
}
