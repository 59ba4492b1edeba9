/*
 * Checks the game's sprite data against its resources: every frame rectangle in EffectIds, Frames
 * and FrameData must fit inside the PNG it is cut from, every id read from the code or from the
 * binary data files must index an existing frame, and the Text arrays must be long enough for the
 * screens. Image sizes come from each PNG's header. Data files are walked with DataInputStream in
 * their own byte layouts. SHEETS and TABLES are parallel arrays indexed by sprite bank slot, and
 * both the rect test and the data-file test index into them.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The rules of the frame tables and strings: every rect lies inside the image it is cut from, every id the code or the data files read exists. */
public class FrameTablesTest {
    /** SpriteBank.gfxFileNames, and the table SpriteBank.getSpriteTable gives each slot (16: objects, 25: redirects). */
    private static final String[] SHEETS = {"", "", "", "", "", "", "", "007_item", "008_bullet", "009_effect",
            "010_prisoner", "011_p1", "012_p2", "013_slug", "014_flyer", "015_slug_battery", "", "017_boss0",
            "018_boss1", "019_boss2", "020_boss5-1", "021_boss5-2", "022_boss5-3", "023_enm_00", "024_enm_01", "",
            "026_enm_03", "027_enm_06", "028_enm_07", "029_enm_04", "030_enm_05"};
    /**
     * Entry i is the frame table for SHEETS[i]; null marks a slot with no table, which the loops
     * must skip before indexing.
     */
    private static final short[][][] TABLES = {null, null, null, null, null, null, null, EffectIds.itemFrames,
            EffectIds.bulletFrames, EffectIds.effectFrames, EffectIds.prisonerFrames, EffectIds.p1Frames,
            EffectIds.p2Frames, EffectIds.slugFrames, EffectIds.flyerFrames, EffectIds.slugBatteryFrames, null,
            EffectIds.boss0Frames, EffectIds.boss1Frames, EffectIds.boss2Frames, EffectIds.boss51Frames,
            EffectIds.boss52Frames, EffectIds.boss53Frames, EffectIds.enm00Frames, EffectIds.enm01Frames,
            EffectIds.enm02Frames, EffectIds.enm03Frames, EffectIds.enm06Frames, EffectIds.enm07Frames,
            EffectIds.enm04Frames, EffectIds.enm05Frames};
    /** Hero.tileMap: slug part ids from 31 on. */
    private static final int[] SLUG_TILES = {7, 8, 9, 10, 4, 5, 6, 30};

    /**
     * A missing resource fails the test with its path as the message, not with a later
     * NullPointerException.
     */
    private static InputStream open(String path) {
        InputStream in = FrameTablesTest.class.getResourceAsStream(path);
        assertNotNull(path, in);
        return in;
    }

    /**
     * In a PNG, the 8-byte signature and the IHDR chunk's length and type fields take 16 bytes,
     * followed by width and height as big-endian ints. The result is {width, height}.
     */
    private static int[] size(String path) throws IOException {
        DataInputStream in = new DataInputStream(open(path));
        in.skipBytes(16);
        int[] wh = {in.readInt(), in.readInt()};
        in.close();
        return wh;
    }

    /**
     * r is {x, y, w, h}. The origin must be non-negative, the size positive, and the far edges no
     * further than the image; e.g. {10, 0, 20, 5} fits a 30x8 image because 10 + 20 = 30.
     */
    private static void assertInside(String what, short[] r, int[] wh) {
        assertTrue(what, r[0] >= 0 && r[1] >= 0 && r[2] > 0 && r[3] > 0 && r[0] + r[2] <= wh[0] && r[1] + r[3] <= wh[1]);
    }

    /** The image a row of sheet slot is drawn from: column 4, when present, names another slot or sprites[31 + i]. */
    private static String imageOf(int slot, short[] row) {
        // A 4-column row uses the slot's own sheet. A fifth column of 33 would select
        // extraGfxNames[2], and a fifth column of 9 would select "009_effect".
        int n = row.length > 4 ? row[4] : slot;
        return "/gfx/" + (n >= 31 ? EffectIds.extraGfxNames[n - 31] : SHEETS[n]) + ".png";
    }

