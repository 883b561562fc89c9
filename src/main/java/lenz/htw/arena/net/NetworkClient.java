package lenz.htw.arena.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import lenz.htw.artillery.Impulse;
import lenz.htw.artillery.PowerupType;
import lenz.htw.artillery.Update;
import lenz.htw.artillery.World;

/**
 * Empfängt die Spieldaten vom Server und sendet die Bewegungsdaten der
 * eigenen Bots zum Server.
 */
public class NetworkClient {
  /**
   * Die Socket-Verbindung ist sowohl für das Senden von Befehlen (Bewegungs-
   * daten) als auch zum Empfangen von Spieldaten geöffnet.
   */
  private final Socket socket;
  private final DataInputStream input;
  private final DataOutputStream output;

  private volatile boolean alive = true;

  private int playerNumber;


  /**
   * Die Bewegungsbefehle für die drei eigenen Bots, die zum Server
   * übertragen werden sollen.
   */
  private final Impulse directions = new Impulse();

  /**
   * Zum Empfangen der Bot / Feldupdates sammeln wir diese in einem Puffer
   * ein. Das erlaubt dem Client, die Daten dann im Anwendungsthread zu
   * verarbeiten.
   */
  private volatile int updateCount;
  private int readCount;
  /**
   * Ring buffer filled by the reader thread and drained by pullNextUpdate; if the reader gets a
   * full lap ahead, readCount equals updateCount again and the backlog reads as empty.
   */
  private final int[] updates = new int[16535];
  private final Update update = new Update();

  private World board;


  public NetworkClient(String hostname, String teamName, String winMessage) throws IOException {
    socket = new Socket(hostname, 22135);
    output = new DataOutputStream(new BufferedOutputStream(
        socket.getOutputStream()));
    input = new DataInputStream(new BufferedInputStream(
        socket.getInputStream()));

    // protocol version
    output.write(3);
    // team/player name
    output.writeUTF(teamName);
    //win message for the server
    output.writeUTF(winMessage);
    output.flush();

    // player id
    playerNumber = input.read();
    // initial seed
    board = new World(input.readLong());

    // start update polling loop
    final Thread thread = new Thread(() -> {
      int index = 0;

      while (true) {
        try {
          int packed = input.readInt();

          // -1 signalisiert "Simulationsschritt"
          if (packed == -1) {
            for (int i = 0; i < 3; i++) {
              output.writeFloat(directions.dx[i]);
              output.writeFloat(directions.dy[i]);
            }
            output.flush();
            // und starte nochmal von vorne...
            continue;
          }
          // weiter in der Reihenfolge der Spieler und ihrer Bots
          updates[updateCount] = packed << 4 | index;
          updateCount = (updateCount + 1) % updates.length;

          // Bit 25 marks a powerup spawn. It is buffered for the application but neither changes
          // the board nor advances the slot index.
          if ((packed & 0x2000000) == 0) {
            // Bit 26 marks a powerup use by the bot in the current slot; that slot is not
            // advanced, so the next cell update still belongs to the same bot.
            if ((packed & 0x4000000) != 0) {
              board.activatePowerup(
                  PowerupType.values()[(packed >> 22) & 0x03],
                  (packed >> 11) & 0x3FF,
                  packed & 0x3FF,
                  index / 3,
                  index % 3
              );
            } else {
              // For a cell update the x coordinate is packed >> 11, with no mask, because the flag
              // bits are known to be zero here.
              board.movePlayer(index / 3, index % 3, packed >> 11, packed & 0x3FF);
              // Wenn wir alle Spieler und Bots abgearbeitet haben, so
              // starte wieder von vorne mit Spieler 0 und Bot 0.
              index = (index + 1) % 9;
            }
          }

        } catch (IOException e) {
          System.err.println("Server communication failed");
          alive = false;
          return;
        }
      }
    });

    // As a daemon thread the reader does not keep the JVM alive once the application ends.
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Notwendig um die Richtung festzulegen, in welche die Bots als nächstes
   * voran gehen sollen.
   *
   * @param botNr number of the own bot
   * @param xDirection horizontal component, to the right when positive or left when negative
   * @param yDirection vertical component, down when positive or up when negative
   */
  public void setMoveDirection(int botNr, float xDirection, float yDirection) {
    final float speed = 1 / 64.f;

    // Richtung auf die Länge 1/64 normieren
    float factor = 0;
    if (xDirection != 0 || yDirection != 0) {
      // Normalises to length 1/64; for example (3,4) has length 5, giving factor 1/320 and
      // (0.009375, 0.0125). A zero vector stays (0,0) and is not divided by zero.
      factor = (float) (speed / Math.sqrt(xDirection * xDirection + yDirection * yDirection));
    }
    directions.dx[botNr] = xDirection * factor;
    directions.dy[botNr] = yDirection * factor;
  }

  public int getMyPlayerNumber() {
    return this.playerNumber;
  }

  public boolean isWalkable(int x, int y) {
    return this.board.pixelAt(x, y) != 0;
  }

  public int getBoard(int x, int y) {
    return this.board.pixelAt(x, y);
  }

  /**
   * Liefert die aktuelle Punktzahl eines bestimmten Teilnehmers
   */
  public long getScore(int player) {
    return this.board.scores[player];
  }

  /**
   * Liefert den Einflussradius für den Bot mit der übergebenen Nummer.
   */
  public int getInfluenceRadiusForBot(int botNr) {
    return World.craterRadius(botNr);
  }

  /**
   * Holt das nächste empfangene Update und liefert dieses, oder null,
   * wenn gerade kein Update vorliegt.
   */
  public Update pullNextUpdate() {
    if (readCount != updateCount) {
      // The same Update instance is reused on every call, so a caller must copy the values before
      // pulling again.
      update.type = null;

      final int packed = updates[readCount];
      readCount = (readCount + 1) % updates.length;
      // Undoes the shift by 4: x sits at bits 15..24, y at bits 4..13, each masked to 10 bits
      // (0..1023).
      update.x = (packed >> 15) & 0b0011_1111_1111;
      update.y = (packed >> 4) & 0b0011_1111_1111;
      // The low nibble holds the slot 0..8; dividing by 3 gives the player 0..2 and the remainder
      // gives the bot.
      update.player = ((packed & 0xF) / 3) & 3;
      update.bot = (packed & 0xF) % 3;

      // Powerup ohne Spieler und Bot
      if (((packed >> 4) & 0x2000000) != 0) {
        update.player = -1;
        update.bot = -1;
        update.type = PowerupType.values()[(packed >> 26) & 3];
      } else if (((packed >> 4) & 0x4000000) != 0) {
        // Powerup mit Spieler und Bot
        update.type = PowerupType.values()[(packed >> 26) & 3];
      }

      return update;
    }
    return null;
  }

  public boolean isAlive() {
    return alive;
  }
}
