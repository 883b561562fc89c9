/*
 * Draws the shared World on each repaint. The 1024×1024 pixel array is pushed through an animated
 * image source and scaled into the area left of a 96-pixel strip. Powerup and unit sprites are
 * drawn at world positions scaled the same way. The strip holds three 32-pixel score bars with
 * rotated player names. While Match.winner is 0 a countdown ring is shown, and afterwards the win
 * or draw banner.
 */
package lenz.htw.artillery;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * Displays a {@link World} containing three teams of three players each.
 */
public final class GameView extends JComponent {
	private final World world;
	private final Match match;
	/**
	 * Reads world.pixels directly as 0xRRGGBB; animated full-buffer mode makes each newPixels()
	 * call resend the whole array, so each frame shows the terrain as the match thread has changed
	 * it.
	 */
	private final MemoryImageSource pixelSource;
	private final Image frameImage;
	private final Image spriteSheet;
	
	private final Font scoreFont = new Font("SansSerif", Font.BOLD, 28);
	/**
	 * Built lazily in paint and rebuilt only when infoWidth / 11 differs from fontSize; a
	 * 1120-wide window gives sizes 93, 186 and 31.
	 */
	private Font bigFont;
	private Font hugeFont;
	private Font smallFont;
	private int fontSize;

	private final GradientPaint grayPaint =  new GradientPaint(0, 0, Color.LIGHT_GRAY, 200, 100, Color.DARK_GRAY, true);
	/**
	 * Indexed by team like the red, green and blue bars; the banner uses entry winner - 1.
	 */
	private final GradientPaint[] teamPaints = new GradientPaint[] {
		new GradientPaint(0, 0, Color.RED.brighter(), 200, 100, Color.RED.darker(), true),
		new GradientPaint(0, 0, Color.GREEN.brighter(), 200, 100, Color.GREEN.darker(), true),
		new GradientPaint(0, 0, Color.BLUE.brighter(), 200, 100, Color.BLUE.darker(), true),
	};
	
	public GameView(final World world, final Match match) {
		this.world = world;
		this.match = match;
		pixelSource = new MemoryImageSource(1024, 1024, new DirectColorModel(24, 0xff_0000, 0xff00, 0xff), world.pixels, 0, 1024);
		pixelSource.setAnimated(true);
		pixelSource.setFullBufferUpdates(true);
		frameImage = createImage(pixelSource);
		try {
			spriteSheet = ImageIO.read(getClass().getResourceAsStream("sprites.png"));
		} catch (IOException e) {
			throw new RuntimeException("Unable to read sprite sheet", e);
		}
	}