    @Test
    public void everyRectLiesInsideTheImageItIsDrawnFrom() throws IOException {
        // Slots 0-6 have no table, so the scan starts at the first sheet that has one.
        for (int slot = 7; slot < TABLES.length; slot++) {
            // Slot 16 has no table. Slot 25's rows are checked further down as redirects, because
            // its SHEETS name is empty.
            if (slot == 16 || slot == 25) {
                continue;
            }
            for (int f = 0; f < TABLES[slot].length; f++) {
                assertInside(slot + "/" + f, TABLES[slot][f], size(imageOf(slot, TABLES[slot][f])));
            }
        }
        // The two flyer images must have identical dimensions, checked one axis at a time.
        assertEquals(size("/gfx/014_flyer.png")[0], size("/gfx/014_23.png")[0]);
        assertEquals(size("/gfx/014_flyer.png")[1], size("/gfx/014_23.png")[1]);
        // Object frames are all cut from the first HUD image.
        for (int f = 0; f < EffectIds.objectFrames.length; f++) {
            assertInside("object " + f, EffectIds.objectFrames[f], size("/gfx/" + EffectIds.hudGfxNames[0] + ".png"));
        }
        // The sizes are discarded: reading them only proves each HUD image exists and has a
        // readable header.
        for (int i = 0; i < EffectIds.hudGfxNames.length; i++) {
            size("/gfx/" + EffectIds.hudGfxNames[i] + ".png");
        }
        for (int i = 0; i < 4; i++) {
            size("/gfx/ep" + i + ".png");
        }
        // sheet 25 is never loaded: its rows send frame key to the same frame of another sheet
        for (int i = 0; i < EffectIds.enm02Frames.length; i++) {
            // Column 4 names a slot and column 5 a frame within it. The target must have the same
            // width and height, and must not lead back into slot 25.
            short[] row = EffectIds.enm02Frames[i];
            short[] target = TABLES[row[4]][row[5]];
            assertTrue(row[4] != 25 && target[2] == row[2] && target[3] == row[3]);
        }
        // w is the width of weapon icon 4. A strip of five icons plus one pixel, starting at the
        // origin, must fit in the item sheet.
        short w = Frames.weaponIcons[4][2];
        assertInside("weapon icons", new short[] {0, 0, (short) (5 * w + 1), Frames.weaponIcons[4][3]}, size("/gfx/007_item.png"));
        for (int i = 0; i < EffectIds.arrowRects.length; i++) {
            assertInside("4.png " + i, EffectIds.arrowRects[i], size("/4.png"));
        }
    }

    @Test
    public void everyIdTheCodeReadsHasAFrame() {
        assertTrue(EffectIds.bulletFrames.length >= 125); // UnitActor.frameSequences go up to 124
        // Each frame id is used as an index into bulletFrames.
        for (int i = 0; i < FrameData.frameIds.length; i++) {
            assertTrue(FrameData.frameIds[i] < EffectIds.bulletFrames.length);
        }
        assertTrue(EffectIds.itemFrames.length >= 10 + 17 * 2); // ScoreSprite: kinds 0-9, score kinds 10-26 in pairs
        // With w = 10, for example, icon k = 3 would have to start at x = 30, y = 0.
        short w = Frames.weaponIcons[4][2];
        for (int k = 0; k < 5; k++) { // GameScreen cuts weapon 2 + k at (w * k, 0), w + 1 wide
            assertEquals(w * k, EffectIds.itemFrames[4 + k][0]);
            assertEquals(0, EffectIds.itemFrames[4 + k][1]);
        }
        assertTrue(EffectIds.enm00Frames.length > 40); // Ship draws the gun of kind 7 as frame 40 of sheet 23
        // Parachute entries are indexes into the enemy sheet in slot 24.
        for (int i = 0; i < EffectIds.parachuteFrames.length; i++) {
            assertTrue(EffectIds.parachuteFrames[i] < EffectIds.enm01Frames.length);
        }
        assertTrue(EffectIds.slugFrames.length > 30);
        assertEquals(16, EffectIds.slugBatteryFrames.length); // Hero: animTimer >> 6
        // Anchors hold an x,y pair per id, so row 0 covers ids 0-38 and row 1 covers ids 0-11.
        assertTrue(FrameData.anchors[0].length >= 2 * 39 && FrameData.anchors[1].length >= 2 * 12);
        // frames 11-14 (clouds, object types 9/10) are whole images that mission 5, which skips images 0-4, also loads
        int objects = EffectIds.objectFrames.length;
        // A frame f at or past the object count selects HUD image f + 1 - objects. Frame 11 must
        // land past images 0-4, and frame 14 must still be inside the array.
        assertTrue(11 + 1 - objects >= 5 && 14 + 1 - objects < EffectIds.hudGfxNames.length);
        assertEquals(12, FrameData.effectSequences.length); // Walker kinds 0-11
        for (int k = 0; k < FrameData.effectSequences.length; k++) {
            for (int i = 0; i < FrameData.effectSequences[k].length; i++) {
                int id = FrameData.effectSequences[k][i];
                // Sequence ids may run up to three past the effect frames, but each must still
                // have an offset entry.
                assertTrue(id < EffectIds.effectFrames.length + 4 && id < FrameData.effectOffsets.length);
            }
        }
        short[][] dots = Frames.pageIndicator;
        // The indicator strip's width equals the per-dot width in column 4 times the number of
        // help pages.
        assertEquals(dots[0][2], dots[0][4] * Text.HELP_TITLES.length);
    }

    /** Reads the part ids of a Sprite.readCollisionData file. */
    private static int[] aniParts(String path) throws IOException {
        // The layout is a frame count byte; then, per frame, 2 skipped bytes and a part count
        // byte; then, per part, an id byte followed by 4 skipped bytes.
        DataInputStream in = new DataInputStream(open(path));
        int[] ids = new int[0];
        for (int f = in.readUnsignedByte(); f > 0; f--) {
            in.skipBytes(2);
            for (int p = in.readUnsignedByte(); p > 0; p--) {
                // The array grows by one element per part id read, keeping earlier ids in order.
                int[] more = new int[ids.length + 1];
                System.arraycopy(ids, 0, more, 0, ids.length);
                more[ids.length] = in.readUnsignedByte();
                ids = more;
                in.skipBytes(4);
            }
        }
        in.close();
        return ids;
    }

