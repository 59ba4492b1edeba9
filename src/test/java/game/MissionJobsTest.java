package game;

import static game.PlayHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Issue 7 job 6 (mission clear, the missions after the first, the ending) through GameScreen's own update/paint. */
public class MissionJobsTest {
    private static final int KEY_JUMP = 51;

    @After
    public void backToTheFirstMission() {
        // LevelFlags are static and outlive a test, so later tests in the same JVM would otherwise
        // start in another mission.
        LevelFlags.startMission = 1;
        LevelFlags.startArea = 1;
    }

    /** A new engine, easy (endless continues), the first character, area `area` of mission `mission`, auto-fire on. */
    private static void newGame(int mission, int area) throws Exception {
        LevelFlags.startMission = mission;
        LevelFlags.startArea = area;
        start(new byte[] {1, 0});
        toMainMenu();
        toPlay();
        frames(30, 0);
        // SOFT_LEFT switches auto-fire on when it is off.
        if (GameScreen.softKeyMode == 0) {
            press(SOFT_LEFT);
            frames(1, 0);
        }
        assertEquals("auto-fire", 1, GameScreen.softKeyMode);
    }

    /** One frame of a plain player: continue when asked; the flyer chases a tied prisoner, else the nearest enemy; under boss 12 shoot its helicopter
     *  down; on foot run right (up a vertical area: right and left in turn), stop, jump and steer. */
    private static void play(int i) throws Exception {
        Sprite p = GameScreen.player;
        int key = 0;
        if (get("continuePrompt") != 0 || get("bonusPhase") == 6) {
            press(FIRE);
        } else if (StageLoader.world == 4 && GameScreen.inPlay) {
            Sprite target = null;
            for (Sprite s = GameScreen.objectList.next; s != GameScreen.objectList; s = s.next) {
                // The enemy ship with the smallest fixedX, the leftmost one, is the flyer's
                // target.
                if (s instanceof Ship && s.status == 1 && s.hp > 0 && (target == null || s.fixedX < target.fixedX)) {
                    target = s;
                }
            }
            Sentinel[] prisoners = (Sentinel[]) field("prisoners");
            for (int k = 0; k < prisoners.length; k++) {
                // A tied prisoner (status 1, action 2 or less) wins over any enemy; with several,
                // the last in the array.
                target = prisoners[k].status == 1 && prisoners[k].action <= 2 ? prisoners[k] : target;
            }
            // Fixed point with 10 fraction bits: 5120 >> 10 is 5 pixels. Toward a prisoner the
            // flyer stops 14 pixels above it.
            int dy = target == null ? 0 : ((target.fixedY - p.fixedY) >> 10) - (target instanceof Sentinel ? 14 : 0);
            // A dead band of 4 pixels stops the flyer from shaking; when level it drifts left
            // while more than 60 pixels from the screen's left edge.
            key = dy < -4 ? UP : dy > 4 ? DOWN : (p.fixedX + StageLoader.offsetX) >> 10 > 60 ? LEFT : 0;
        } else if (GameScreen.boss.kind == 12 && GameScreen.boss.status == 1 && helicopter() != null) {
            int dx = (helicopter().fixedX - p.fixedX) >> 10;
            // Under the helicopter, within 8 pixels, UP fires at it.
            key = dx < -8 ? LEFT : dx > 8 ? RIGHT : UP;
        } else {
            // In a vertical area (levelFlags 8) the walk turns every 60 frames: right for 0-59,
            // left for 60-119.
            int walk = StageLoader.levelFlags == 8 && i / 60 % 2 == 1 ? LEFT : RIGHT;
            // Out of every 24 frames: 0-15 walk, 16-19 stand, 20-21 jump, 22-23 walk again; i = 44
            // gives 44 % 24 = 20, a jump.
            key = i % 24 < 16 || i % 24 >= 22 ? walk : i % 24 >= 20 ? KEY_JUMP : 0;
        }
        frames(1, key);
    }

    private static Ship helicopter() {
        for (Sprite s = GameScreen.objectList.next; s != GameScreen.objectList; s = s.next) {
            if (s instanceof Ship && ((Ship) s).kind == 4 && s.status == 1 && s.hp > 0) {
                return (Ship) s;
            }
        }
        return null;
    }

    private static String area() {
        return StageLoader.world + "-" + StageLoader.stage;
    }

