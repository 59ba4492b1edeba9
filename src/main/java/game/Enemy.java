/*
 * Drives enemy and platform-like sprites built from shared static tables. loadData must run once
 * before configure is used for any type other than 9 or 10, because it fills the frame sequences,
 * shape sets and bit grids that configure, update and overlapsHitbox index by type. configure
 * leaves an instance in status 2. update switches it to status 1 once its box reaches the screen,
 * and only status 1 takes damage in onCollide. A killed enemy keeps hp 0 while update steps
 * through its frame sequence, then marks it -1 for removal. Positions are fixed point with 10
 * fraction bits, so 1024 is one pixel.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public final class Enemy extends Sprite {
    /**
     * One unsigned byte per type, read by loadData right after that type's frame sequence.
     */
    private static int[] attrs;
    /**
     * Per type, one unsigned shape index per frame; pickShapeSet uses the first entry to choose a
     * box from shapeSets[1].
     */
    private static int[][] frameShapes;
    /**
     * Two lists of boxes in the order left, top, right, bottom, read by loadData and already
     * shifted into fixed point.
     */
    private static int[][][] shapeSets;
    /**
     * Per type, the frame indices played in order; configure shows one of them and the death
     * animation in update walks the whole list.
     */
    private static int[][] frameSequences;
    /**
     * Indexed by type and passed as the first argument of MathUtil.resolveBlock when another
     * sprite is pushed out of this enemy.
     */
    private static final int[] collisionTypes = new int[]{0, 7, 7, 1, 1, 7, 0, 0, 1, 0, 7};
    /**
     * Indexed by type and handed to Sprite.setup as the starting flags.
     */
    private static final int[] flagsByType = new int[]{0, 4417, 4417, 65, 65, 4417, 1, 1, 320, 65, 65};
    /**
     * Shared active area assigned to type 3 in world 4 and to type 8; each of those enemies holds
     * this same array, not a copy.
     */
    private static int[] cornerBounds = new int[]{-32, -32, 368, 368};
    /**
     * Item spawned on death when positive; it is set to -1 after spawning so the drop happens
     * once.
     */
    private int dropItem;
    /**
     * Fixed box for type 9: 56 pixels either side of the origin and 32 pixels above it (57344 >>
     * 10 = 56, 32768 >> 10 = 32).
     */
    private static int[] leftShapeA = new int[]{-57344, -32768, 57344, 0};
    /**
     * Fixed box for type 10: 40 pixels either side (40960 >> 10) and 32 pixels high.
     */
    private static int[] leftShapeB = new int[]{-40960, -32768, 40960, 0};
    /**
     * Indexed as [shape][row][column][variant]; overlapsHitbox reads variant 1, using shape 2 for
     * type 9 and shape 1 for type 10, with one 16-pixel cell per entry; cells not set in loadData
     * stay 0.
     */
    private static long[][][][] collisionBits;

    public Enemy() {
    }

    /**
     * Types 9 and 10 use their fixed boxes and need no loaded data; any other type reads
     * shapeSets[1] at the shape of its first frame, so loadData must already have run.
     */
    private static int[] pickShapeSet(int type) {
        if (type == 9) {
            return leftShapeA;
        } else if (type == 10) {
            return leftShapeB;
        } else {
            return shapeSets[1][frameShapes[type][0]];
        }
    }

    public final void configure(int type, int dropItem, int health, int flagBits, int x, int y) {
        // The same box is given for both shape arguments.
        super.setup(2, 16, flagsByType[type], x, y, 0, pickShapeSet(type), pickShapeSet(type), null);
        this.animState = type;
        this.dropItem = dropItem;
        this.hp = health;
        this.collisionMask = 16384;
        int frame;
        // Types 9 and 10 show fixed frames 13 and 14; other types show the entry of their sequence
        // at the current animIndex.
        if (this.animState == 9) {
            frame = 13;
        } else if (this.animState == 10) {
            frame = 14;
        } else {
            frame = frameSequences[this.animState][this.animIndex];
        }

        this.frameIndex = frame;

        // each set bit of flagBits switches on one option
        for(int bit = 0; bit < 8; ++bit) {
            if ((flagBits >> bit & 1) > 0) {
                // Bits 0 and 1 both write transform, so with both set bit 1 wins with transform 2;
                // bit 7 is read but changes nothing.
                if (bit == 0) {
                    this.transform = 1;
                }

                if (bit == 1) {
                    this.transform = 2;
                }

                if (bit == 2) {
                    this.flags |= 131072;
                }

                if (bit == 3) {
                    this.flags |= 512;
                }

                if (bit == 4) {
                    this.flags |= 1024;
                }

                if (bit == 5) {
                    this.flags |= 128;
                }

                if (bit == 6) {
                    // Bit 6 gives the enemy a gravity of 2048, two pixels in fixed point.
                    this.gravity = 2048;
                }
            }
        }

        // These cases replace the active area set by setup with cornerBounds.
        if (this.animState == 3 && StageLoader.world == 4) {
            this.activeArea = cornerBounds;
        }

        if (this.animState == 8) {
            this.activeArea = cornerBounds;
        }

        // Status 2 keeps the enemy dormant until update sees it on screen.
        this.status = 2;
    }

    /**
     * Reads the tables in a fixed order: a type count byte; then, per type, a length byte, that
     * many signed frame bytes, one attribute byte and that many unsigned shape bytes; then, for
     * each of two shape sets, a count byte and four shorts per box. Counts are read unsigned, so
     * they range from 0 to 255.
     */
    public static void loadData(DataInputStream stream) throws IOException {
        int i = stream.readByte() & 255;
        frameSequences = new int[i][];
        attrs = new int[frameSequences.length];
        frameShapes = new int[frameSequences.length][];

        for(i = 0; i < frameSequences.length; ++i) {
            frameSequences[i] = new int[stream.readByte() & 255];

            int j;
            for(j = 0; j < frameSequences[i].length; ++j) {
                // Frame numbers are not masked, so they come out signed, from -128 to 127.
                frameSequences[i][j] = stream.readByte();
            }

            attrs[i] = stream.readByte() & 255;
            frameShapes[i] = new int[frameSequences[i].length];

            for(j = 0; j < frameSequences[i].length; ++j) {
                frameShapes[i][j] = stream.readByte() & 255;
            }
        }

        shapeSets = new int[2][][];

        for(i = 0; i < 2; ++i) {
            shapeSets[i] = new int[stream.readByte() & 255][4];

            for(int j = 0; j < shapeSets[i].length; ++j) {
                // Each short is in pixels and becomes fixed point here; for example, -16 becomes
                // -16384.
                shapeSets[i][j][0] = stream.readShort() << 10;
                shapeSets[i][j][1] = stream.readShort() << 10;
                shapeSets[i][j][2] = stream.readShort() << 10;
                shapeSets[i][j][3] = stream.readShort() << 10;
            }
        }

        // Every grid cell starts as a two-element array of zeros, so overlapsHitbox can loop over
        // all 4 rows and 16 columns without meeting a null; only the cells listed below are
        // filled.
        collisionBits = new long[4][][][];

        for(i = 0; i < collisionBits.length; ++i) {
            collisionBits[i] = new long[4][][];

            for(int j = 0; j < collisionBits[i].length; ++j) {
                collisionBits[i][j] = new long[16][];

                for(int k = 0; k < collisionBits[i][j].length; ++k) {
                    collisionBits[i][j][k] = new long[2];
                }
            }
        }

        // Shape 1 fills rows 0 to 1 and columns 0 to 4, shape 2 fills rows 0 to 1 and columns 0 to
        // 6, and shape 3 fills rows 0 to 2 and columns 0 to 10; shape 0 stays all zero.
        collisionBits[1][0][0][0] = 0L;
        collisionBits[1][0][1][0] = -9223372036854775808L;
        collisionBits[1][0][2][0] = -2199023255552L;
        collisionBits[1][0][3][0] = 216454257090494464L;
        collisionBits[1][0][4][0] = 0L;
        collisionBits[1][1][0][0] = -72909780498219008L;
        collisionBits[1][1][1][0] = -1L;
        collisionBits[1][1][2][0] = -1L;
        collisionBits[1][1][3][0] = -552991781113L;
        collisionBits[1][1][4][0] = 216454257090494464L;
        collisionBits[1][0][0][1] = 0L;
        collisionBits[1][0][1][1] = -4575657221408423936L;
        collisionBits[1][0][2][1] = -141836999983104L;
        collisionBits[1][0][3][1] = 72057594037927936L;
        collisionBits[1][0][4][1] = 0L;
        collisionBits[1][1][0][1] = -4575657221408423936L;
        collisionBits[1][1][1][1] = -4345761568L;
        collisionBits[1][1][2][1] = -1L;
        collisionBits[1][1][3][1] = -1L;
        collisionBits[1][1][4][1] = 9169081515752227072L;
        collisionBits[2][0][0][0] = 0L;
        collisionBits[2][0][1][0] = -4575657221408423936L;
        collisionBits[2][0][2][0] = -4345761792L;
        collisionBits[2][0][3][0] = -256L;
        collisionBits[2][0][4][0] = -552991781120L;
        collisionBits[2][0][5][0] = 216454257090494464L;
        collisionBits[2][0][6][0] = 0L;
        collisionBits[2][1][0][0] = -1089871109823660032L;
        collisionBits[2][1][1][0] = -4345761568L;
        collisionBits[2][1][2][0] = -1L;
        collisionBits[2][1][3][0] = -1L;
        collisionBits[2][1][4][0] = -1L;
        collisionBits[2][1][5][0] = -2162225401L;
        collisionBits[2][1][6][0] = 1082837538235744256L;
        collisionBits[2][0][0][1] = 0L;
        collisionBits[2][0][1][1] = -4575657221408423936L;
        collisionBits[2][0][2][1] = -4345761792L;
        collisionBits[2][0][3][1] = -256L;
        collisionBits[2][0][4][1] = -552991781120L;
        collisionBits[2][0][5][1] = 216454257090494464L;
        collisionBits[2][0][6][1] = 0L;
        collisionBits[2][1][0][1] = -1089659453835313152L;
        collisionBits[2][1][1][1] = -17239840L;
        collisionBits[2][1][2][1] = -1L;
        collisionBits[2][1][3][1] = -1L;
        collisionBits[2][1][4][1] = -1L;
        collisionBits[2][1][5][1] = -552991781113L;
        collisionBits[2][1][6][1] = 1082834235405893632L;
        collisionBits[3][0][0][0] = -72341268037894144L;
        collisionBits[3][0][1][0] = -1099511627776L;
        collisionBits[3][0][2][0] = -1099511627776L;
        collisionBits[3][0][3][0] = -1099511627776L;
        collisionBits[3][0][4][0] = -1099511627776L;
        collisionBits[3][0][5][0] = -1099511627776L;
        collisionBits[3][0][6][0] = -141836999983104L;
        collisionBits[3][0][7][0] = 504684633242206208L;
        collisionBits[3][0][8][0] = 0L;
        collisionBits[3][0][9][0] = 0L;
        collisionBits[3][0][10][0] = 0L;
        collisionBits[3][1][0][0] = -72340172838076674L;
        collisionBits[3][1][1][0] = -1L;
        collisionBits[3][1][2][0] = -1L;
        collisionBits[3][1][3][0] = -1L;
        collisionBits[3][1][4][0] = -1L;
        collisionBits[3][1][5][0] = -1L;
        collisionBits[3][1][6][0] = -1L;
        collisionBits[3][1][7][0] = -32993L;
        collisionBits[3][1][8][0] = -141703738490880L;
        collisionBits[3][1][9][0] = 504684633242206208L;
        collisionBits[3][1][10][0] = 0L;
        collisionBits[3][2][0][0] = -72340172838076674L;
        collisionBits[3][2][1][0] = -1L;
        collisionBits[3][2][2][0] = -1L;
        collisionBits[3][2][3][0] = -1L;
        collisionBits[3][2][4][0] = -1L;
        collisionBits[3][2][5][0] = -1L;
        collisionBits[3][2][6][0] = -1L;
        collisionBits[3][2][7][0] = -1L;
        collisionBits[3][2][8][0] = -1L;
        collisionBits[3][2][9][0] = -32993L;
        collisionBits[3][2][10][0] = -141703738490880L;
        collisionBits[3][0][0][1] = 0L;
        collisionBits[3][0][1][1] = 0L;
        collisionBits[3][0][2][1] = 0L;
        collisionBits[3][0][3][1] = -2269814212194729984L;
        collisionBits[3][0][4][1] = -2199023255552L;
        collisionBits[3][0][5][1] = -1099511627776L;
        collisionBits[3][0][6][1] = -1099511627776L;
        collisionBits[3][0][7][1] = -1099511627776L;
        collisionBits[3][0][8][1] = -1099511627776L;
        collisionBits[3][0][9][1] = -1099511627776L;
        collisionBits[3][0][10][1] = 9187201402835828736L;
        collisionBits[3][1][0][1] = 0L;
        collisionBits[3][1][1][1] = -2269814212194729984L;
        collisionBits[3][1][2][1] = -1130104881152L;
        collisionBits[3][1][3][1] = -264L;
        collisionBits[3][1][4][1] = -1L;
        collisionBits[3][1][5][1] = -1L;
        collisionBits[3][1][6][1] = -1L;
        collisionBits[3][1][7][1] = -1L;
        collisionBits[3][1][8][1] = -1L;
        collisionBits[3][1][9][1] = -1L;
        collisionBits[3][1][10][1] = 9187201950435737471L;
        collisionBits[3][2][0][1] = -1130104881152L;
        collisionBits[3][2][1][1] = -264L;
        collisionBits[3][2][2][1] = -1L;
        collisionBits[3][2][3][1] = -1L;
        collisionBits[3][2][4][1] = -1L;
        collisionBits[3][2][5][1] = -1L;
        collisionBits[3][2][6][1] = -1L;
        collisionBits[3][2][7][1] = -1L;
        collisionBits[3][2][8][1] = -1L;
        collisionBits[3][2][9][1] = -1L;
        collisionBits[3][2][10][1] = 9187201950435737471L;
    }

    public final void update() {
        try {
            if (this.status == 2) {
                // Screen position in whole pixels: fixed world position plus the scroll offset,
                // shifted down by 10 bits.
                int viewX = this.fixedX + StageLoader.offsetX >> 10;
                int viewY = this.fixedY + StageLoader.offsetY >> 10;
                // With no box the enemy activates at once; otherwise it activates once its box
                // overlaps the area from 0 to SCREEN_WIDTH across and 0 to 240 down, so a box
                // whose left edge lands at SCREEN_WIDTH - 1 already counts.
                if (this.alternateHitbox == null) {
                    this.status = 1;
                } else if (viewX + (this.alternateHitbox[0] >> 10) < GameScreen.SCREEN_WIDTH && viewX + (this.alternateHitbox[2] >> 10) > 0 && viewY + (this.alternateHitbox[1] >> 10) < 240 && viewY + (this.alternateHitbox[3] >> 10) > 0) {
                    this.status = 1;
                }
            }

            // Death animation: every second tick at hp 0 advances one frame, and wrapping back to
            // index 0 marks the enemy for removal; a 3-frame sequence starting at index 0
            // therefore ends after three steps.
            if (this.hp == 0 && this.age >= 2) {
                this.animIndex = (this.animIndex + 1) % frameSequences[this.animState].length;
                this.age = 0;
                if (this.animIndex == 0) {
                    this.status = -1;
                }

                this.frameIndex = frameSequences[this.animState][this.animIndex];
            }

            super.update();
        } catch (Exception ignored) {
        }

        // Type 3 in world 4 drifts left 2 pixels per update whatever its status.
        if (this.animState == 3 && StageLoader.world == 4) {
            this.fixedX -= 2048;
        }

        // Type 8 outside world 3 tracks its owner's x. With owner state 3, subState 0 lowers it 2
        // pixels a tick and subState 1 puts it at 310 pixels (317440 >> 10). With owner state 0 it
        // rises 2 pixels a tick, but no higher than 232 pixels.
        if (this.animState == 8 && StageLoader.world != 3) {
            // Once removed, type 8 stops following and also skips the contact and flag checks
            // below.
            if (this.status == -1) {
                return;
            }

            this.fixedX = this.owner.fixedX;
            if (this.owner.state == 3) {
                if (this.owner.subState == 0) {
                    this.fixedY += 2048;
                }

                if (this.owner.subState == 1) {
                    this.fixedY = 317440;
                }
            }

            if (this.owner.state == 0) {
                this.fixedY -= 2048;
                if (this.fixedY <= 232 << 10) {
                    this.fixedY = 232 << 10;
                }
            }
        }

        // Any contact reported by collision resolution turns gravity off.
        if (this.contactFlags != 0) {
            this.gravity = 0;
        }

        // When flag bit 32 is clear, the enemy is marked for removal.
        if ((this.flags & 32) == 0) {
            this.status = -1;
        }

    }

    /**
     * Only sprites whose flags have bit 14 set and bit 15 clear count (flags & 49152 == 16384). On
     * overlap both sides call onCollide with the other's hp as damage, so each side loses the
     * other's hp.
     */
    public final boolean overlapsAlternateBox(Sprite other) {
        boolean result;
        if ((other.flags & 49152) == 16384 && super.overlapsAlternateBox(other)) {
            this.onCollide(other, other.hp);
            other.onCollide(this, this.hp);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public final boolean overlapsHitbox(Sprite other) {
        // Types 9 and 10 are resolved against bit grids while the other sprite falls or stands
        // still, so it lands on the grid's outline; when it moves up (vy < 0) the plain box is
        // used instead.
        int shapeIndex = 0;
        if (this.animState == 9) {
            shapeIndex = 2;
        } else if (this.animState == 10) {
            shapeIndex = 1;
        }

        if (shapeIndex > 0) {
            if (other.vy >= 0) {
                // one 16x16 tile per mask entry
                for(int row = 0; row < collisionBits[shapeIndex].length; ++row) {
                    for(int column = 0; column < collisionBits[shapeIndex][row].length; ++column) {
                        // Cell origins step 16 pixels, so column 3 sits 48 pixels (49152) right of
                        // the box's left edge.
                        other.contactFlags |= MathUtil.resolveTiles(false, other, collisionBits[shapeIndex][row][column][1], this.fixedX + this.alternateHitbox[0] + (column << 4 << 10), this.fixedY + this.alternateHitbox[1] + (row << 4 << 10));
                    }
                }
            } else {
                other.contactFlags |= MathUtil.resolveBlock(collisionTypes[this.animState], other, this.fixedX + this.alternateHitbox[0], this.fixedY + this.alternateHitbox[1], this.fixedX + this.alternateHitbox[2], this.fixedY + this.alternateHitbox[3]);
            }
        } else {
            if (this.animState == 3) {
                other.fixedY = other.fixedY;
                other.prevFixedY = other.prevFixedY;
            }

            // Type 8 puts the other sprite 40 pixels (40960 >> 10) above its own y and reports
            // contact bit 1 before the usual box resolution.
            if (this.animState == 8) {
                other.fixedY = this.fixedY - 40960;
                other.contactFlags |= 1;
            }

            other.contactFlags |= MathUtil.resolveBlock(collisionTypes[this.animState], other, this.fixedX + this.alternateHitbox[0], this.fixedY + this.alternateHitbox[1], this.fixedX + this.alternateHitbox[2], this.fixedY + this.alternateHitbox[3]);
        }

        // contactFlags is ORed, not reset, so flags already set on the other sprite also make this
        // true.
        if (other.contactFlags != 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void onCollide(Sprite attacker, int damage) {
        // Dormant (status 2) and removed enemies ignore hits.
        if (this.status != 1) {
            return;
        }

        // Only a living enemy takes damage; a killed one sits at hp 0, so it cannot die twice.
        if (this.hp > 0) {
            this.hp -= damage;
            if (damage > 0) {
                // 500 points go only to an attacker with sortKey 4096 and animState 11 or 12, and
                // 100 points to any other; damage of 0 or less scores nothing.
                int points = 500;
                if (attacker.sortKey != 4096 || attacker.animState != 11 && attacker.animState != 12) {
                    points = 100;
                }

                GameScreen.addScore(points);
            }

            // After the death effects, hp is pinned to 0 so update starts the death animation,
            // collisionMask is cleared, and flag bit 128 is cleared, the same bit that configure's
            // option bit 5 sets.
            if (this.hp <= 0) {
                // Type 5 adds a second burst and an effect; type 1 plays a sound instead of the
                // standard burst.
                if (this.animState == 5) {
                    GameScreen.spawnBurst(1, this.fixedX >> 10, this.fixedY + this.alternateHitbox[1] >> 10);
                    GameScreen.spawnEffect(9, this.fixedX >> 10, this.fixedY + this.alternateHitbox[1] >> 10);
                }

                if (this.animState == 1) {
                    GameScreen.playSound(18, 1);
                }

                if (this.animState != 1) {
                    GameScreen.spawnBurst(0, this.fixedX >> 10, this.fixedY + this.alternateHitbox[1] >> 10);
                }

                if (this.dropItem > 0) {
                    // The drop appears 16 pixels right of x and 4 pixels above the top of the box.
                    GameScreen.spawnItem(this.dropItem, (this.fixedX >> 10) + 16, (this.fixedY + this.alternateHitbox[1] >> 10) - 4);
                    this.dropItem = -1;
                }

                this.hp = 0;
                this.collisionMask = 0;
                this.flags &= -129;
            }
        }

    }

    public final void render() {
        // Draws only while flag bit 1 is set.
        if ((this.flags & 1) != 0) {
            int frame = this.frameIndex;

            try {
                // A rotation of 0 or more overrides the frame with rotation plus flip.
                if (this.rotation >= 0) {
                    frame = this.rotation + this.flip;
                }

                this.screenX = SpriteBank.scale(this.fixedX + StageLoader.offsetX >> 10);
                this.screenY = SpriteBank.scale(this.fixedY + StageLoader.offsetY >> 10);
                // Offsets of length 2 shift the frame, and length 6 also supplies a clipping
                // rectangle; any other length draws nothing. Only the x offset is multiplied by
                // scale.
                if (this.offsets != null) {
                    if (this.offsets.length == 2) {
                        SpriteBank.drawSpriteFrame(frame, this.screenX + this.offsets[0] * this.scale, this.screenY + this.offsets[1], this.transform, this.anchor);
                    } else if (this.offsets.length == 6) {
                        SpriteBank.drawSpriteClipped(frame, this.screenX + this.offsets[0] * this.scale, this.screenY + this.offsets[1], this.offsets[2], this.offsets[3], this.offsets[4], this.offsets[5], this.transform, this.anchor);
                    }
                } else {
                    SpriteBank.drawSpriteFrame(frame, SpriteBank.scale(this.fixedX + StageLoader.offsetX >> 10), SpriteBank.scale(this.fixedY + StageLoader.offsetY >> 10), this.transform, this.anchor);
                }
            } catch (Exception ignored) {
            }

        }
    }
}