	@Override
	public final void paint(Graphics g) {
		// Both scales map world coordinates 0..1024 onto the area left of the bar strip.
		int infoWidth = getWidth() - 96;
		float innerScaleW = (float)infoWidth / 1024;
		float innerScaleH = (float)getHeight() / 1024;
		pixelSource.newPixels();
		g.drawImage(frameImage, 0, 0, infoWidth, getHeight(), null);
		int millis = match.remainingMillis();
		// Swings between 1 and 9 as time runs, stretching and lifting each powerup sprite so it
		// bounces; the type's ordinal picks a 38-pixel column in the sheet's top 60-pixel row.
		float jump = 5 + 4 * (float)Math.cos((double)millis / 200);
		
		// Iterates a copy, since the match thread adds and removes powerups while this paints.
		for (Powerup p : List.copyOf(world.powerups)) {
			int x = (int)((p.posX - 17 - jump / 2) * innerScaleW);
			int y = (int)((p.posY - 30 - jump) * innerScaleH);
			int img = p.type.ordinal();
			g.drawImage(spriteSheet, x, y, x + (int)((38 + jump) * innerScaleW), y + (int)((60 + jump * 2) * innerScaleH), img * 38, 0, (img + 1) * 38, 60, null);
		}
		
		for (int team = 0; team < world.targetX.length; ++team) {
			for (int unit = 0; unit < world.targetX[team].length; ++unit) {
				int destX = (int)((Math.round(world.targetX[team][unit]) - 17) * innerScaleW);
				// Unit sprites come from 64-pixel rows per team below row 60 (team 1 spans rows
				// 124 to 188) and 38-pixel columns per unit; unit 0 is drawn 10 pixels above its
				// target, the others 60.
				int destY = (int)((Math.round(world.targetY[team][unit]) - (unit == 0 ? 10 : 60)) * innerScaleH);
				g.drawImage(spriteSheet, destX, destY, destX + (int)(38 * innerScaleW), destY + (int)(64 * innerScaleH), unit * 38, (team << 6) + 60, (unit + 1) * 38, (team + 1 << 6) + 60, null);
			}
		}

		// Scores start at -1 per team and only fall, since every channel starts at 255, so this sum
		// is always negative and never zero.
		long sum = 2 * (world.scores[0] + world.scores[1] + world.scores[2]);
		// A bar grows with the other two teams' losses, so it is longest for the leading team; the
		// bars' heights add up to the component height.
		int red = (int)(getHeight() * (world.scores[1] + world.scores[2]) / sum);
		// A team is drawn bright when no other score beats it, so tied leaders are all bright.
		g.setColor(world.scores[0] >= world.scores[1] && world.scores[0] >= world.scores[2] ? Color.RED : Color.RED.darker());
		g.fillRect(infoWidth, getHeight() - red, 32, red);
		int green = (int)(getHeight() * (world.scores[0] + world.scores[2]) / sum);
		g.setColor(world.scores[1] >= world.scores[0] && world.scores[1] >= world.scores[2] ? Color.GREEN : Color.GREEN.darker());
		g.fillRect(infoWidth + 32, getHeight() - green, 32, green);
		// Blue takes the remainder, so the bars fill the height exactly despite truncation.
		// Example: scores -100, -200, -300 give sum -1200, red 500/1200 ≈ 42%, green 400/1200 ≈
		// 33% and blue the remaining 25%.
		int blue = getHeight() - red - green;
		g.setColor(world.scores[2] >= world.scores[0] && world.scores[2] >= world.scores[1] ? Color.BLUE : Color.BLUE.darker());
		g.fillRect(infoWidth + 64, red + green, 32, blue);
		
		Graphics2D g2 = (Graphics2D)g;
		g2.setColor(Color.WHITE);
		AffineTransform t = new AffineTransform();
		t.rotate(-Math.PI / 2, 0, 0);
		// Rotating by -90° makes names run upward with glyphs extending left of x, so infoWidth +
		// 32·(i + 1) - 6 places name i inside bar column i.
		g2.setFont(scoreFont.deriveFont(t));
		for (int i = 0; i < 3; ++i)
			g2.drawString(match.playerName(i), infoWidth + (i + 1 << 5) - 6, getHeight() - 10);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		if (match.winner == 0) {
			// A 122.88-pixel world square at 450.56 centres the ring on world point 512,512; the
			// white arc starts at 12 o'clock and sweeps clockwise by the remaining fraction (half
			// the time left gives -180°), and the black disc leaves a 20-pixel ring.
			int x = (int)(450.56f * innerScaleW);
			int y = (int)(450.56f * innerScaleH);
			int w = (int)(122.88f * innerScaleW);
			int h = (int)(122.88f * innerScaleH);
			int total = match.getDurationSeconds() * 1000;
			g2.setColor(Color.WHITE);
			g2.fillArc(x, y, w, h, 90, -360 * millis / total);
			g2.setColor(Color.BLACK);
			g2.fillOval(x + 20, y + 20, w - 40, h - 40);
		} else {
			if (bigFont == null || infoWidth / 11 != fontSize) {
				fontSize = infoWidth / 11;
				bigFont = new Font("SansSerif", Font.BOLD, fontSize);
				hugeFont = new Font("SansSerif", Font.BOLD, fontSize << 1);
				smallFont = new Font("SansSerif", Font.BOLD, fontSize / 3);
			}
			if (match.winner > 0) {
				g2.setFont(bigFont);
				String n = match.playerName(match.winner - 1);
				// Centring is approximated at infoWidth / 20 per character for bigFont; the small
				// win message uses a third of that.
				drawOutlinedText(g2, n, infoWidth / 2 - n.length() * infoWidth / 20, getHeight() * 2 / 5, teamPaints[match.winner - 1]);
				g2.setFont(hugeFont);
				drawOutlinedText(g2, "WINS!", infoWidth * 2 / 5, getHeight() * 2 / 3, grayPaint);
				g2.setFont(smallFont);
				n = match.playerWinMessage(match.winner - 1);
				drawOutlinedText(g2, n, infoWidth / 2 - n.length() * infoWidth / 60, getHeight() * 4 / 5, teamPaints[match.winner - 1]);
			} else if (match.winner == -1) {
				g2.setFont(hugeFont);
				drawOutlinedText(g2, "DRAW!", infoWidth / 3, getHeight() * 3 / 5, grayPaint);
			}
		}
		g2.dispose();
	}
	
	/**
	 * Stamps the text in black at eight offsets (3 pixels diagonally, 4 along the axes) as an
	 * outline, then draws it on top with the gradient, which stays set on g2.
	 */
	private static void drawOutlinedText(Graphics2D g2, String string, int x, int y, GradientPaint paint) {
		g2.setColor(Color.BLACK);
		g2.drawString(string, x - 3, y - 3);
		g2.drawString(string, x + 3, y - 3);
		g2.drawString(string, x - 3, y + 3);
		g2.drawString(string, x + 3, y + 3);
		g2.drawString(string, x, y - 4);
		g2.drawString(string, x - 4, y);
		g2.drawString(string, x + 4, y);
		g2.drawString(string, x, y + 4);
		g2.setPaint(paint);
		g2.drawString(string, x, y);
	}
}