    /** Mission 3's boss dies: the results box counts the prisoners held, then mission 4 starts with the score kept. */
    @Test
    public void bossDeathPrisonerBonusThenTheNextMission() throws Exception {
        newGame(3, 3);
        for (int i = 0; i < 2000 && !(GameScreen.boss.status == 1 && GameScreen.boss.kind == 10); i++) {
            play(i);
        }
        // One hit left, so the boss dies within the loop's limit.
        GameScreen.boss.hp = 1;
        for (int i = 0; i < 3000 && GameScreen.boss.state != 4; i++) {
            play(i);
        }
        assertEquals("boss 10 shot dead", 4, GameScreen.boss.state);
        // Taken before the results, so the bonus can be checked against what was held at the
        // boss's death.
        int held = get("rescuedCount"), score = get("score"), rescued = get("totalRescued"), lives = GameScreen.lives;
        for (int i = 0; i < 600 && get("bonusPhase") != 6; i++) {
            frames(1, 0);
        }
        assertEquals("the results box waits for a key", 6, get("bonusPhase"));
        int[] box = pixels(frame, 20 + SpriteBank.viewX, 40 + SpriteBank.viewY, 200, 160);
        int border = 0;
        for (int i = 0; i < box.length; i++) {
            // Counts the box's border colour, with alpha masked off.
            border += (box[i] & 0xFFFFFF) == 0xCCACFC ? 1 : 0;
        }
        // Some border, but under a quarter of the box, so the box is not filled over its text.
        assertTrue("the box's border colour leaves its text shown", border > 0 && border < box.length / 4);
        assertEquals("the prisoners held counted", held, get("bonusCount"));
        assertEquals("10000 each", held * 10000, get("bonusScore"));
        score += held * 10000;
        assertEquals(score, get("score"));
        press(FIRE);
        until(203, 0);
        assertEquals("the next mission", "4-1", area());
        assertEquals(4, StageLoader.missionNumber);
        until(101, 0);
        assertTrue("the flyer mission is played", GameScreen.player == GameScreen.slug && GameScreen.inPlay);
        assertEquals("score kept", score, get("score"));
        assertEquals("prisoners and lives kept", rescued, get("totalRescued"));
        assertEquals(lives, GameScreen.lives);
    }

    /** The areas of a mission follow in order, the vertical one first: 2-1 ends into 2-2, 2-2 into the boss area 2-3. */
    @Test
    public void areasEndIntoTheNextAreaOfTheMission() throws Exception {
        newGame(2, 1);
        StringBuffer seen = new StringBuffer(area());
        int score = 0;
        for (int i = 0; i < 9000 && !"2-3".equals(area()); i++) {
            play(i);
            // An area is logged once, on the first frame of state 203 in it.
            if (GameScreen.state == 203 && !seen.toString().endsWith(area())) {
                seen.append(' ').append(area());
                // The score never falls across an area change.
                assertTrue("score kept", get("score") >= score);
            }
            score = get("score");
        }
        assertEquals("2-1 2-2 2-3", seen.toString());
        until(101, 0);
        assertEquals(2, StageLoader.missionNumber);
        for (int i = 0; i < 300 && GameScreen.boss.status != 1; i++) {
            play(i);
        }
        assertEquals("boss 9 comes in", 9, GameScreen.boss.kind);
    }

    /** The flyer frees the two prisoners that float in on their platforms and the results count those it holds, 10000 each; the flyer
     *  mission ends by its spawn steps into mission 5; its three bosses come in turn, the last one dies, ten prisoners earn
     *  the extra 100000, and the ending shows the results with the prisoners and score of both missions, then the high scores. */
    @Test
    public void flyerMissionThenMissionFiveToTheEnding() throws Exception {
        newGame(4, 1);
        // -1 marks not yet seen.
        int rescued = -1, score = -1, freed = 0, added = 0, held = -1, tally = -1;
        StringBuffer bosses = new StringBuffer();
        boolean crashed = false;
        for (int i = 0; i < 30000 && GameScreen.state != 103; i++) {
            // The first state 203 in world 5 snapshots what mission 4 left.
            if (GameScreen.state == 203 && StageLoader.world == 5 && rescued < 0) {
                rescued = get("totalRescued");
                score = get("score");
            }
            // held stops changing once the results begin (bonusPhase leaves 0 or a bonus is
            // tallied), so it is the count the results used.
            held = StageLoader.world == 4 && get("bonusPhase") == 0 && tally <= 0 ? get("rescuedCount") : held;
            tally = StageLoader.world == 4 ? get("bonusScore") : tally;
            play(i);
            if (StageLoader.world == 4 && GameScreen.state == 203) {
                assertEquals("mission 4 ends into 5-1", "5-1", area());
            }
            Ship boss = GameScreen.boss;
            if (StageLoader.world == 5 && boss.status == 1 && bosses.indexOf("" + boss.kind) < 0) {
                bosses.append(boss.kind).append(' ');
            }
            // Boss 13 is left with one hit point once no cutscene runs, so the test ends within
            // its limit.
            if (boss.kind == 13 && boss.hp > 1 && GameScreen.cutscene == 0) {
                boss.hp = 1;
            }
            crashed |= boss.kind == 12 && boss.state == 4;
            // While mission 5's results count (bonusPhase 4), ten prisoners are added, cycling
            // over four names, to reach the ten needed for the extra bonus.
            for (; StageLoader.world == 5 && get("bonusPhase") == 4 && freed < 10; freed++) {
                int before = get("totalRescued");
                GameScreen.addRescued(Text.PRISONER_NAMES[5][0][freed % 4], 10);
                added += get("totalRescued") - before;
            }
        }
        assertTrue("prisoners freed in mission 4", rescued > 0);
        assertEquals("those still held at its end counted, 10000 each", held * 10000, tally);
        assertTrue("the prisoners of mission 4 kept", get("totalRescued") >= rescued + added);
        assertEquals("11 12 13 ", bosses.toString());
        assertTrue("boss 12 destroyed by the helicopter shot down over it", crashed);
        assertTrue("ten prisoners or more", get("bonusCount") >= 10);
        assertEquals("10000 each and the extra bonus", get("bonusCount") * 10000 + 100000, get("bonusScore"));
        assertEquals("the ending results", 103, GameScreen.state);
        // At least ten prisoners at 10000 plus the extra 100000: 200000 over the score at 5-1.
        assertTrue(get("score") >= score + 200000);
        until(104, FIRE);
    }
}
