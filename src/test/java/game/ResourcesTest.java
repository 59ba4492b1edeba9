/*
 * Loads each kind of game data file from the classpath through the game's own readers and checks
 * what the engine depends on: area bits in the attribute table, trigonometry tables, animation
 * steps and durations, object hitboxes, font coverage, palette images and the network config
 * record. The class setup starts the emulated device and gives GameScreen an empty object list
 * before any test runs. Each test opens its own file through Storage. Some tests set static game
 * state, such as GameScreen.weapon or the loaded tables, and that state stays in place for later
 * tests in the same JVM.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Image2;
import unnamed.Storage;

/** Each kind of data file of src/main/resources read through the game's own reader (tools/res/data.py, ui.py). */
public class ResourcesTest {
    /**
     * Runs once before the first test, because images only decode after PlayHarness.device has
     * built MicroEmulator's device, which it does at most once per JVM.
     */
    @BeforeClass
    public static void device() throws Exception {
        PlayHarness.device(); // images decode through MicroEmulator
        // A lone head node whose prev and next point at itself is an empty circular list. Walks
        // over the list start at objectList.next and stop when they come back to the head.
        GameScreen.objectList = new Sprite();
        GameScreen.objectList.prev = GameScreen.objectList.next = GameScreen.objectList;
    }

    /**
     * DataInputStream reads big-endian ints and modified-UTF strings, the layout the loaders below
     * expect.
     */
    private static DataInputStream open(String path) throws IOException {
        return new DataInputStream(Storage.open(path));
    }

    /**
     * Reads a possibly private field by reflection; pass null as o for a static field.
     */
    private static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void everyAreasLoadGroupKeepsThePlayerSheets() throws Exception {
        // readAtbTable is private, so it is reached by reflection; the table must hold exactly 31
        // masks.
        Method read = SpriteBank.class.getDeclaredMethod("readAtbTable", String.class);
        read.setAccessible(true);
        int[] attr = (int[]) read.invoke(null, "gfx_attribute.atb");
        assertEquals(31, attr.length);
        // levelShifts[w] is world w's base bit pattern, and shifting it left by s - 1 gives area
        // w-s, e.g. area 1-3 uses levelShifts[1] << 2. last[w] is the number of areas in world w;
        // index 0 is unused.
        int[] shifts = (int[]) field(StageLoader.class, null, "levelShifts");
        int[] last = {0, 3, 3, 3, 1, 1};
        for (int w = 1; w <= 5; w++) {
            for (int s = 1; s <= last[w]; s++) {
                int mask = shifts[w] << s - 1;
                int enemies = 0;
                // An area passes only when entries 11 and 12 both carry all of its mask bits and
                // at least one entry from 17 to 30 carries them too.
                for (int n = 17; n <= 30; n++) {
                    enemies += (attr[n] & mask) == mask ? 1 : 0;
                }
                assertTrue("area " + w + "-" + s, (attr[11] & attr[12] & mask) == mask && enemies > 0);
            }
        }
    }

    @Test
    public void trigonometryAimsWhereTheTargetIs() throws IOException {
        // A full turn is 1024 steps and results are scaled by 1024, so cos(0) and sin at a quarter
        // turn, 256, both come out as 1024.
        MathUtil.loadTables(open("/system/math.dat"));
        assertEquals(1024, MathUtil.cos(0));
        assertEquals(1024, MathUtil.sin(256)); // y grows downwards
        // atan2 takes the x part first and the y part second, which is the order the loop uses
        // when it feeds cos and then sin.
        assertEquals(0, MathUtil.atan2(1, 0));
        assertEquals(256, MathUtil.atan2(0, 1));
        assertEquals(512, MathUtil.atan2(-1, 0));
        assertEquals(768, MathUtil.atan2(0, -1));
        for (int a = 0; a < 1024; a += 5) {
            int back = MathUtil.atan2(MathUtil.cos(a), MathUtil.sin(a));
            // The difference is folded into -512..511 so that wrap-around counts as near: for a =
            // 0 and back = 1023, (1023 + 512 & 1023) - 512 = 511 - 512 = -1. Since + binds tighter
            // than &, the mask applies to the whole sum.
            assertTrue("angle " + a, Math.abs((back - a + 512 & 1023) - 512) <= 1);
        }
    }

