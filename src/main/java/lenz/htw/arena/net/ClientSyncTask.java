/*
 * Timer task that streams one client's unsent entries from the server's ring buffer, ends each
 * batch with -1 as a step marker, then reads three dx/dy float pairs into that client's
 * directions. An I/O failure disconnects the slot, and later runs do nothing once connected is
 * false.
 */
package lenz.htw.arena.net;

import java.io.IOException;
import java.util.TimerTask;

final class ClientSyncTask extends TimerTask {

  private GameServer server;
  private final int connectionIndex;

  ClientSyncTask(GameServer server, final int connectionIndex) {
    this.server = server;
    this.connectionIndex = connectionIndex;
  }

  @Override
  public final void run() {
    if (server.connections[connectionIndex].connected) {
      try {
        int index = server.connections[connectionIndex].readIndex;

        // Wraps around the ring buffer: with 512 slots, readIndex 510 and writeIndex 2, it sends
        // slots 510, 511, 0 and 1.
        while (index != server.writeIndex) {
          server.connections[connectionIndex].output.writeInt(server.queue[index]);
          index = (index + 1) % server.queue.length;
        }

        // notify the client about a new simulation step
        server.connections[connectionIndex].output.writeInt(-1);
        server.connections[connectionIndex].output.flush();

        // Saved only after the flush succeeds.
        server.connections[connectionIndex].readIndex = index;
      } catch (IOException e) {
        server.disconnect(connectionIndex);
        System.err.println(server.connections[connectionIndex].name + " failed to receive position data");
      }

      try {
        for (int b = 0; b < 3; b++) {
          final float dx = server.connections[connectionIndex].input.readFloat();
          // NaN or infinite components become 0, so the bot stays still on that axis.
          server.connections[connectionIndex].directions.dx[b] = Float.isFinite(dx) ? dx : 0;
          final float dy = server.connections[connectionIndex].input.readFloat();
          server.connections[connectionIndex].directions.dy[b] = Float.isFinite(dy) ? dy : 0;
        }
      } catch (IOException e) {
        server.disconnect(connectionIndex);
        System.err.println(server.connections[connectionIndex].name + " failed to send movement data");
      }
    }
  }
}
