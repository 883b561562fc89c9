/*
 * Plays whole matches in which a Match and a local World share seed 42, using the network helpers
 * from NetworkTest. The first test joins three clients, steers every bot toward the centre and
 * runs the match to completion on the test thread. It then checks that units moved, the 1-based
 * winner, each client's final scores and that all nine units were reported. The second paints a
 * GameView before, during and after play: scaled world pixels, three score bars, painting while
 * powerups change on another thread, and gray end-of-match text.
 */
package lenz.htw.artillery;

import static lenz.htw.arena.net.NetworkTest.POOL;
import static lenz.htw.arena.net.NetworkTest.assertSameBoard;
import static lenz.htw.arena.net.NetworkTest.connectThree;
import static lenz.htw.arena.net.NetworkTest.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import lenz.htw.arena.net.NetworkClient;

class MatchTest {
	private static final String[] NAMES = { "Ann", "Bob", "Cid" };

	@Test
	void threePlayersConnectAndPlayAMatch() throws Exception {
		World world = new World(42);
		// The Match constructor runs on a pool thread because it returns only after the joins that
		// follow.
		Future<Match> started = POOL.submit(() -> new Match(1, 42, world));
		NetworkClient[] clients = connectThree(NAMES);
		Match match = started.get();

		Set<Integer> numbers = new HashSet<>();
		for (int k = 0; k < 3; k++) {
			int p = clients[k].getMyPlayerNumber();
			numbers.add(p);
			assertEquals(NAMES[k], match.playerName(p));
			assertEquals(NAMES[k] + " wins", match.playerWinMessage(p));
			assertSameBoard(world, clients[k]);
			for (int bot = 0; bot < 3; bot++)
				clients[k].setMoveDirection(bot, 512 - world.targetX[p][bot], 512 - world.targetY[p][bot]);
		}
		assertEquals(Set.of(0, 1, 2), numbers);
		// A fresh world with the same seed keeps the start positions, because run mutates world.
		float[][] startX = new World(42).targetX;

		match.run();

		assertFalse(java.util.Arrays.deepEquals(startX, world.targetX), "no unit moved");
		int best = 0;
		for (int i = 1; i < 3; i++)
			if (world.scores[i] > world.scores[best])
				best = i;
		// winner is 1-based; the strict comparison makes the lower index win a tie here.
		assertEquals(best + 1, match.winner);
		for (NetworkClient client : clients) {
			waitUntil(() -> !client.isAlive());
			assertArrayEquals(world.scores, new long[] { client.getScore(0), client.getScore(1), client.getScore(2) });
			Set<Integer> units = new HashSet<>();
			for (Update u; (u = client.pullNextUpdate()) != null; )
				if (u.type == null)
					units.add(u.player * 3 + u.bot);
			// player * 3 + bot numbers the nine units 0 to 8 without overlap.
			assertEquals(9, units.size());
		}
	}

	@Test
	void viewPaintsWorldScoresAndWinner() throws Exception {
		World world = new World(42);
		Future<Match> started = POOL.submit(() -> new Match(1, 42, world));
		connectThree(NAMES);
		Match match = started.get();
		GameView view = new GameView(world, match);
		view.setSize(512 + 96, 512);

		BufferedImage before = paint(view);
		// The world is scaled to half size into the left 512 pixels.
		for (int y = 0; y < 200; y += 8)
			for (int x = 0; x < 512; x += 8)
				if (world.pixelAt(2 * x, 2 * y) == world.pixelAt(2 * x + 1, 2 * y + 1))
					assertEquals(world.pixelAt(2 * x, 2 * y), before.getRGB(x, y) & 0xffffff);
		// Three score bars, red, green and blue, in the right 96 pixels.
		assertTrue(Set.of(Color.RED.getRGB(), Color.RED.darker().getRGB()).contains(before.getRGB(512 + 16, 511)));
		assertTrue(Set.of(Color.GREEN.getRGB(), Color.GREEN.darker().getRGB()).contains(before.getRGB(512 + 48, 511)));
		assertTrue(Set.of(Color.BLUE.getRGB(), Color.BLUE.darker().getRGB()).contains(before.getRGB(512 + 80, 511)));

		// The match thread spawns and takes powerups while the view paints them.
		world.spawnPowerup();
		Powerup taken = world.spawnPowerup();
		AtomicBoolean painting = new AtomicBoolean(true);
		// Removing and re-adding the same powerup keeps the collection changing throughout the 50
		// paints.
		Future<?> spawning = POOL.submit(() -> {
			while (painting.get()) {
				world.powerups.remove(taken);
				world.powerups.add(taken);
			}
		});
		try {
			for (int k = 0; k < 50; k++)
				paint(view);
		} finally {
			// Set in finally so the loop ends even if a paint throws; the get below rethrows any
			// failure from the task.
			painting.set(false);
		}
		spawning.get();

		match.run();
		BufferedImage after = paint(view);
		// "WINS!" or "DRAW!" is filled with a gray gradient the world never shows.
		assertTrue(grayPixels(after) > grayPixels(before) + 2000);
	}

	private static BufferedImage paint(GameView view) {
		BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
		view.paint(image.getGraphics());
		return image;
	}

	private static int grayPixels(BufferedImage image) {
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < 512; x++) {
				Color c = new Color(image.getRGB(x, y));
				// Counts only the world area left of x 512, and only mid grays from 41 to 214, so
				// near-black and near-white pixels are ignored.
				if (c.getRed() == c.getGreen() && c.getGreen() == c.getBlue() && c.getRed() > 40 && c.getRed() < 215)
					count++;
			}
		}
		return count;
	}
}
