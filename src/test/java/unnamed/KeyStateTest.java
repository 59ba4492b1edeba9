/*
 * Checks how KeyState latches keys: keyDown and keyUp record events as they arrive, update() turns
 * them into one frame's pressed and held state, and the game tests that state against combined bit
 * masks. Key codes are the device's, negative for the navigation and soft keys and digit
 * characters for the keypad.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class KeyStateTest {
	@Before
	public void noKeys() {
		// KeyState is static, so each test starts with no keys recorded.
		KeyState.clear();
	}

	@Test
	public void aTapBetweenTwoFramesCountsInTheNextFrameOnly() {
		// A press released before update still counts as pressed for that one frame but not as
		// held, and the next update drops it.
		KeyState.keyDown(-5);
		KeyState.keyUp(-5);
		KeyState.update();
		assertTrue(KeyState.pressed(2112));
		assertTrue(KeyState.pressed(2113));
		assertFalse(KeyState.held(2112));
		KeyState.update();
		assertFalse(KeyState.pressed(2112));
	}

	@Test
	public void aKeyIsHeldUntilReleasedButPressedOnce() {
		KeyState.keyDown(-3);
		KeyState.update();
		KeyState.update();
		assertTrue(KeyState.held(1040));
		assertFalse(KeyState.pressed(1040));
		// held follows the release at once, without waiting for update.
		KeyState.keyUp(-3);
		assertFalse(KeyState.held(1040));
	}

	@Test
	public void eachKeyFallsInTheGamesMasks() {
		// key code, then whether it is in 260 up, 16392 down, 1040 left, 4128 right, 2112 ok, 2113 ok/left soft, 2 back
		int[] masks = { 260, 16392, 1040, 4128, 2112, 2113, 2 };
		int[][] keys = { { -1, 1, 0, 0, 0, 0, 0, 0 }, { 50, 1, 0, 0, 0, 0, 0, 0 }, { -2, 0, 1, 0, 0, 0, 0, 0 },
				{ 56, 0, 1, 0, 0, 0, 0, 0 }, { -3, 0, 0, 1, 0, 0, 0, 0 }, { 52, 0, 0, 1, 0, 0, 0, 0 },
				{ -4, 0, 0, 0, 1, 0, 0, 0 }, { 54, 0, 0, 0, 1, 0, 0, 0 }, { -5, 0, 0, 0, 0, 1, 1, 0 },
				{ 53, 0, 0, 0, 0, 1, 1, 0 }, { -6, 0, 0, 0, 0, 0, 1, 0 }, { -7, 0, 0, 0, 0, 0, 0, 1 },
				{ 49, 0, 0, 0, 0, 0, 0, 0 }, { 35, 0, 0, 0, 0, 0, 0, 0 } };
		for (int k = 0; k < keys.length; k++) {
			// Clearing before each key keeps the previous row's press from showing up in this
			// row's masks.
			KeyState.clear();
			KeyState.keyDown(keys[k][0]);
			KeyState.update();
			for (int m = 0; m < masks.length; m++) {
				assertEquals("key " + keys[k][0] + " in " + masks[m], keys[k][m + 1] == 1, KeyState.pressed(masks[m]));
			}
		}
	}
}
