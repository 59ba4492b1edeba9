package game;

import static game.PlayHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** Issue 7 jobs 3 and 4 (mission 1) through GameScreen's own update/paint, and the play rules they rest on. */
public class PlayJobsTest {
    /**
     * Raw key codes given to press. KeyStateTest shows 49 and 35 fall in none of KeyState's masks.
     */
    private static final int KEY_JUMP = 49, KEY_BOMB = 55, KEY_EXIT = 35;

    /**
     * Writes a static int of GameScreen by reflection. The null target works only because the
     * field is static.
     */
    private static void set(String name, int value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    /**
     * LevelFlags.startArea is static and outlives a test, so without this reset a later test would
     * start in the area the previous one chose.
     */
    @After
    public void backToTheFirstArea() {
        LevelFlags.startArea = 1;
    }

    /** Main menu, difficulty and character chosen by key, area `area` of mission 1, until the soldier has landed. */
    private static void newGame(int difficulty, int character, int area) throws Exception {
        LevelFlags.startArea = area;
        start(new byte[] {1, 0});
        // Mode 1 is auto-fire on. Tests that want it off press the left soft key or set 0.
        GameScreen.softKeyMode = 1;
        toMainMenu();
        until(8, FIRE);
        frames(20, 0);
        // Two idle frames after each DOWN, so the next DOWN counts as a new press rather than a
        // held key.
        for (int i = 0; i < difficulty; i++) {
            press(DOWN);
            frames(2, 0);
        }
        until(4, FIRE);
        frames(20, 0);
        for (int i = 0; i < character; i++) {
            press(DOWN);
            frames(2, 0);
        }
        until(203, FIRE);
        until(101, 0);
        // Waits at most 200 frames for flag bit 2, which the assertion below takes as landed.
        for (int i = 0; i < 200 && (GameScreen.soldier.flags & 2) == 0; i++) {
            frames(1, 0);
        }
        assertTrue("the soldier lands and takes the keys", (GameScreen.soldier.flags & 2) != 0);
    }

    /**
     * objectList is a ring whose head is a sprite of its own, so the walk stops on coming back to
     * it. An empty ring gives 0.
     */
    private static int enemiesDead() {
        int n = 0;
        for (Sprite s = GameScreen.objectList.next; s != GameScreen.objectList; s = s.next) {
            n += s instanceof Ship && s.hp <= 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void hardWithTheSecondCharacterStartsMissionOneWithHimAndThreeContinues() throws Exception {
        // Difficulty row 2 (hard) and character row 1.
        newGame(2, 1, 1);
        assertEquals(2, GameScreen.difficulty);
        assertEquals(1, GameScreen.character);
        assertEquals("the soldier's sheet is the chosen character's", 12, GameScreen.soldier.type);
        assertSame(GameScreen.soldier, GameScreen.player);
        assertEquals(1, StageLoader.world);
        assertEquals(1, StageLoader.stage);
        assertEquals(3, get("continuesLeft"));
        assertEquals(2, GameScreen.lives);
    }

    /** Auto-fire off: walking scrolls, the fire key kills an enemy for points, a jump leaves the ground, a bomb is thrown. */
    @Test
    public void soldierWalksShootsAnEnemyDeadJumpsAndThrowsABomb() throws Exception {
        newGame(0, 0, 1);
        press(SOFT_LEFT);
        frames(1, 0);
        assertEquals("left soft key switches auto-fire off", 0, GameScreen.softKeyMode);
        int x = GameScreen.soldier.fixedX;
        frames(30, RIGHT);
        // Positions carry 10 fraction bits, so 60 << 10 = 61440 units is 60 pixels in 30 frames.
        assertTrue(GameScreen.soldier.fixedX > x + (60 << 10));
        // offsetX goes below zero as the view scrolls right.
        assertTrue("the camera follows", StageLoader.offsetX < 0);
        frames(1, LEFT);
        // Fire is pressed every fourth frame because a held key counts as pressed once only.
        for (int i = 0; i < 300 && enemiesDead() == 0; i++) {
            if (i % 4 == 0) {
                press(FIRE);
            }
            frames(1, 0);
        }
        assertTrue("an enemy is shot dead", enemiesDead() > 0);
        assertTrue("and scores", get("score") >= 100);
        press(KEY_JUMP);
        frames(3, 0);
        // y grows downwards, so vy < 0 is rising. Contact bit 1 clear means off the ground.
        assertTrue(GameScreen.soldier.vy < 0 && (GameScreen.soldier.contactFlags & 1) == 0);
        frames(30, 0);
        press(KEY_BOMB);
        frames(10, 0);
        // The soldier starts with 10 bombs (the crate test reaches 20 after ten more), so 9 is one
        // thrown.
        assertEquals(9, GameScreen.bombs[0]);
    }

    /** Standing still with auto-fire off, the soldier is shot dead by an enemy soldier and loses a life. */
    @Test
    public void enemySoldierShootsTheSoldierDead() throws Exception {
        newGame(0, 0, 1);
        GameScreen.softKeyMode = 0;
        boolean shot = false;
        for (int i = 0; i < 300 && GameScreen.lives == 2; i++) {
            frames(1, 0);
            for (Sprite s = GameScreen.objectList.next; s != GameScreen.objectList; s = s.next) {
                // shot is or-ed across frames because the bullet may be gone by the frame the life
                // is lost.
                shot |= s instanceof UnitActor && s.sortKey == 0x2000 && s.animState == 15;
            }
        }
        assertTrue("an enemy rifle shot", shot);
        assertEquals(1, GameScreen.lives);
    }

    /** Auto-fire on: the crate breaks and drops bombs, the heavy gun is picked up, the tied prisoner is shot free and met. */
    @Test
    public void crateBombsWeaponAndPrisonerOfAreaOne() throws Exception {
        newGame(0, 0, 1);
        // Walks until x reaches 470 pixels or 300 frames pass.
        for (int i = 0; i < 300 && GameScreen.soldier.fixedX < 470 << 10; i++) {
            frames(1, RIGHT);
        }
        frames(20, 0);
        assertEquals("crate item 1: ten bombs", 20, GameScreen.bombs[0]);
        assertEquals("item 4: heavy gun", 2, GameScreen.weapon);
        // Auto-fire from newGame's mode 1 keeps spending ammo, hence a range.
        assertTrue(GameScreen.ammo > 150 && GameScreen.ammo <= 200);
        assertEquals(1, get("rescuedCount"));
    }

    /** Area 2: landing on the slug's hatch boards it; it drives, fires a shell and is left with the # key. */
    @Test
    public void slugBoardedDrivenFiredAndLeft() throws Exception {
        newGame(0, 0, 2);
        press(SOFT_LEFT);
        frames(1, 0);
        // The soldier lands 1027 - 927 = 100 pixels right of the view's left edge.
        StageLoader.offsetX = -(927 << 10);
        GameScreen.soldier.fixedX = 1027 << 10;
        frames(2, 0);
        press(KEY_JUMP);
        frames(40, 0);
        assertSame("boarded", GameScreen.slug, GameScreen.player);
        int x = GameScreen.slug.fixedX;
        frames(20, RIGHT);
        assertTrue("driven", GameScreen.slug.fixedX > x + (20 << 10));
        press(KEY_BOMB);
        frames(3, 0);
        // bombs[1] is the slug's count, separate from the soldier's bombs[0].
        assertEquals("a cannon shell", 9, GameScreen.bombs[1]);
        frames(30, 0);
        press(KEY_EXIT);
        frames(40, 0);
        assertSame("left", GameScreen.soldier, GameScreen.player);
        assertTrue(GameScreen.slug.status > 0);
    }

    /** Area 3 on normal: the boss takes hits for points, his shots cost lives, a continue restores them, his death ends play. */
    @Test
    public void bossFightLivesLostContinueAndBossDeath() throws Exception {
        newGame(1, 0, 3);
        Ship boss = GameScreen.boss;
        int hp = boss.hp;
        // Standing still, the boss's shots take all three lives within 1500 frames.
        for (int i = 0; i < 1500 && get("continuePrompt") == 0; i++) {
            frames(1, 0);
        }
        assertTrue("the boss is hit", boss.hp < hp);
        assertTrue("hits score", get("score") >= 100);
        assertEquals("three lives lost, the continue prompt", 1, get("continuePrompt"));
        assertEquals(0, GameScreen.lives);
        int score = get("score");
        press(FIRE);
        frames(2, 0);
        assertEquals(0, get("continuePrompt"));
        assertEquals(2, GameScreen.lives);
        assertEquals(4, get("continuesLeft"));
        assertEquals("a continue counts in the score", score + 1, get("score"));
        // One hit point left, so the next hit kills him.
        boss.hp = 1;
        for (int i = 0; i < 300 && GameScreen.inPlay; i++) {
            frames(1, 0);
        }
        assertEquals("boss dead", 4, boss.state);
        assertTrue(!GameScreen.inPlay && GameScreen.state == 101);
    }

    /** Pick-ups: ammo adds 150 up to the stock and 100 beyond it (cap 999), bombs add 10 (cap 99). */
    @Test
    public void ammoAndBombPickUpsFollowTheTable() throws Exception {
        newGame(0, 0, 1);
        // Auto-fire off, so no ammo is spent between pick-ups.
        GameScreen.softKeyMode = 0;
        GameScreen.setWeapon(2);
        frames(2, 0);
        // setWeapon(2) gives 200: +150 is 350, +100 is 450, and 950 + 100 passes 999 and is
        // capped.
        int[] expected = {350, 450, 999};
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                GameScreen.ammo = 950;
            }
            // Item 2 (ammo) appears 20 pixels above the soldier in pixel units. Six frames let it
            // fall and be taken.
            GameScreen.spawnItem(2, GameScreen.soldier.fixedX >> 10, (GameScreen.soldier.fixedY >> 10) - 20);
            frames(6, 0);
            assertEquals(expected[i], GameScreen.ammo);
        }
        // 95 + 10 = 105, capped at 99.
        GameScreen.bombs[0] = 95;
        GameScreen.spawnItem(1, GameScreen.soldier.fixedX >> 10, (GameScreen.soldier.fixedY >> 10) - 20);
        frames(6, 0);
        assertEquals(99, GameScreen.bombs[0]);
    }

    /** Easy never runs out of continues; with none left a lost last life ends the game without the prompt. */
    @Test
    public void continuesByDifficultyAndGameOverWhenNoneLeft() throws Exception {
        newGame(0, 0, 1);
        // Easy keeps continuesLeft at Integer.MIN_VALUE, and a used continue leaves it there.
        assertEquals(Integer.MIN_VALUE, get("continuesLeft"));
        GameScreen.lives = 0;
        GameScreen.loseLife();
        frames(2, 0);
        assertEquals(1, get("continuePrompt"));
        press(FIRE);
        frames(2, 0);
        assertEquals(2, GameScreen.lives);
        assertEquals(Integer.MIN_VALUE, get("continuesLeft"));
        set("continuesLeft", 0);
        GameScreen.lives = 0;
        GameScreen.loseLife();
        assertEquals(0, get("continuePrompt"));
        until(102, 0);
    }
}
