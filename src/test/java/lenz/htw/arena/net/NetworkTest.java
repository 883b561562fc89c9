/*
 * Exercises GameServer and NetworkClient end to end over localhost sockets. Each test starts the
 * server on a pool thread, joins three clients in parallel, then checks what crosses the wire:
 * queued cell, spawn and use events arriving in queue order, names cleaned by the handshake, and
 * the scaling of move directions. The static helpers for connecting, polling and board comparison
 * are also used by the artillery match tests.
 */
package lenz.htw.arena.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lenz.htw.artillery.Powerup;
import lenz.htw.artillery.PowerupType;
import lenz.htw.artillery.Update;
import lenz.htw.artillery.World;

public class NetworkTest {
  /**
   * A cached pool gives each blocking server start, join and spinning pull its own thread.
   */
  public static final ExecutorService POOL = Executors.newCachedThreadPool();

  /** Retries while the server is not yet listening. */
  static <T> T whenListening(Callable<T> connecting) throws Exception {
    // Up to 101 attempts 50 ms apart, about five seconds, before the last ConnectException is
    // rethrown; any other exception propagates at once.
    for (int tries = 0; ; tries++) {
      try {
        return connecting.call();
      } catch (ConnectException e) {
        if (tries == 100) {
          throw e;
        }
        Thread.sleep(50);
      }
    }
  }

  /** Connects three players in parallel, since the server answers none before all three joined. */
  public static NetworkClient[] connectThree(String... names) throws Exception {
    List<Future<NetworkClient>> joining = new ArrayList<>();
    for (String name : names) {
      joining.add(POOL.submit(() -> whenListening(() -> new NetworkClient("localhost", name, name + " wins"))));
    }
    NetworkClient[] clients = new NetworkClient[3];
    for (int k = 0; k < 3; k++) {
      // Futures are read in the order of the names, so clients[k] belongs to names[k] even though
      // its player number may differ; each join may take up to 20 seconds.
      clients[k] = joining.get(k).get(20, TimeUnit.SECONDS);
    }
    return clients;
  }

