package lenz.htw.arena.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import lenz.htw.artillery.Impulse;

/**
 * A single connected client.
 */
public final class ClientConnection {
  /**
   * Reference to the {@link java.net.Socket} connected to this client.
   */
  public final Socket socket;

  /**
   * Shortcut to the client sender
   */
  public final DataOutputStream output;
  /**
   * Shortcut to the client receiver
   */
  public final DataInputStream input;

  /**
   * Written by this client's sync task and read by the simulation; each component is finite, since
   * non-finite values are replaced by 0.
   */
  public final Impulse directions = new Impulse();
  public volatile boolean connected = true;
  public String name, winMessage;

  /**
   * This client's own read position in the server's shared queue, advanced only by its sync task.
   */
  public int readIndex = 0;

  public ClientConnection(Socket socket) {
    this.socket = socket;
    try {
      output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    } catch (IOException e) {
      // Lets the constructor pass on an IOException unchecked and still keep the fields final.
      throw sneakyThrow(e);
    }
  }

  /**
   * Rethrows a checked exception without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast is erased at runtime, so the original checked exception is thrown
    // unchanged.
    throw (T) thrown;
  }
}
