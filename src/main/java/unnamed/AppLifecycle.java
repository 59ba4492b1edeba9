/*
 * Starts the game, runs its frame loop on its own thread, and stops it. start() sets up sound,
 * shows the view, and loads the root screen's settings before it starts the thread. Each pass of
 * run() polls keys, then either waits for the continue press that suspend() armed or updates the
 * intro or engine. It then repaints synchronously and sleeps out the rest of a 66 ms frame.
 * shutdown() clears running, so the loop ends after its current pass.
 */
package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Display;

import com.calvotor.mobile.framework.MFMain;

/** Starts the game, runs its frame loop, pauses it behind the continue prompt and stops it. */
public final class AppLifecycle implements Runnable {
	private static final int FRAME_MS = 66;
	private static volatile GameScreen engine;
	private static volatile boolean running;
	private static volatile boolean continuePending;

	public static void start() {
		MFMain midlet = MFMain.getInstance();
		SoundManager.init();
		Display.getDisplay(midlet).setCurrent(GameView.getInstance());
		GameScreen root = midlet.createRootScreen();
		root.loadSettings();
		// engine is set before running and the thread, so the loop's first pass already has a
		// screen.
		engine = root;
		running = true;
		new Thread(new AppLifecycle()).start();
	}

	public static void suspend() {
		if (engine != null) {
			engine.pause();
			continuePending = true;
		}
		Storage.vibrateOff();
	}

	public static void shutdown() {
		running = false;
		if (engine != null) {
			engine.saveSettings();
		}
		Storage.vibrateOff();
	}

	static void paint(CanvasGraphics g) {
		if (continuePending) {
			MFMain.getInstance().drawContinuePrompt(g);
		} else if (engine != null) {
			engine.paint(g);
		}
	}

	public void run() {
		GameView view = GameView.getInstance();
		while (running) {
			long start = System.currentTimeMillis();
			try {
				KeyState.update();
				if (continuePending) {
					if (MFMain.getInstance().isContinuePressed()) {
						continuePending = false;
						engine.resume();
					}
				} else if (!IntroScreen.update()) {
					engine.update();
				}
				SoundManager.update();
				view.repaint();
				view.serviceRepaints();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// A 50 ms frame sleeps 16 ms; an 80 ms frame sleeps the 1 ms floor, so the thread
			// still yields.
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}
}