  public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    // Polls every 10 ms and fails after 500 unsuccessful checks, roughly five seconds.
    for (int tries = 0; !condition.getAsBoolean(); tries++) {
      assertTrue(tries < 500, "timed out");
      Thread.sleep(10);
    }
  }

  /** The client's board holds the same pixels as the server's world. */
  public static void assertSameBoard(World world, NetworkClient client) {
    for (int i = 0; i < world.pixels.length; i++) {
      // Pixels are row-major with rows 1024 wide: i = 2050 gives x 2, y 2.
      assertEquals(world.pixels[i], client.getBoard(i & 1023, i >> 10));
    }
  }

  private final GameServer server = new GameServer();

  /** Starts the server, joins three players and returns the first. */
  private NetworkClient firstOfThree(long seed) throws Exception {
    // startGame runs on a pool thread so the joins can proceed meanwhile; its future is awaited
    // afterwards so any failure in it surfaces here.
    Future<?> started = POOL.submit(() -> server.startGame(seed));
    NetworkClient client = connectThree("A", "B", "C")[0];
    started.get();
    return client;
  }

  @AfterEach
  void disconnect() {
    for (int i = 0; i < 3; i++) {
      server.disconnect(i);
    }
  }

  @Test
  void powerupEventsReachThePlayers() throws Exception {
    NetworkClient client = firstOfThree(5);
    // A local world with the server's seed replays the same moves and powerup, so its targets,
    // scores and pixels predict what the client must see.
    World world = new World(5);
    // Slots 0..3 report their positions, so the use that follows belongs to player 1, bot 1.
    for (int slot = 0; slot < 4; slot++) {
      int x = (int) world.targetX[slot / 3][slot % 3];
      int y = (int) world.targetY[slot / 3][slot % 3];
      world.movePlayer(slot / 3, slot % 3, x, y);
      server.queueCellUpdate(x, y);
    }
    server.queuePowerupSpawn(new Powerup(PowerupType.SLOW, 300, 400));
    world.activatePowerup(PowerupType.RAIN, 512, 300, 1, 1);
    server.queuePowerupUse(new Powerup(PowerupType.RAIN, 512, 300));
    // The application may spin on pullNextUpdate until the reader thread has buffered an update.
    Future<String> first = POOL.submit(() -> {
      Update u;
      // A null result means nothing is buffered yet, not that the stream ended.
      while ((u = client.pullNextUpdate()) == null) {
      }
      return describe(u);
    });
    // The pause lets the spinning task begin polling before startSendingTimers releases the queued
    // events.
    Thread.sleep(500);
    server.startSendingTimers();

    List<String> updates = new ArrayList<>(List.of(first.get(5, TimeUnit.SECONDS)));
    waitUntil(() -> {
      Update u = client.pullNextUpdate();
      if (u != null) {
        updates.add(describe(u));
      }
      return updates.size() == 6;
    });
    // Position updates carry a null type and coordinates truncated to int.
    assertEquals("null " + (int) world.targetX[1][0] + "," + (int) world.targetY[1][0] + " 1/0", updates.get(3));
    assertEquals("SLOW 300,400 -1/-1", updates.get(4));
    assertEquals("RAIN 512,300 1/1", updates.get(5));
    waitUntil(() -> client.getScore(1) == world.scores[1]);
    assertSameBoard(world, client);
  }

  private static String describe(Update u) {
    // A spawn of SLOW at 300,400 reads "SLOW 300,400 -1/-1".
    return u.type + " " + u.x + "," + u.y + " " + u.player + "/" + u.bot;
  }

  @Test
  void handshakeReplacesOutdatedClientAndCleansNames() throws Exception {
    Future<?> started = POOL.submit(() -> server.startGame(1));
    // This raw socket sends a leading byte 2 and two UTF strings, and stays open until the real
    // players have joined and startGame has returned.
    try (Socket outdated = whenListening(() -> new Socket("localhost", 22135))) {
      DataOutputStream output = new DataOutputStream(outdated.getOutputStream());
      output.write(2);
      output.writeUTF("Old");
      output.writeUTF("old wins");
      output.flush();
      connectThree("Ann", "Bob", "Tab\there is a very long name");
      started.get();
    }
    Set<String> names = Set.of(server.connections[0].name, server.connections[1].name, server.connections[2].name);
    // The tab is removed and the name cut to 14 characters, while the win message keeps its full
    // length.
    assertEquals(Set.of("Ann", "Bob", "Tabhere is a v"), names);
    for (int i = 0; i < 3; i++) {
      if (server.connections[i].name.startsWith("Tab")) {
        assertEquals("Tabhere is a very long name wins", server.connections[i].winMessage);
      }
    }
  }

  @Test
  void directionsAreScaledAndNonFiniteOnesArriveAsZero() throws Exception {
    NetworkClient client = firstOfThree(1);
    ClientConnection connection = server.connections[client.getMyPlayerNumber()];
    server.startSendingTimers();

    client.setMoveDirection(0, 3, 4);
    client.setMoveDirection(1, 5, 0);
    // Bot 1 is set after bot 0, so a non-zero dx for bot 1 signals that both messages arrived.
    waitUntil(() -> connection.directions.dx[1] != 0);
    // Directions arrive normalised to length 1/64: (3,4) has length 5, giving 0.6/64 = 3/320 and
    // 0.8/64 = 4/320, and (5,0) gives 1/64.
    assertEquals(3 / 320f, connection.directions.dx[0], 1e-7);
    assertEquals(4 / 320f, connection.directions.dy[0], 1e-7);
    assertEquals(1 / 64f, connection.directions.dx[1], 1e-7);

    client.setMoveDirection(0, Float.NaN, 1);
    client.setMoveDirection(1, 0, 0);
    // Bot 1's zero direction again signals arrival; bot 0's NaN message arrives with both
    // components 0.
    waitUntil(() -> connection.directions.dx[1] == 0);
    assertEquals(0, connection.directions.dx[0]);
    assertEquals(0, connection.directions.dy[0]);
  }
}