    @Test
    public void soldierShotAndDeathAnimationsComplete() throws Exception {
        // Frame pieces are loaded statically once, and each Tank then reads its own animation
        // file.
        Tank.loadFrames(open("/system/player.ptn"));
        Tank tank = new Tank();
        tank.readCollisionData(open("/system/anime/player0.ani"));
        // The layer indexes 0 and 1 are the same as the first argument given to setState.
        Sprite[] layers = (Sprite[]) field(Tank.class, tank, "subSprites");
        // Weapons 1 to 6 are each set before the shot action 24 starts on layer 1. Each must hand
        // over to action 20 within 60 steps rather than stall.
        for (int weapon = 1; weapon <= 6; weapon++) {
            GameScreen.weapon = weapon;
            tank.setState(0, 1);
            tank.setState(1, 24);
            for (int i = 0; i < 60 && layers[1].action == 24; i++) {
                tank.advanceFrames(-1);
            }
            assertEquals("weapon " + weapon, 20, layers[1].action);
        }
        // Action 18 on layer 0 must move on to 19 within 60 steps and leave both 0x08 and 0x10 set
        // in flags.
        tank.setState(0, 18);
        for (int i = 0; i < 60 && layers[0].action == 18; i++) {
            tank.advanceFrames(-1);
        }
        assertEquals(19, layers[0].action);
        assertTrue((tank.flags & 0x18) == 0x18); // blinks, then Tank.update spends a life
    }

    @Test
    public void freedPrisonerWalksOffFromStepFour() throws IOException {
        Sentinel p = new Sentinel();
        p.readCollisionData(open("/system/anime/prisoner.bin"));
        // The init arguments are passed through as given. The loop raises age by hand before each
        // advanceState and stops once action leaves 1, which must happen before 200 steps, with
        // the prisoner at action 2 and animation index 4.
        p.init(16, 1, "", 0, 0, 0, 100, 100, 0);
        for (int i = 0; i < 200 && p.action == 1; i++) {
            p.age++;
            p.advanceState();
        }
        assertEquals(2, p.action);
        assertEquals(4, p.animIndex);
    }

    @Test
    public void animationsHaveStepsFramesAndDurations() throws IOException {
        String[] files = {"player0.ani", "player1.ani", "prisoner.bin", "metalslug.ani", "flyer.ani"};
        // The least number of animations each file must hold, in the same order as files; for
        // example, metalslug.ani needs at least 21.
        int[] anims = {2, 2, 7, 21, 12};
        for (int k = 0; k < files.length; k++) {
            Sprite s = new Sprite();
            s.readCollisionData(open("/system/anime/" + files[k]));
            assertTrue(files[k], s.animSteps.length >= anims[k]);
            for (int a = 0; a < s.animSteps.length; a++) {
                // Each animation needs at least three steps, and step[3] of every step must be 1
                // or more. step[0] indexes framePieces: the two player files (k < 2) may point at
                // empty frames, while every other file needs at least one piece per frame.
                assertTrue(files[k] + " " + a, s.animSteps[a].length >= 3);
                for (int i = 0; i < s.animSteps[a].length; i++) {
                    int[] step = s.animSteps[a][i];
                    assertTrue(files[k] + " " + a, step[3] >= 1 && s.framePieces[step[0]].length >= (k < 2 ? 0 : 1));
                }
            }
        }
    }

