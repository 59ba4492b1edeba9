/*
 * Drives GameScreen, IntroScreen and Main through PlayHarness key presses and frame steps, and
 * asserts the sequence of GameScreen.state values each menu path passes through. Alongside those
 * screens, it checks two record stores: "ms3_", holding ten big-endian int high scores, and
 * "ms3rd_s", holding two settings bytes, volume index then vibration. Each test writes or deletes
 * the records it relies on before starting a new engine, because those records outlive an engine
 * and are read back at the next start.
 */
package game;

import static game.PlayHarness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.IntroScreen;
import unnamed.KeyState;
import unnamed.SoundManager;
import unnamed.Storage;

/** Issue 7 jobs 1, 2, 5 and 7 through GameScreen's own update/paint, and the record-store and options rules they rest on. */
public class MenuJobsTest {
    /** A new start of the MIDlet: a new engine (state 204, carrier intro on) with the stored settings. */
    private static GameScreen newStart(boolean intro) throws Exception {
        start(null);
        if (intro) {
            IntroScreen.setMode(1);
        }
        return screen;
    }

    /**
     * Each press is followed by its own frame, so n presses produce n separate cursor moves.
     */
    private static void down(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            press(DOWN);
            frames(1, 0);
        }
    }

    /**
     * Fewer than ten values may be written, which produces the short record the padding test
     * relies on.
     */
    private static void scores(int... values) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (int i = 0; i < values.length; i++) {
            data.writeInt(values[i]);
        }
        Storage.save("ms3_", out.toByteArray());
    }

    /**
     * DataInputStream throws EOFException if the record holds fewer than ten ints.
     */
    private static int[] stored() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Storage.load("ms3_")));
        int[] s = new int[10];
        for (int i = 0; i < 10; i++) {
            s[i] = in.readInt();
        }
        return s;
    }

    /**
     * Deleting a store that does not exist throws; that case is ignored here.
     */
    private static void drop(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (Exception e) {
        }
    }

    @Test
    public void startRunsIntroSoundPromptSplashNetworkPromptLoadingMovieAndTitle() throws Exception {
        Storage.save("ms3rd_s", new byte[] {1, 0});
        newStart(true);
        SoundManager.setMusicEnabled(true);
        // Ticks IntroScreen on its own, without frames(), for at most 600 rounds, pressing the
        // right soft key on every tenth round, which also answers the sound prompt with no.
        for (int i = 0; i < 600 && IntroScreen.isActive(); i++) {
            if (i % 10 == 9) {
                press(SOFT_RIGHT);
            }
            KeyState.update();
            IntroScreen.update();
            IntroScreen.render(g);
            Thread.sleep(20);
        }
        assertFalse("carrier intro over", IntroScreen.isActive());
        assertFalse("sound prompt answered no", SoundManager.isMusicEnabled());
        StringBuffer seen = new StringBuffer().append(GameScreen.state);
        // Appends each state change until the menu (state 1) is reached. The prompt in state 14 is
        // answered with DOWN then FIRE, and state 10 gets FIRE every eighth tick.
        for (int i = 0; i < 1500 && GameScreen.state != 1; i++) {
            if (GameScreen.state == 14) {
                press(DOWN);
                frames(1, 0);
                press(FIRE);
            } else if (GameScreen.state == 10 && i % 8 == 0) {
                press(FIRE);
            }
            int before = GameScreen.state;
            frames(1, 0);
            if (GameScreen.state != before) {
                seen.append(' ').append(GameScreen.state);
            }
        }
        assertEquals("204 14 201 13 10 1", seen.toString());
    }

    @Test
    public void mainMenuItemsOpenTheirScreensAndComeBack() throws Exception {
        newStart(false);
        toMainMenu();
        frames(14, 0);
        drop("ms3_");
        // opens[i] is the state that menu item i opens. Moving down i, and later down 8 - i,
        // totals 8 moves over 8 items, which returns the cursor to the first item for the next
        // round.
        int[] opens = {8, 14, 14, 6, 2, 5, 3, 7};
        for (int i = 0; i < opens.length; i++) {
            down(i);
            until(opens[i], FIRE);
            frames(12, 0);
            until(1, SOFT_RIGHT);
            frames(12, 0);
            down(opens.length - i);
        }
        // After "ms3_" was dropped, visiting the items has stored the default table, 100000
        // falling by 10000 down to 10000.
        assertArrayEquals(new int[] {100000, 90000, 80000, 70000, 60000, 50000, 40000, 30000, 20000, 10000}, stored());
        // Right soft key on the menu raises the exit prompt in IntroScreen, and a second right
        // soft key declines it.
        press(SOFT_RIGHT);
        frames(14, 0);
        assertTrue("exit prompt", IntroScreen.isActive());
        KeyState.update();
        IntroScreen.update();
        press(SOFT_RIGHT);
        KeyState.update();
        IntroScreen.update();
        assertFalse("declined exit goes back to the menu", IntroScreen.isActive());
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void optionsVolumeWrapsVibrationTogglesAndBothAreReadBackAtNextStart() throws Exception {
        drop("ms3rd_s");
        newStart(false);
        // Without a settings record, the start writes the defaults {1, 1}.
        assertArrayEquals(new byte[] {1, 1}, Storage.load("ms3rd_s"));
        Storage.save("ms3rd_s", new byte[] {2, 1});
        newStart(false);
        toMainMenu();
        frames(14, 0);
        down(4);
        until(2, FIRE);
        frames(12, 0);
        // FIRE on the first options item steps the volume. Starting from stored index 2, it wraps
        // to index 0.
        press(FIRE);
        frames(2, 0);
        assertEquals(Layout.volumeLevels[0], SoundManager.getVolume());
        // The fourth item toggles vibration from 1 to 0, so the saved bytes become {0, 0}.
        down(3);
        press(FIRE);
        frames(2, 0);
        until(1, SOFT_RIGHT);
        screen.saveSettings();
        assertArrayEquals(new byte[] {0, 0}, Storage.load("ms3rd_s"));
        newStart(false);
        // The stored bytes are overwritten after the start has read them, so saveSettings writes
        // back the {0, 0} it loaded.
        Storage.save("ms3rd_s", new byte[] {9, 9});
        screen.saveSettings();
        assertArrayEquals("read back at the next start", new byte[] {0, 0}, Storage.load("ms3rd_s"));
    }

    @Test
    public void pauseMenuAndContinuePromptAfterTheMidletIsPaused() throws Exception {
        Storage.save("ms3rd_s", new byte[] {1, 0});
        newStart(false);
        toMainMenu();
        frames(28, 0);
        toPlay();
        frames(28, 0);
        press(SOFT_RIGHT);
        frames(28, 0);
        // pauseScreen 1 is the pause menu. Its next two items open pauseScreen 2 and 3, and right
        // soft key returns from each.
        assertEquals(1, get("pauseScreen"));
        int[] opens = {2, 3};
        for (int i = 0; i < opens.length; i++) {
            down(1);
            press(FIRE);
            frames(28, 0);
            assertEquals(opens[i], get("pauseScreen"));
            press(SOFT_RIGHT);
            frames(28, 0);
            assertEquals(1, get("pauseScreen"));
        }
        down(2);
        press(FIRE);
        frames(28, 0);
        assertEquals("resumed", 0, get("pauseScreen"));

        // This reproduces the MIDlet being paused: Main shows its continue prompt, which ignores
        // DOWN and ends only on FIRE.
        screen.pause();
        Main midlet = new Main();
        midlet.drawContinuePrompt(g);
        press(DOWN);
        KeyState.update();
        assertFalse("only the confirm key leaves the prompt", midlet.isContinuePressed());
        press(FIRE);
        KeyState.update();
        assertTrue(midlet.isContinuePressed());
        screen.resume();
        frames(2, 0);
        // Resuming returns to play state 101 with the pause menu up. UP then FIRE opens
        // pauseScreen 4, and the item above leads to the main menu.
        assertEquals(101, GameScreen.state);
        assertEquals("back behind the pause menu", 1, get("pauseScreen"));
        press(UP);
        frames(1, 0);
        press(FIRE);
        frames(28, 0);
        assertEquals(4, get("pauseScreen"));
        press(UP);
        frames(1, 0);
        until(1, FIRE);
    }

    @Test
    public void gameOverScoreIsRankedSavedInMs3AndShownAfterTheNextStart() throws Exception {
        Storage.save("ms3rd_s", new byte[] {1, 0});
        scores(900, 800, 700, 600, 500, 400, 300, 200, 100, 50);
        newStart(false);
        toMainMenu();
        frames(14, 0);
        toPlay();
        frames(14, 0);
        // 650 plus three lost lives ends the game. It ranks between 700 and 600, so it lands at
        // index 3 and 50 falls off the table.
        GameScreen.addScore(650);
        for (int i = 0; i < 3; i++) {
            GameScreen.loseLife();
            frames(2, 0);
        }
        down(1);
        until(102, FIRE);
        until(104, FIRE);
        int[] ranked = {900, 800, 700, 650, 600, 500, 400, 300, 200, 100};
        assertArrayEquals(ranked, stored());
        assertEquals(3, get("newRankIndex"));
        until(1, FIRE);
        newStart(false);
        toMainMenu();
        frames(14, 0);
        down(5);
        until(5, FIRE);
        assertArrayEquals(ranked, (int[]) field("highScores"));
    }

    @Test
    public void shortRecordIsPaddedAndATieIsMarkedAtTheFirstEqualPlace() throws Exception {
        // A three-score record is read as ten values with zeros after it. The new 300 is placed at
        // index 1, ahead of the stored 300.
        scores(500, 300, 100);
        newStart(false);
        toMainMenu();
        frames(14, 0);
        GameScreen.addScore(300);
        // setState is private, so reflection jumps straight to state 104, where the score is
        // ranked and saved.
        Method setState = GameScreen.class.getDeclaredMethod("setState", int.class);
        setState.setAccessible(true);
        setState.invoke(screen, 104);
        assertArrayEquals(new int[] {500, 300, 300, 100, 0, 0, 0, 0, 0, 0}, stored());
        assertEquals(1, get("newRankIndex"));
    }
}