    @Test
    public void theDataFilesPartIdsHaveFrames() throws IOException {
        for (int c = 0; c < 2; c++) {
            // Both player files, player0 and player1, are checked against the p1 table.
            int[] ids = aniParts("/system/anime/player" + c + ".ani");
            for (int i = 0; i < ids.length; i++) {
                assertTrue(ids[i] < EffectIds.p1Frames.length);
            }
        }
        int[] ids = aniParts("/system/anime/prisoner.bin");
        for (int i = 0; i < ids.length; i++) {
            assertTrue(ids[i] < EffectIds.prisonerFrames.length);
        }
        ids = aniParts("/system/anime/metalslug.ani");
        for (int i = 0; i < ids.length; i++) {
            // Ids from 31 on are mapped through SLUG_TILES, so id 33 is checked as tile 9. Each
            // raw id also needs its anchor pair.
            assertTrue((ids[i] >= 31 ? SLUG_TILES[ids[i] - 31] : ids[i]) < EffectIds.slugFrames.length);
            assertTrue(2 * ids[i] + 1 < FrameData.anchors[0].length);
        }
        ids = aniParts("/system/anime/flyer.ani");
        for (int i = 0; i < ids.length; i++) {
            assertTrue(ids[i] < EffectIds.flyerFrames.length);
        }
        DataInputStream in = new DataInputStream(open("/system/enemy.dat"));
        for (int kind = 0; kind < 14; kind++) {
            // enemy.dat holds 14 kind blocks read with signed bytes. Each block has frames with
            // parts, then action records.
            for (int f = in.readByte(); f > 0; f--) {
                in.skipBytes(2);
                for (int p = in.readByte(); p > 0; p--) {
                    int image = in.readByte();
                    in.skipBytes(4);
                    // Kind 2 parts name the target frame stored in column 5 of some slot-25 row,
                    // not a row index.
                    if (kind == 2) {
                        boolean found = false;
                        for (int r = 0; r < EffectIds.enm02Frames.length; r++) {
                            found |= EffectIds.enm02Frames[r][5] == image;
                        }
                        assertTrue("kind 2 image " + image, found);
                    } else if (kind < 8) {
                        // Kind k below 8 uses slot 23 + k; kind 3, for example, uses slot 26,
                        // "026_enm_03".
                        assertTrue("kind " + kind + " image " + image, image >= 0 && image < TABLES[23 + kind].length);
                    } else {
                        // Kinds 8 and above use slot 9 + kind, so kind 11 uses "020_boss5-1".
                        // Kinds 11 and 12 also need the frame that follows each image.
                        int flash = kind == 11 || kind == 12 ? 1 : 0;
                        assertTrue("boss " + kind + " image " + image, image >= 0 && image + flash < TABLES[9 + kind].length);
                    }
                }
            }
            // Each action record is skipped as 1 byte, a count byte, and then count times 6 bytes.
            for (int a = in.readByte(); a > 0; a--) {
                in.skipBytes(1);
                in.skipBytes(in.readByte() * 6);
            }
        }
        in.close();
        in = new DataInputStream(open("/system/object.dat"));
        // object.dat starts with a type count. Each type has n signed frame bytes, then 1 + n
        // bytes skipped.
        for (int t = in.readUnsignedByte(); t > 0; t--) {
            int n = in.readUnsignedByte();
            for (int i = 0; i < n; i++) {
                int frame = in.readByte();
                assertTrue(frame >= 0 && frame + 1 - EffectIds.objectFrames.length < EffectIds.hudGfxNames.length);
            }
            in.skipBytes(1 + n);
        }
        in.close();
    }

    @Test
    public void theStringsCoverWhatTheScreensRead() {
        assertTrue(Text.STRINGS.length >= 40);
        assertEquals(3, Text.DIFFICULTIES.length);
        assertEquals(10, Text.SOFT_KEYS.length);
        assertEquals(Text.HELP_TITLES.length, Text.HELP_PAGES.length);
        assertTrue(Text.ITEM_NAMES.length >= 27); // item kinds a prisoner hands over
        // These are the expected prisoner name groups per mission index 0-5. Mission 0 has none.
        int[] areas = {0, 3, 3, 3, 1, 1};
        for (int m = 0; m < areas.length; m++) {
            assertEquals(areas[m], Text.PRISONER_NAMES[m].length);
        }
        // GameScreen scrolls to lineCount - visibleLines: a text shorter than the screen would scroll to a negative line
        // (visibleLines = 155 or 206 / (font height + 2), font height >= 12)
        for (int p = 0; p < Text.HELP_PAGES.length; p++) {
            assertTrue(Text.HELP_PAGES[p].length >= 155 / 14);
        }
        // The credits must reach the larger visible-line count, 206 / 14 = 14 lines.
        assertTrue(Text.CREDITS.length >= 206 / 14);
    }
}
