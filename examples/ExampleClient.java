import java.util.Random;

import lenz.htw.arena.net.NetworkClient;
import lenz.htw.artillery.Update;

/**
 * One player: connects, steers its three bots toward random walkable points and prints the
 * powerups and the final scores.
 *
 * Run: java -cp target/classes examples/ExampleClient.java <host> <name> <win message>
 */
public class ExampleClient {
	public static void main(String[] args) throws Exception {
		NetworkClient client = new NetworkClient(args[0], args[1], args[2]);
		int me = client.getMyPlayerNumber();
		System.out.println("Connected as player " + me);

		Random random = new Random();
		int[][] position = { { 512, 512 }, { 512, 512 }, { 512, 512 } };
		int[][] goal = new int[3][2];
		while (client.isAlive()) {
			for (Update u; (u = client.pullNextUpdate()) != null; ) {
				// A null type is a unit position; a type with player -1 is a spawn.
				if (u.type == null && u.player == me) {
					position[u.bot][0] = u.x;
					position[u.bot][1] = u.y;
				} else if (u.type != null && u.player == -1) {
					System.out.println(u.type + " spawned at " + u.x + "," + u.y);
				} else if (u.type != null) {
					System.out.println(u.type + " used by player " + u.player + " bot " + u.bot);
				}
			}
			for (int bot = 0; bot < 3; bot++) {
				int dx = goal[bot][0] - position[bot][0];
				int dy = goal[bot][1] - position[bot][1];
				// A new goal is picked within 30 px (squares compared, no root), and also about
				// once in 100 rounds so a bot that cannot reach its goal still gets another.
				if (dx * dx + dy * dy < 30 * 30 || random.nextInt(100) == 0) {
					// pick a new walkable goal
					do {
						goal[bot][0] = random.nextInt(1024);
						goal[bot][1] = random.nextInt(1024);
					} while (!client.isWalkable(goal[bot][0], goal[bot][1]));
				}
				// dx and dy were taken before any new goal, so this round still heads for the old
				// one.
				client.setMoveDirection(bot, dx, dy);
			}
			Thread.sleep(20);
		}
		// The scores are printed once the connection is no longer alive, after the last updates
		// were drained.
		System.out.println("Scores: " + client.getScore(0) + " " + client.getScore(1) + " " + client.getScore(2));
	}
}
