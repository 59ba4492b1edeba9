package game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import unnamed.CanvasGraphics;
import unnamed.Image2;
import unnamed.IntroScreen;
import unnamed.KeyState;
import unnamed.SoundManager;
import unnamed.Storage;

/**
 * Runs the game headless on MicroEmulator's device as the platform loop does: a frame is key latch,
 * GameScreen.update(), SoundManager.update(), GameScreen.paint(). Keys go in through KeyState's own
 * key callbacks (MicroEmulator key codes).
 */
final class PlayHarness {
    /**
     * MicroEmulator key codes, as KeyState's key callbacks take them.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static Method keyDown, keyUp, soundUpdate;
    static GameScreen screen;
    static CanvasGraphics g;
    static Image2 frame;

    private PlayHarness() {
    }

    /** The emulated device (memory record stores) and the sound system, once per JVM. */
    static void device() throws Exception {
        // keyDown is set only near the end, so a set-up that failed partway runs again in full.
        if (keyDown != null) {
            return;
        }
        final DisplayComponent component = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // A holder, because the display needs the context and the context returns the display.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return PlayHarness.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        List<String> params = new ArrayList<String>();
        // Record stores live in memory: they last across tests in one JVM but not across runs, so
        // each test stores the records it reads.
        params.add("--rms");
        params.add("memory");
        new Common(context).initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        keyDown = KeyState.class.getDeclaredMethod("keyDown", int.class);
        keyUp = KeyState.class.getDeclaredMethod("keyUp", int.class);
        keyDown.setAccessible(true);
        keyUp.setAccessible(true);
        Method soundInit = SoundManager.class.getDeclaredMethod("init");
        soundInit.setAccessible(true);
        soundInit.invoke(null);
        soundUpdate = SoundManager.class.getDeclaredMethod("update");
        soundUpdate.setAccessible(true);
    }

    /** A new engine as the MIDlet makes it, past the carrier intro, with sound off and the given settings record. MathUtil's seed is
     *  set to 1 in place of the clock's, so that each test plays the same game on every run. */
    static GameScreen start(byte[] settings) throws Exception {
        device();
        Field random = MathUtil.class.getDeclaredField("seed");
        random.setAccessible(true);
        // Seed 1 in place of the clock's.
        random.setInt(null, 1);
        // Saved before the engine is built, so loadSettings below reads it.
        if (settings != null) {
            Storage.save("ms3rd_s", settings);
        }
        screen = new GameScreen(new Main());
        IntroScreen.setMode(0);
        SoundManager.setEffectsEnabled(false);
        SoundManager.setMusicEnabled(false);
        screen.loadSettings();
        g = (frame = Image2.create(240, 320)).getGraphics();
        return screen;
    }

    /** The field `name` of GameScreen (of the engine `screen` where it is not static). */
    static Object field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** The ARGB pixels of the w x h rect at (x, y) of img, row by row. */
    static int[] pixels(Image2 img, int x, int y, int w, int h) throws Exception {
        Field f = Image2.class.getDeclaredField("image");
        f.setAccessible(true);
        int[] rgb = new int[w * h];
        ((Image) f.get(img)).getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }

    static int get(String name) throws Exception {
        // Any numeric field as an int.
        return ((Number) field(name)).intValue();
    }

    /**
     * Press and release happen before the next latch; KeyState still reports the press on that
     * latch.
     */
    static void press(int key) throws Exception {
        keyDown.invoke(null, key);
        keyUp.invoke(null, key);
    }

    /** n frames, with heldKey (0 = none) held down through them. */
    static void frames(int n, int heldKey) throws Exception {
        for (int i = 0; i < n; i++) {
            // The held key is pressed again before every latch and released only after the last
            // frame.
            if (heldKey != 0) {
                keyDown.invoke(null, heldKey);
            }
            KeyState.update();
            screen.update();
            soundUpdate.invoke(null);
            screen.paint(g);
        }
        if (heldKey != 0) {
            keyUp.invoke(null, heldKey);
        }
    }

    /** Runs frames until GameScreen.state is the wanted one, pressing key once every 8 frames; fails after a limit. */
    static void until(int wanted, int key) throws Exception {
        // 3000 frames at most; the first press comes on the eighth frame (i = 7), then every
        // eighth.
        for (int i = 0; i < 3000 && GameScreen.state != wanted; i++) {
            if (key != 0 && i % 8 == 7) {
                press(key);
            }
            frames(1, 0);
        }
        assertTrue("state " + wanted + " not reached, at " + GameScreen.state, GameScreen.state == wanted);
    }

    /** From a new engine to the main menu: splash, network prompt declined, menu loading, movie, title. */
    static void toMainMenu() throws Exception {
        until(14, 0);
        // SOFT_RIGHT at the network prompt declines it.
        until(201, SOFT_RIGHT);
        until(10, 0);
        until(1, FIRE);
    }

    /** From the main menu into play on the first difficulty with the first character. */
    static void toPlay() throws Exception {
        until(8, FIRE);
        until(4, FIRE);
        until(203, FIRE);
        until(101, 0);
    }
}