    @Test
    public void stageObjectsStandOnTheirBoxes() throws IOException {
        Enemy.loadData(open("/system/object.dat"));
        for (int type = 0; type <= 10; type++) {
            Enemy e = new Enemy();
            // Types 0 to 10 are configured with identical other arguments. Each alternate hitbox
            // must reach left and right of x 0, start above y 0 and end exactly at y 0.
            e.configure(type, -1, 1, 0, 100, 100);
            int[] box = e.alternateHitbox;
            assertTrue("type " + type, box[1] < 0 && box[3] == 0 && box[0] < 0 && box[2] > 0);
            assertTrue(type != 7 && type != 8 || e.frameIndex >= 11); // mission 5 loads object frames 11-14 only
        }
    }

    @Test
    public void enemyAnimationsHaveTheStepsShipIndexes() throws Exception {
        Ship.loadAnimations(open("/system/enemy.dat"));
        // animations is indexed by kind, animation, step and field, and boxes by kind and entry.
        int[][][][] anims = (int[][][][]) field(Ship.class, null, "animations");
        int[][][] boxes = (int[][][]) field(Ship.class, null, "boxes");
        assertTrue(boxes[0].length >= 2 && boxes[1].length >= 3);
        // Each of the 14 kinds needs 20 or more animations, each of which must have at least 10
        // steps.
        for (int kind = 0; kind < 14; kind++) {
            assertTrue(anims[kind].length >= 20);
            for (int a = 0; a < anims[kind].length; a++) {
                assertTrue(anims[kind][a].length >= 10); // aimAt, tick % 8 (kind 4), part frame 8 (kind 3)
                for (int i = 0; i < anims[kind][a].length; i++) {
                    assertTrue(anims[kind][a][i][3] >= 1); // frameTimer % delay
                }
            }
        }
    }

    @Test
    public void fontHoldsEveryCharacterOfTheTexts() throws Exception {
        BitmapFont font = new BitmapFont("/font.bmf");
        // Every character of every text table must appear in the charset string.
        String charset = (String) field(BitmapFont.class, font, "charset");
        String[][] texts = {Text.STRINGS, Text.DIFFICULTIES, Text.CHARACTER_NAMES, Text.SOFT_KEYS, Text.HELP_TITLES,
                Text.ITEM_NAMES, Text.CREDITS};
        for (int t = 0; t < texts.length; t++) {
            for (int i = 0; i < texts[t].length; i++) {
                for (int c = 0; c < texts[t][i].length(); c++) {
                    assertTrue(texts[t][i], charset.indexOf(texts[t][i].charAt(c)) >= 0);
                }
                // Each string is also drawn at x 120 of a 240-wide image with anchor 1 | 16, which
                // is Graphics.HCENTER | Graphics.TOP, so the renderer runs over every text.
                font.drawString(Image2.create(240, 20).getGraphics(), texts[t][i], 120, 0, 1 | 16);
            }
        }
    }

    @Test
    public void paletteVariantsDecode() throws Exception {
        // loadPalImage is private; its second argument is passed as given, and each call only has
        // to return non-null.
        Method patch = SpriteBank.class.getDeclaredMethod("loadPalImage", String.class, int.class);
        patch.setAccessible(true);
        assertNotNull(patch.invoke(null, "/gfx/027_enm_06.png", 0x21000000)); // PLTE replaced by /0.pal
        assertNotNull(Image2.loadPalette("/gfx/slug.pal"));
        assertNotNull(Image2.loadPalette("/gfx/027_enm_06.pal"));
    }

    @Test
    public void netDatPointsAtTheStandInServer() throws IOException {
        // The record is read in order as an int port, then a UTF host, then a UTF path, which are
        // the same three values SocialJobsTest gives GameMain.setNetConfig.
        DataInputStream in = open("/net.dat"); // NetworkLoader.loadNetConfig's layout
        assertEquals(18080, in.readInt());
        assertEquals("127.0.0.1", in.readUTF());
        assertEquals("/cmsdk", in.readUTF());
    }
}
