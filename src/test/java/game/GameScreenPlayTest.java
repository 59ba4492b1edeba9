package game;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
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

/** A new game, driven through GameScreen's own update/paint, reaches play with soldier, enemy and bullet in the one sprite list. */
public class GameScreenPlayTest {
    private static final int SOFT_RIGHT = -7, RIGHT = -4, FIRE = -5;
    private static Method keyDown, keyUp, soundUpdate;

    @BeforeClass
    public static void headlessDevice() throws Exception {
        final DisplayComponent component = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return GameScreenPlayTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        List<String> params = new ArrayList<String>();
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

    private static GameScreen screen;
    private static CanvasGraphics g;

    private static void frames(int n, int heldKey) throws Exception {
        for (int i = 0; i < n; i++) {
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
    private static void until(int wanted, int key) throws Exception {
        for (int i = 0; i < 2000 && GameScreen.state != wanted; i++) {
            if (key != 0 && i % 8 == 7) {
                keyDown.invoke(null, key);
                keyUp.invoke(null, key);
            }
            frames(1, 0);
        }
        assertTrue("state " + wanted + " not reached, at " + GameScreen.state, GameScreen.state == wanted);
    }

    @Test
    public void newGameReachesPlayWithSoldierEnemyAndBulletInOneList() throws Exception {
        Storage.save("ms3rd_s", new byte[] {1, 0});
        screen = new Main().createRootScreen();
        IntroScreen.setMode(0); // the carrier intro and its sound prompt are not this job: answer "no sound"
        SoundManager.setEffectsEnabled(false);
        SoundManager.setMusicEnabled(false);
        screen.loadSettings();
        g = Image2.create(240, 320).getGraphics();

        until(14, 0);            // splash, then the network prompt
        until(201, SOFT_RIGHT);  // decline: menu data loads
        until(10, 0);            // opening movie, then the title
        until(1, FIRE);          // press a key: main menu
        until(8, FIRE);          // "start": difficulty
        until(4, FIRE);          // character select
        until(203, FIRE);        // stage loading
        until(101, 0);           // play

        boolean soldier = false, enemy = false, bullet = false;
        for (int i = 0; i < 600 && !(soldier && enemy && bullet); i++) {
            frames(1, i % 2 == 0 ? FIRE : RIGHT);
            soldier = enemy = bullet = false;
            for (Sprite s = GameScreen.objectList.next; s != GameScreen.objectList; s = s.next) {
                soldier |= s == GameScreen.soldier;
                enemy |= s instanceof Ship && s.status > 0;
                bullet |= s instanceof UnitActor && s.status > 0;
            }
        }
        assertTrue("soldier in the sprite list", soldier);
        assertTrue("an enemy in the sprite list", enemy);
        assertTrue("a bullet in the sprite list", bullet);
    }
}
