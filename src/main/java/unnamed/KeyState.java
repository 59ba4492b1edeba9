/*
 * Canvas key events set a key's bit in held and latched, and a release clears only held. Once per
 * game frame, update copies latched into pressed and empties latched. pressed therefore reports
 * every key that went down since the last update, even one already released. The event thread and
 * the game loop touch the same fields, so every method is synchronized.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Keys as bits, latched once a frame: 1 left soft, 2 right soft, 4 up, 8 down, 16 left, 32 right,
 * 64 fire, 128..32768 keys 1..9, 65536 key 0, 131072 *, 262144 #.
 */
public final class KeyState {
	private static int held;
	private static int latched;
	private static int pressed;

	static int bits(int keyCode) {
		switch (keyCode) {
		case -6:
			return 1;
		case -7:
			return 2;
		case -1:
			return 4;
		case -2:
			return 8;
		case -3:
			return 16;
		case -4:
			return 32;
		case -5:
			return 64;
		case Canvas.KEY_NUM0:
			return 65536;
		case Canvas.KEY_STAR:
			return 131072;
		case Canvas.KEY_POUND:
			return 262144;
		}
		if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
			// KEY_NUM1 is 49, so 49 - 42 = 7 gives 128; KEY_NUM9 (57) gives 1 << 15 = 32768.
			return 1 << (keyCode - 42);
		}
		// Any other key maps to no bit and changes nothing.
		return 0;
	}

	static synchronized void keyDown(int keyCode) {
		held |= bits(keyCode);
		latched |= bits(keyCode);
	}

	static synchronized void keyUp(int keyCode) {
		// The latched bit is kept, so a press released before the next update still counts as
		// pressed.
		held &= ~bits(keyCode);
	}

	public static synchronized void update() {
		pressed = latched;
		latched = 0;
	}

	public static synchronized void clear() {
		held = 0;
		latched = 0;
		pressed = 0;
	}

	public static synchronized boolean pressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static synchronized boolean held(int mask) {
		return (held & mask) != 0;
	}
}
