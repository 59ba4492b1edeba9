/*
 * Tests of game rules that share static state. GameScreen.objectList is a circular doubly linked
 * list headed by a sentinel Sprite, and freeSpriteSlots counts how many more sprites it accepts.
 * Before each test the list is emptied, the count set to 3 and StageLoader's offsets zeroed. After
 * each test the count goes back to 76 so later code sees the game's value. The other tests load
 * data from test resources and check contact damage, item pickup, a carried object's height, a
 * seeking shot and clipped drawing.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.Image2;

/** Rules of the entity files: the one sprite list with its free-slot counter, and contact damage. */
public class EntityRulesTest {
    private static final int[] BOX = {-8192, -8192, 8192, 8192};

    @Before
    public void emptyList() {
        GameScreen.objectList = new Sprite();
        // A sentinel linked to itself is an empty list.
        GameScreen.objectList.prev = GameScreen.objectList.next = GameScreen.objectList;
        // Three slots, so a fourth listed sprite finds the list full.
        GameScreen.freeSpriteSlots = 3;
        StageLoader.offsetX = 0;
        StageLoader.offsetY = 0;
    }

    @After
    public void listAsTheGameMakesIt() {
        emptyList();
        GameScreen.freeSpriteSlots = 76;
    }

    private static Sprite listed(int sortKey) {
        Sprite s = new Sprite();
        s.setup(sortKey, 7, 1, 100, 100, 0, BOX, BOX, null);
        return s;
    }

    @Test
    public void listKeepsSortOrderAndCountsFreeSlots() {
        // Sort keys 32, 8 and 16 end up as 8, 16, 32 after the sentinel, so inserts keep ascending
        // order; the three inserts use all three slots.
        Sprite a = listed(32), b = listed(8), c = listed(16);
        Sprite root = GameScreen.objectList;
        assertSame(b, root.next);
        assertSame(c, b.next);
        assertSame(a, c.next);
        assertSame(root, a.next);
        assertSame(a, root.prev);
        assertEquals(0, GameScreen.freeSpriteSlots);
        assertEquals(1, a.status);

        // With no slot free the sprite is not listed and keeps status 0.
        Sprite full = listed(4);
        assertSame(b, root.next);
        assertEquals(0, full.status);

        // Unlinking frees one slot and joins the neighbours; key 20 then fits between 8 and 32.
        c.unlink();
        assertEquals(1, GameScreen.freeSpriteSlots);
        assertEquals(0, c.status);
        assertSame(a, b.next);
        assertSame(b, a.prev);
        Sprite d = listed(20);
        assertSame(d, b.next);
        assertSame(a, d.next);
        assertEquals(0, GameScreen.freeSpriteSlots);
    }

    @Test
    public void unlistedSpriteTakesNoSlot() {
        Sprite s = new Sprite();
        // Sort key -1 lists nothing and takes no slot, and the active area falls back to
        // StageLoader.limits.
        s.setup(-1, 7, 1, 0, 0, 0, null, null, null);
        assertSame(GameScreen.objectList, GameScreen.objectList.next);
        assertEquals(3, GameScreen.freeSpriteSlots);
        assertSame(StageLoader.limits, s.activeArea);
    }

    private static Tank soldierAt(int x, int y) {
        Tank t = new Tank();
        t.setup(1024, 11, 34342979, x, y, 2048, BOX, BOX, null);
        t.hp = 1;
        t.collisionMask = 8238;
        // Flag bit 8 is cleared here; the invulnerability test sets it again.
        t.flags &= ~8;
        return t;
    }

    @Test
    public void enemyBulletKillsSoldierAndIsSpent() {
        Tank soldier = soldierAt(100, 100);
        UnitActor bullet = new UnitActor();
        bullet.setup(0x2000, 26, 100, 100, 0, 0, 0, 0);
        ScoreSprite.pendingSound = 0;
        // At the same position the bullet takes the soldier's single hit point, sets collisionMask
        // to 2, queues sound 15 << 4 | 1 (241) and is spent with status -1.
        soldier.overlapsAlternateBox(bullet);
        assertEquals(0, soldier.hp);
        assertEquals(2, soldier.collisionMask);
        assertEquals(15 << 4 | 1, ScoreSprite.pendingSound);
        assertEquals(-1, bullet.status);
    }

