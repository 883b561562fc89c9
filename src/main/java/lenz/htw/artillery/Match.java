/*
 * Runs one match on its own thread. Until time expires or all three players are disconnected, it
 * spawns powerups on a schedule and applies each connected player's latest Impulse to its three
 * units. It then resolves pickups and queues the changes on the GameServer. Afterwards it picks
 * the winner from World.scores, prints the results and disconnects everyone. GameView reads winner
 * and remainingMillis from the UI thread meanwhile.
 */
package lenz.htw.artillery;

import java.util.ListIterator;

import lenz.htw.arena.net.GameServer;

/**
 * Controls the game: spawns powerups, moves the players' units, tells the players
 * about the changes and prints the match outcome to the screen.
 */
public final class Match implements Runnable {
	private final GameServer controller;
	private final int durationSeconds;
	private long endTime;
	private World world;
	
	/**
	 * 0 while running, then team index + 1, or -1 when the best score is shared.
	 */
	public volatile int winner = 0;

	public Match(int durationSeconds, long seed, World world) {
		this.durationSeconds = durationSeconds;
		this.world = world;
		
		controller = new GameServer();
		controller.startGame(seed);
	}

	@Override
	public final void run() {
		controller.startSendingTimers();

		endTime = System.currentTimeMillis() + 1000 * durationSeconds;
		
		long startFrame = System.currentTimeMillis();
		
		while (true) {
			if (!world.pendingPowerups.isEmpty()) {
				int elapsedSeconds = durationSeconds - remainingMillis() / 1000;
				// spawn the next powerup every 5 seconds, the first one after 3 seconds
				if (elapsedSeconds > 3 + 5 * (6 - world.pendingPowerups.size())) {
					Powerup p = world.spawnPowerup();
					controller.queuePowerupSpawn(p);
				}
			}
			
			int readyCount = 3;
			for (int i = 0; i < 3; ++i) {
				if (controller.connections[i].connected) {
					Impulse directions = controller.connections[i].directions;
					
					for(int j = 0; j < 3; j++)
					{
						world.applyImpulse(i, j , directions);
						
						// look for and activate nearby powerups
						for (ListIterator<Powerup> it = world.powerups.listIterator(); it.hasNext(); ) {
							Powerup p = it.next();
							float x = world.targetX[i][j] - p.posX;
							float y = world.targetY[i][j] - p.posY;
							// Squared distance below 400 means within 20 units; removing through
							// the iterator keeps the iteration valid.
							if (x * x + y * y < 400) {
								world.activatePowerup(p.type, p.posX, p.posY, i, j);
								it.remove();
								controller.queuePowerupUse(p);
							}
						}
							
						controller.queueCellUpdate((int) world.targetX[i][j], (int) world.targetY[i][j]);
					}
					
					// startFrame advances 33 ms per connected player handled, so each player's
					// step takes its own 33 ms slot; when behind, sleeps are skipped until the
					// schedule catches up.
					long now = System.currentTimeMillis();
					long elapsed = now - startFrame;
					if (elapsed < 33)
						try {
							Thread.sleep(33 - elapsed);
						} catch (InterruptedException e) {
						}
					startFrame += 33;										
				} else {
					--readyCount;
				}
			}
			if (readyCount == 0)
				break;				
			if (System.currentTimeMillis() >= endTime)
				break;
		}

		System.out.println("\nFinal result:");
		long best = Long.MIN_VALUE;
		for (int i = 0; i < 3; ++i) {
			// An equal later score turns the winner into -1, but a higher later score replaces it
			// again.
			if (world.scores[i] > best) {
				winner = i + 1;
				best = world.scores[i];
			}
			else if (world.scores[i] == best) {
				winner = -1;
			}
		}
		
		for (int i = 0; i < 3; ++i) {
			System.out.println(playerName(i) + ": " + world.scores[i] + (world.scores[i] == best ? "  WINNER!" : ""));
			controller.disconnect(i);
		}
	}

	public final String playerName(int player) {
		return controller.connections[player].name;
	}

	public final String playerWinMessage(int player) {
		return controller.connections[player].winMessage;
	}
	
	public final int getDurationSeconds() {
		return durationSeconds;
	}
	
	public final int remainingMillis() {
		// Before run sets endTime the full duration is reported; after the end, 0.
		if (endTime == 0)
			return durationSeconds * 1000;

		int remainingMillis = (int) (endTime - System.currentTimeMillis()); 
		if (remainingMillis > 0)
			return remainingMillis;

		return 0;
	}
}
