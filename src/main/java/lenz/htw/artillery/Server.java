/*
 * Reads optional window size, match length and seed, and builds the World and Match from that
 * seed. It shows a GameView window and waits for the space key. It then runs the match on a daemon
 * thread while the main thread requests repaints forever.
 */
package lenz.htw.artillery;

import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import javax.swing.JFrame;

/**
 * This application sets up networking between three players, then simulates a game
 * and displays it locally.
 */
public class Server {
	private static Match match;

	public static void main(String[] args) {
		int width = 1120;
		int height = 1024;
		int playTime = 60;
		long seed = new Random().nextLong();
		
		// Any other argument count prints the usage and keeps every default; non-numeric values
		// throw NumberFormatException.
		if (args.length >= 2 && args.length <= 4) {
			width = Integer.valueOf(args[0]);
			height = Integer.valueOf(args[1]);
			if (args.length >= 3) {
				playTime = Integer.valueOf(args[2]);
				if (args.length == 4)
					seed = Long.valueOf(args[3]);
			}
		} else {
			System.out.println("Start with 2-4 integer parameters:\n" +
				"\t<window width> <window height> <play time in seconds> <random seed>\n" +
				"\tdefaults: 1120 1024 60 random");
		}
		
		// Passing this seed as the fourth argument rebuilds the same terrain and unit start
		// positions.
		System.out.println("Seed for this level: " + seed);
		
		World world = new World(seed);
		match = new Match(playTime, seed, world);

		Thread matchThread = new Thread(match);
		matchThread.setDaemon(true);

		JFrame frame = new JFrame("zpifub");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setResizable(true);
		final GameView gameView = new GameView(world, match);
		frame.getContentPane().add(gameView);
		frame.getContentPane().setPreferredSize(new Dimension(width, height));
		frame.setMinimumSize(new Dimension(396, 300));
		frame.pack();
		frame.setVisible(true);
		
		System.out.println("Press <space> to start the game...");
		final CountDownLatch spacePressed = new CountDownLatch(1);
		final KeyEventDispatcher spaceDispatcher = new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(final KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_SPACE)
					spacePressed.countDown();
				// Returning false lets the key event continue through normal dispatch.
				return false;
			}
		};
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(spaceDispatcher);
		
		try {
			spacePressed.await();
		} catch (InterruptedException e) {
		}
		
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(spaceDispatcher);

		matchThread.start();

		// The main thread never returns; the program ends through the window's EXIT_ON_CLOSE.
		while (true) {
			gameView.repaint();
			Thread.yield();
		}
	}
}