    @Test
    public void bulletOutsideHitboxOrInvulnerableSoldierDoNoDamage() {
        Tank soldier = soldierAt(100, 100);
        UnitActor far = new UnitActor();
        // Placed 60 px to the side, outside the hitbox.
        far.setup(0x2000, 26, 160, 100, 0, 0, 0, 0);
        soldier.overlapsAlternateBox(far);
        assertEquals(1, soldier.hp);
        assertEquals(1, far.status);

        UnitActor near = new UnitActor();
        near.setup(0x2000, 26, 100, 100, 0, 0, 0, 0);
        // With flag bit 8 set, an overlapping bullet does no damage and is not spent.
        soldier.flags |= 8;
        soldier.overlapsAlternateBox(near);
        assertEquals(1, soldier.hp);
        assertEquals(1, near.status);
    }

    @Test
    public void soldierLandingKeepsHisListKey() {
        Tank soldier = soldierAt(0, 0);
        // Positions are shifted left by 10, as the >> 10 reads below show.
        soldier.spawn(50 << 10, 60 << 10, 0);
        assertEquals(1024, soldier.sortKey);
        assertTrue((soldier.contactFlags & 1) != 0);
        assertSame(soldier, GameScreen.player);
    }

    /** The object a carrier (Ship) lowers follows the carrier's state and subState. */
    @Test
    public void carriedObjectFollowsCarrierDropCycle() throws Exception {
        Enemy.loadData(new DataInputStream(EntityRulesTest.class.getResourceAsStream("/system/object.dat")));
        StageLoader.world = 4;
        Ship carrier = new Ship();
        carrier.status = 1;
        Enemy load = new Enemy();
        load.configure(8, -1, -1, 32, 120, 100);
        load.owner = carrier;
        // In carrier state 3 the load sits at 102 px; subState 1 moves it to 310 px, and back in
        // state 0 it rises by 2 px to 308.
        carrier.state = 3;
        load.update();
        assertEquals(102, load.fixedY >> 10);
        carrier.subState = 1;
        load.update();
        assertEquals(310, load.fixedY >> 10);
        carrier.state = 0;
        load.update();
        assertEquals(308, load.fixedY >> 10);
        // Started at 233 px, one update leaves it at 232.
        load.fixedY = 233 << 10;
        load.update();
        assertEquals("raised no higher than 232 px", 232, load.fixedY >> 10);
    }

    /** An item of type 3 is taken with no score and no text. */
    @Test
    public void itemOfTypeThreeIsTakenWithoutScore() throws Exception {
        Tank soldier = soldierAt(100, 100);
        soldier.flags |= 32;
        ScoreSprite item = new ScoreSprite();
        item.configure(3, 100, 100);
        item.contactFlags = 1;
        // The score is read before contact to prove the pickup adds nothing.
        int score = PlayHarness.get("score");
        assertTrue(item.overlapsAlternateBox(soldier));
        assertEquals(-1, item.status);
        assertEquals(score, PlayHarness.get("score"));
    }

    /** A shot of type 24 steers toward the player it was aimed at. */
    @Test
    public void seekingShotTurnsTowardThePlayer() throws Exception {
        // The shot's steering needs the math tables loaded.
        MathUtil.loadTables(new DataInputStream(EntityRulesTest.class.getResourceAsStream("/system/math.dat")));
        GameScreen.player = soldierAt(100, 200);
        UnitActor shot = new UnitActor();
        shot.setup(0x2000, 24, 100, 100, 0, 0, 0, 0);
        // The player is 100 px below the shot, so after one update its vertical speed is positive.
        shot.update();
        assertTrue("turns down toward the player", shot.vy > 0);
    }

    /** A stage object drawn with a clip shows its frame from the clip's offset on. */
    @Test
    public void clippedObjectFrameIsDrawn() throws Exception {
        PlayHarness.device();
        SpriteBank.loadSprite(16);
        Image2 screen = Image2.create(240, 320);
        SpriteBank.setGraphics(screen.getGraphics());
        Enemy object = new Enemy();
        object.flags = 1;
        object.rotation = -1;
        object.frameIndex = 1;
        object.offsets = new int[] {0, 0, 4, 0, 8, 8};
        object.render();
        // Two adjacent pixels at x 7 and 8 on row 7 must differ for the 8×8 frame to have been
        // drawn there.
        int[] rgb = PlayHarness.pixels(screen, 7, 7, 2, 1);
        assertTrue("8x8 drawn at the object", rgb[0] != rgb[1]);
    }
}
