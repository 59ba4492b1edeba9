/*
 * A single full-screen canvas: each repaint wraps the MIDP Graphics in a CanvasGraphics sized to
 * GameScreen's dimensions and hands it to AppLifecycle.paint, while key presses and releases set
 * and clear bits in KeyState.
 */
package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game's full-screen canvas: paints a frame through AppLifecycle and feeds KeyState. */
public final class GameView extends Canvas {
	private static GameView instance;

	private GameView() {
		setFullScreenMode(true);
	}

	public static GameView getInstance() {
		if (instance == null) {
			instance = new GameView();
		}
		return instance;
	}

	protected void paint(Graphics g) {
		AppLifecycle.paint(new CanvasGraphics(g, GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT));
	}

	protected void keyPressed(int keyCode) {
		KeyState.keyDown(keyCode);
	}

	protected void keyReleased(int keyCode) {
		KeyState.keyUp(keyCode);
	}

	/**
	 * Keys whose release arrived while the canvas was hidden would otherwise stay held, so all key
	 * bits are dropped when it shows again.
	 */
	protected void showNotify() {
		KeyState.clear();
	}
}
