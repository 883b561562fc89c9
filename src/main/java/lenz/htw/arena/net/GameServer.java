package lenz.htw.arena.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Timer;

import lenz.htw.artillery.Powerup;

public final class GameServer {
  public final ClientConnection[] connections = new ClientConnection[3];

  /**
   * The current write index into the queue
   */
  volatile int writeIndex = 0;
  final int[] queue = new int[512];

  public final void startGame(long initialSeed) {
    try (
        @SuppressWarnings("resource")
        var server = new ServerSocket(22135)) {

      System.out.println("Server listening on " + localAddress() + ":22135");

      // wait for 3 incoming connections
      for (int i = 0; i < 3; i++) {
        // Keeps reusing slot i until a client sends protocol version 3; a client with the wrong
        // version is replaced and its socket is left open.
        while (true) {
          System.out.println("Server waiting for " + (3 - i) + " connections...");

          // wait and accept the connection
          connections[i] = new ClientConnection(server.accept());
          System.out.println("Incoming connection from " + connections[i].socket.getInetAddress().getHostAddress());

          final byte version = (byte) connections[i].input.read();
          // limit names to 15 characters and prevent control characters
          String name = connections[i].input.readUTF();
          if (name.length() > 15) {
            name = name.substring(0, 15);
          }
          connections[i].name = stripControlChars(name);
          connections[i].winMessage = stripControlChars(connections[i].input.readUTF());

          if (version == 3) {
            System.out.println(connections[i].name + " successfully connected");
            break;
          } else {
            System.err.println(connections[i].name + " uses outdated software version!");
          }
        }
      }

      // remap player
      final Random r = new Random();
      // Randomises the player order by swapping each slot with a random one at or before it, so
      // every order is equally likely and player numbers do not depend on connection order.
      for (int i = 0; i < 3; i += 1) {
        int o = r.nextInt(i + 1);
        ClientConnection p = connections[i];
        connections[i] = connections[o];
        connections[o] = p;
      }

      // notify every player about the connection index and the random seed
      for (int i = 0; i < 3; i++) {
        // Player number and seed must be written in this order; the client reads one byte and then
        // one long.
        connections[i].output.write(i);
        connections[i].output.writeLong(initialSeed);
        connections[i].output.flush();
      }
    } catch (IOException e) {
      throw new RuntimeException("A client failed to connect", e);
    }
  }

  private static String stripControlChars(final String input) {
    return input.replaceAll("\\p{C}", "");
  }

  private static String localAddress() {
    try {
      InetAddress address = null;
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
        NetworkInterface i = en.nextElement();
        for (Enumeration<InetAddress> e = i.getInetAddresses(); e.hasMoreElements(); ) {
          InetAddress addr = e.nextElement();
          if (!addr.isLoopbackAddress()) {
            if (addr.isSiteLocalAddress()) {
              return addr.getHostAddress();
            }
            if (address == null) {
              address = addr;
            }
          }
        }
      }
      // Falls back to the first non-loopback address when no site-local one exists, and to the
      // loopback address when there is no other.
      return (address != null ? address : InetAddress.getLoopbackAddress()).getHostAddress();
    } catch (SocketException e) {
      throw sneakyThrow(e);
    }
  }

  public final void disconnect(int connection) {
    connections[connection].connected = false;
    try {
      connections[connection].socket.close();
    } catch (IOException ignored) {
    }
  }

  public final void queueCellUpdate(int x, int y) {
    // Wire layout: x in bits 11 and up, y in bits 0..10. Bits 25 and 26 stay clear so the client
    // treats the value as a cell update.
    enqueue(x << 11 | y);
  }

  public final void queuePowerupSpawn(Powerup pu) {
    // The type ordinal goes in bits 22..23 and bit 25 marks a spawn; posX and posY must fit 10
    // bits or they overlap the other fields.
    enqueue(0x2000000 | pu.type.ordinal() << 22
        | pu.posX << 11
        | pu.posY);
  }

  public final void queuePowerupUse(Powerup pu) {
    enqueue(0x4000000 | pu.type.ordinal() << 22
        | pu.posX << 11
        | pu.posY);
  }

  /**
   * Writes the content into the ring buffer.
   *
   * @param content The content to write
   */
  private void enqueue(final int content) {
    final int myIndex = this.writeIndex;
    this.queue[myIndex] = content;
    // Only one writer is assumed. If more than 512 entries are queued before a client drains them,
    // that client's readIndex is lapped and the entries are lost.
    this.writeIndex = (myIndex + 1) % queue.length;
  }

  /**
   * Starts one timer per client that sends the queued updates.
   */
  public final void startSendingTimers() {
    for (int p = 0; p < 3; p++) {
      // Each client has its own daemon timer firing every 20 ms, so a slow client does not stall
      // the others.
      new Timer(true).scheduleAtFixedRate(new ClientSyncTask(this, p), 0L, 20L);
    }
  }

  /**
   * Rethrows a checked exception without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
