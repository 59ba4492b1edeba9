/*
 * Ship runs every enemy actor: it loads their tables, spawns them, updates them, handles their
 * collisions and draws them. Static tables are filled first, by loadAnimations, by loadSpawnList,
 * and by the initRooms, initRoom and loadRoom sequence. spawnFromList and spawnFromRoom then copy
 * one table entry into a free pool slot through setup and mark the entry so it spawns once. Each
 * update steps the animation and runs a state machine chosen by kind and behavior. Kinds 8 and up
 * are multi-part bosses that initBoss builds and checkBossTrigger starts or removes as the level
 * scrolls. Collisions go from overlapsAlternateBox into onCollide on both sprites, render draws
 * from the same animation state, and static state such as bossSpawned, shakeY and carrierSpawns is
 * shared across all instances.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Enemy actor. Kinds 0-7 are regular enemies spawned from the level tables,
 * kinds 8-13 are the stage bosses built from several sprite parts.
 * Positions and speeds are fixed point with 10 fractional bits.
 */
public final class Ship extends Sprite
{

    /**
     * Box for the rider part of a kind 0 ship whose variant is nonzero, in fixed point, with the
     * left, top, right, bottom order that the on-screen checks in update use for every box here.
     * Since -28672 >> 10 is -28, it spans x -28..16 and y -38..0 around the body position.
     */
    private static final int riderBox[];
    /**
     * Fallback box reaching 4 units (4096 >> 10) on each side of the position. setup uses it
     * whenever a frame's box index read from the stream is -1.
     */
    private static final int defaultBox[];
    /**
     * Areas indexed by world minus one and then by stage minus one, given in whole units rather
     * than fixed point, because they are tested with containsPoint against positions already
     * shifted right by 10. Row 3 holds a single area. Ships set up with entryMode 4 take
     * activeAreas[4][0] whatever the stage.
     */
    private static final int activeAreas[][][];
    /**
     * Muzzle offsets for kind 1 shots, stored as x,y pairs per aim frame: frame times two indexes
     * the x value and the next slot holds y. Row 0 serves aimed animation 8 and row 1 serves
     * animation 9, the shot fired while descending.
     */
    private static final int shotOffsets[][];
    /**
     * Spawn positions in whole units. initBoss indexes them by world minus one, kind 12 reads row
     * stage index plus variant offset, and kind 13 reads row 6. The latter two shift the values
     * left by 10 into fixed point themselves. Row 3 is empty.
     */
    private static final int spawnPoints[][];
    /**
     * Boss hit points indexed by world minus one and then by GameScreen.difficulty, which must
     * therefore be 0, 1 or 2; kind 13 reads row 6. The mode thresholds in update are fractions of
     * these values, so changing a value also moves the points where a boss switches stage.
     */
    private static final int bossHp[][];
    /**
     * Boss boxes in fixed point, indexed by a box set: world minus one, or in world 5 the value 4
     * plus the kind 13 boss's mode, which gives rows 4 to 6. overlapsAlternateBox tries every box
     * of the row and then restores the first. Row 2 is moved vertically by part 2's offset on each
     * test.
     */
    private static int bossBoxes[][][];
    /**
     * True while a boss started by checkBossTrigger is live. The trigger columns are seen
     * repeatedly, and this flag makes each one start or remove the boss only once.
     * resetBossTrigger clears it.
     */
    private static boolean bossSpawned;
    /**
     * Drawing pieces per kind and frame, filled by loadAnimations. Each piece is an image index
     * plus an x and a y offset.
     */
    private static final int frameParts[][][][];
    /**
     * For each kind and frame, the indices into boxes[0] and boxes[1] that setup picks as hitbox
     * and alternate hitbox; -1 selects defaultBox.
     */
    private static final int frameBoxes[][][];
    /**
     * Animation steps per kind and animation. Each step holds a frame index into frameParts, an x
     * and a y offset added to every piece, and the number of updates the step lasts.
     */
    private static final int animations[][][][];
    /**
     * Stepping rule per animation. With 0, update never advances the frame by itself. Any other
     * value lets frames advance by their delay; for boss parts, 1 wraps to the first step and any
     * other nonzero value holds the last.
     */
    private static final int animLoops[][];
    /**
     * Two box tables read from the stream and shifted into fixed point. Set 0 supplies hitboxes
     * and set 1 alternate hitboxes, picked through frameBoxes or directly by changeState and
     * enterHold.
     */
    private static final int boxes[][][];
    /**
     * Index where spawnFromList starts scanning. It grows by one for each ship spawned from the
     * list and is reset by loadSpawnList.
     */
    private static int nextSpawn;
    /**
     * Level spawn entries of 17 values each. Slot 0 is cleared on load and set to 1 once the entry
     * has produced a ship. The remaining slots follow the layout setup reads, such as kind in slot
     * 1, behavior in slot 2 and position in slots 9 and 10.
     */
    private static int spawnList[][];
    /**
     * Room spawn entries per section and room, 21 values each: the 17 of a list entry, a trigger
     * step in slot 17, a countdown in slot 18, a link in slot 19 that must be -1 before the entry
     * may spawn, and a release value in slot 20.
     */
    private static int roomSpawns[][][][];
    /**
     * Entry count per section and room, as read from the stream. spawnFromRoom checks it before
     * touching the entry array, which stays null when the count is zero or less.
     */
    private static int roomSpawnCounts[][];
    /**
     * Position of the spawning entry in its list. When this ship is removed, room entries whose
     * slot 19 equals it are released.
     */
    private int spawnIndex = -1;
    /**
     * Room index for room spawns and -1 otherwise. Linked entries are released only while this
     * room is StageLoader.spawnStep.
     */
    private int spawnRoom;
    /**
     * Entry slot 2. It picks the movement and firing pattern inside each kind's branch of update;
     * a kind 1 ship is switched from 3 to 2 when it lands.
     */
    private int behavior;
    /**
     * Animation index per state. Slots 0 to 3 come from the entry, and slot 4 holds the death
     * animation chosen in setup or onCollide. Kinds 0 and 1 get larger tables holding their jump,
     * flee and hold animations.
     */
    private int stateAnims[];
    /**
     * Entry slot 6. For kind 0 a nonzero value adds a rider part, for kind 1 it selects the slow
     * descent start, and kind 3 always sets it to 1.
     */
    private int variant;
    /**
     * Sub-sprites owned by this ship. Regular kinds use them for a rider, extra animated pieces or
     * a turret. Bosses use them as body pieces whose positions are offsets from the boss position.
     */
    private Sprite parts[];
    /**
     * Entry slot 7. With -1 the kind 0 shots of animations 10 and 11 use angles 704 and 832; any
     * other value switches them to 724 and 812.
     */
    private int shotType;
    /**
     * Entry sequence selector from entry slot 8; -1 means normal play. Bosses set it when built
     * and clear it when their entrance ends, and onCollide ignores boss damage until then.
     */
    private int entryMode;
    /**
     * Horizontal distance in whole units within which the ship stops to fire. Kind 5 reuses it as
     * the number of updates left in its current flight.
     */
    private int range;
    /**
     * Reload time in updates, copied into timer after each shot.
     */
    private int fireDelay;
    /**
     * Updates left before the ship turns to flee in state 6. A value of zero or less never counts
     * down, and 1 starts the flight at the next check.
     */
    private int retreatTimer;
    /**
     * Item spawned at the ship's position when it is removed, or -1 for none. It is cleared after
     * spawning, so the item drops once.
     */
    private int dropItem;
    /**
     * Spawn step held open by this ship. When the ship is removed while that step is active,
     * StageLoader.sectionTimer advances and the field is cleared.
     */
    private int triggerRoom;
    /**
     * Entry slot 20 for room spawns and -1 otherwise. Any value other than -1 makes removal
     * release the entries linked to this ship.
     */
    private int releaseLink;
    /**
     * General sub-step whose meaning depends on kind: jump attack stage, target aim or turret
     * frame, blink countdown while dying, target height in fixed point for kind 4, or attack
     * pattern for bosses.
     */
    private int phase;
    /**
     * Set to 1 only for one exchange in overlapsAlternateBox; onCollide then picks death animation
     * 2.
     */
    private int specialHit;
    /**
     * For kinds 0 and 1, 0 while standing and 1 or 2 while crouched; it selects the box pair and
     * halves walking speed. For bosses, it is the fight stage, which rises as hp falls.
     */
    private int mode;
    /**
     * Animation source. 2 plays stateAnims[state]; 0 or 1 plays poseAnims[pose] once as a
     * transition, after which update sets it back to 2.
     */
    private int pose;
    /**
     * For kinds 0 and 1, the two transition animations that pose selects. For bosses, the indices
     * of parts that never flash and that become visible when the boss dies.
     */
    private int poseAnims[];
    /**
     * Set back to GameScreen.player at the start of every update.
     */
    private Sprite target;
    /**
     * Set when a sortKey bit 8 ship's death animation ends. It stops frame stepping while phase
     * counts blinks down to removal.
     */
    private boolean dying;
    /**
     * Updates of hit flashing left, or -1 when idle. While it runs, update toggles flash once per
     * update.
     */
    private int flashTimer;
    private int reward;
    /**
     * Screen shake offsets set during the kind 10 landing. Only shakeY is added when a boss is
     * drawn.
     */
    private static int shakeX;
    public static int shakeY;
    /**
     * Count of kind 6 and 7 ships spawned since the last loadSpawnList. setup uses it to give
     * rewards to fixed carriers in three areas.
     */
    private static int carrierSpawns;
    /**
     * Angles of the three kind 8 cannon poses. update uses them as thresholds to choose the pose
     * facing the player and also as the shot direction of that pose.
     */
    private static short cannonAngles[];
    /**
     * Muzzle position of each kind 8 cannon pose relative to the boss, in whole units.
     */
    private static short cannonOffsets[][];
    /**
     * Extra offset of the muzzle effect from each kind 8 cannon muzzle.
     */
    private static short flashOffsets[][];

    static
    {
        riderBox = new int[] {
            -28672, -38912, 16384, 0
        };
        defaultBox = new int[] {
            -4096, -4096, 4096, 4096
        };
        activeAreas = new int[][][] {
            {
                StageLoader.limits, StageLoader.limits, StageLoader.limits
            }, {
                {
                    -32, -48, 272, 256
                }, StageLoader.limits, StageLoader.limits
            }, {
                StageLoader.limits, StageLoader.limits, StageLoader.limits
            }, {
                {
                    -64, -64, 304, 304
                }
            }, {
                {
                    -48, -48, 368, 368
                }, StageLoader.limits, StageLoader.limits
            }
        };
        shotOffsets = new int[][] {
            {
                12, -55, -7, -50, -19, -31, -19, -16, -7, -9,
                19, -16, 19, -31, 7, -50
            }, {
                -7, -50, -19, -31, -19, -16, -7, -9, 0, 0,
                19, -16, 19, -31, 7, -50
            }
        };
        spawnPoints = new int[][] {
            {
                296, 208
            }, {
                120, 0
            }, {
                190, -15
            }, new int[0], {
                575, 232
            }, {
                1380, 174
            }, {
                2307, 232
            }
        };
        bossHp = new int[][] {
            {
                200, 300, 400
            }, {
                250, 350, 450
            }, {
                300, 400, 500
            }, new int[1], {
                -1, -1, -1
            }, {
                -1, -1, -1
            }, {
                400, 500, 600
            }
        };
        bossBoxes = new int[][][] {
            {
                {
                    -37888, -71680, 57344, 0
                }, {
                    28672, -104448, 57344, 61440
                }, {
                    -5120, -145408, 57344, 93184
                }
            }, {
                {
                    -51200, -96256, 53248, -14336
                }
            }, {
                {
                    -28672, -92160, 38912, 25600
                }
            }, {
                new int[0]
            }, {
                {
                    7168, -122880, 124928, -66560
                }
            }, {
                {
                    -10240, -108544, 96256, -57344
                }
            }, {
                {
                    -10240, -108544, 96256, -57344
                }, {
                    26624, -148480, 96256, 108544
                }
            }
        };
        shakeX = 0;
        shakeY = 0;
        // Per-kind tables are sized for fourteen kinds, 0 to 13, and stay empty until
        // loadAnimations fills them.
        frameParts = new int[14][][][];
        frameBoxes = new int[14][][];
        animations = new int[14][][][];
        animLoops = new int[14][];
        boxes = new int[2][][];
        carrierSpawns = 0;
        cannonAngles = new short[] {
            460, 430, 406
        };
        cannonOffsets = new short[][] {
            {
                -10, -99
            }, {
                -12, -101
            }, {
                -14, -107
            }
        };
        flashOffsets = new short[][] {
            {
                -30, 10
            }, {
                -28, 10
            }, {
                -20, 10
            }
        };
    }

    /**
     * Reads all animation data in one fixed order and throws IOException if the stream ends early.
     * For each of 14 kinds it reads a frame count, then per frame two box indices, a piece count
     * and pieces of byte image, short x and short y. Next come an animation count and, per
     * animation, a loop byte, a step count and steps of byte frame, short x, short y and byte
     * delay. Counts are signed bytes, so each must be in 0..127 or the allocation throws.
     */
    public static void loadAnimations(DataInputStream stream)
        throws IOException
    {
        for(int kindIndex = 0; kindIndex < 14; kindIndex++)
        {
            byte frameCount = stream.readByte();
            frameParts[kindIndex] = new int[frameCount][][];
            frameBoxes[kindIndex] = new int[frameCount][2];
            for(int frameIndex = 0; frameIndex < frameParts[kindIndex].length; frameIndex++)
            {
                // Box indices are kept as read, so -1 can select defaultBox in setup.
                frameBoxes[kindIndex][frameIndex][0] = stream.readByte();
                frameBoxes[kindIndex][frameIndex][1] = stream.readByte();
                frameParts[kindIndex][frameIndex] = new int[stream.readByte()][3];
                for(int piece = 0; piece < frameParts[kindIndex][frameIndex].length; piece++)
                {
                    frameParts[kindIndex][frameIndex][piece][0] = stream.readByte();
                    frameParts[kindIndex][frameIndex][piece][1] = stream.readShort();
                    frameParts[kindIndex][frameIndex][piece][2] = stream.readShort();
                }

            }

            // Animations follow all frames of the same kind in the stream, so these two loops must
            // keep this order to match the data.
            animations[kindIndex] = new int[stream.readByte()][][];
            animLoops[kindIndex] = new int[animations[kindIndex].length];
            for(int anim = 0; anim < animations[kindIndex].length; anim++)
            {
                animLoops[kindIndex][anim] = stream.readByte();
                animations[kindIndex][anim] = new int[stream.readByte()][4];
                for(int step = 0; step < animations[kindIndex][anim].length; step++)
                {
                    animations[kindIndex][anim][step][0] = stream.readByte();
                    animations[kindIndex][anim][step][1] = stream.readShort();
                    animations[kindIndex][anim][step][2] = stream.readShort();
                    animations[kindIndex][anim][step][3] = stream.readByte();
                }

            }

        }

        // The two box tables come after all fourteen kinds.
        for(int set = 0; set < 2; set++)
        {
            boxes[set] = new int[stream.readByte()][4];
            for(int box = 0; box < boxes[set].length; box++)
            {
                for(int c = 0; c < 4; c++)
                    boxes[set][box][c] = stream.readShort() << 10;

            }

        }

    }

    /**
     * Starts a new room layout with one empty slot per section, after dropping the old tables and
     * requesting a collection. initRoom must then run for each section before loadRoom fills its
     * rooms.
     */
    public static void initRooms(int sectionCount)
    {
        if(roomSpawns != null)
        {
            roomSpawns = null;
            System.gc();
        }
        roomSpawns = new int[sectionCount][][][];
        roomSpawnCounts = new int[sectionCount][];
    }

    /**
     * A section with zero rooms keeps null rows, so loadRoom and spawnFromRoom must not be called
     * for it.
     */
    public static void initRoom(int section, int roomCount)
    {
        if(roomCount == 0)
            return;
        roomSpawns[section] = new int[roomCount][][];
        roomSpawnCounts[section] = new int[roomCount];
    }

    /**
     * Reads one room's entries into the tables prepared by initRoom. The count is stored even when
     * it is zero or negative, and then no entry array is made. Any exception ends the load
     * quietly, leaving the entries read so far and zeros in the rest.
     */
    public static void loadRoom(int section, int room, DataInputStream stream)
    {
        try
        {
            // The count is a signed byte, so a room holds at most 127 entries.
            byte count = stream.readByte();
            roomSpawnCounts[section][room] = count;
            if(count <= 0)
                return;
            roomSpawns[section][room] = new int[count][21];
            for(int n = 0; n < count; n++)
            {
                int entry[] = roomSpawns[section][room][n];
                // Slot 0 is the spawned mark and starts cleared.
                entry[0] = 0;
                // Slots 1 to 16 use the same order as loadSpawnList; slots 17 to 20 exist only in
                // room entries.
                entry[1] = stream.readByte();
                entry[2] = stream.readByte();
                entry[3] = stream.readByte();
                entry[4] = stream.readByte();
                entry[5] = stream.readByte();
                entry[6] = stream.readByte();
                entry[7] = stream.readByte();
                entry[8] = stream.readByte();
                entry[9] = stream.readShort();
                entry[10] = stream.readShort();
                entry[11] = stream.readByte();
                entry[12] = stream.readShort();
                entry[13] = stream.readShort();
                entry[14] = stream.readShort();
                entry[15] = stream.readByte();
                entry[16] = stream.readByte();
                entry[17] = stream.readByte();
                // Delay slot 18 is read as a short; spawnFromRoom decrements it once per call
                // while the entry is unlinked.
                entry[18] = stream.readShort();
                // Link slot 19. Any value other than -1 holds the entry until update releases it,
                // when the ship with that spawn index is removed.
                entry[19] = stream.readByte();
                entry[20] = stream.readByte();
            }

            return;
        }
        catch(Exception ex)
        {
            return;
        }
    }

    /**
     * Applies damage and starts death. A boss counts damage only while its hp is positive and its
     * entrance is over. On death it clears bullets, stops colliding, ends play and hides every
     * part except those in poseAnims. Regular ships lose hp and award score. On death they stop,
     * pick a death animation and release their rider or extra parts; this block runs on every call
     * that leaves hp at or below zero.
     */
    public final void onCollide(Sprite source, int damage)
    {
        if(kind >= 8)
        {
            if(hp > 0 && entryMode == -1)
            {
                if(damage > 0)
                {
                    int score = 500;
                    // The higher award of 500 needs a source with sortKey 4096 whose animState is
                    // 11 or 12; every other damaging source gives 100.
                    if(source.sortKey != 4096 || source.animState != 11 && source.animState != 12)
                        score = 100;
                    GameScreen.addScore(score);
                }
                // Score is awarded before hp is reduced, so the killing hit also scores.
                hp -= damage;
                flashTimer = 2;
                if(hp <= 0)
                {
                    GameScreen.removeBullets(this);
                    // Setting hp to -1 makes the hp > 0 guard above reject all later damage.
                    hp = -1;
                    collisionMask = 0;
                    flash = 0;
                    state = 4;
                    tick = 0;
                    vx = 0;
                    vy = 0;
                    GameScreen.endPlay();
                    // Hiding every part and then showing those in poseAnims leaves only the death
                    // pieces visible. render draws a part only when the lowest bit of its flags is
                    // set.
                    for(int n = 0; n < parts.length; n++)
                        parts[n].flags = 0;

                    if(poseAnims != null)
                    {
                        for(int n = 0; n < poseAnims.length; n++)
                            parts[poseAnims[n]].flags = 1;

                        return;
                    }
                    return;
                }
            }
            return;
        }
        if(hp > 0)
        {
            hp -= damage;
            // Sources with sortKey 8192 or 32768 reduce hp without awarding score.
            if(damage > 0 && source.sortKey != 8192 && source.sortKey != 32768)
            {
                int score = 500;
                if(source.sortKey != 4096 || source.animState != 11 && source.animState != 12)
                    score = 100;
                GameScreen.addScore(score);
            }
        }
        if(hp <= 0)
        {
            GameScreen.removeBullets(this);
            // hp is held at exactly zero, so later checks see the ship as dead.
            hp = 0;
            vx = 0;
            vy = 0;
            frame = 0;
            tick = 0;
            age = 0;
            flashTimer = -1;
            collisionMask = 2;
            // Ships whose sortKey has bit 4 set take this branch; all others take the branch
            // below, which chooses a death animation.
            if((sortKey & 4) == 4)
            {
                // Kind 4 with behavior 2 gets no burst here; phase 0 starts its falling sequence
                // in update.
                if(kind == 4 && behavior == 2)
                {
                    phase = 0;
                } else
                {
                    // The kind 3 turret part is launched against gravity at 10 units per update;
                    // update pulls it back down until removal.
                    if(kind == 3 && parts[0] != null)
                        parts[0].vy = -10240;
                    GameScreen.spawnBurst(5, fixedX >> 10, (fixedY >> 10) - 20);
                }
            } else
            {
                // Clearing 0x800 removes the rule that lets sprites flagged 0x8000 still hit this
                // ship in overlapsAlternateBox.
                GameScreen.playSound(12 + MathUtil.random(0, 2), 0);
                flags &= ~0x800;
                pose = 2;
                // Death animation choice, outside world 2 and except a kind 1 with behavior 3: a
                // specialHit gives 2, and a death in the air in state 5 gives 1. Otherwise the
                // random 0 or 1 chosen in setup stays. In world 2, and for that kind 1, the choice
                // is always 3.
                if(StageLoader.world != 2 && (kind != 1 || behavior != 3))
                {
                    if(specialHit != 0)
                        stateAnims[4] = 2;
                    else if(state == 5 && stateAnims[4] != 3)
                        stateAnims[4] = 1;
                } else
                {
                    stateAnims[4] = 3;
                }
                if(stateAnims[4] == 3)
                {
                    // Animation 3 keeps the ship visible and keeps flag 0x20, whose absence makes
                    // update remove it. The body stops colliding and falls with gravity, capped at
                    // 8 units per update.
                    flags = 33;
                    collisionMask = 0;
                    gravity = 2048;
                    maxVelocityY = 8192;
                }
                // A mounted rider is thrown off when the body dies.
                if(kind == 0 && variant != 0 && parts[0].status != -1 && parts[0].state == 0)
                    dismountRider();
                // Kind 1 shows part 0 at the body, moving against gravity at 7 units per update;
                // update lets it fall and hides it after ten updates. A ship with a variant also
                // shows part 1 if that part is still unused.
                if(kind == 1)
                {
                    parts[0].flags = 1;
                    parts[0].status = 1;
                    parts[0].frame = 0;
                    parts[0].tick = 0;
                    parts[0].vy = -7168;
                    parts[0].fixedX = fixedX;
                    parts[0].fixedY = fixedY;
                    if(variant != 0 && parts[1] != null && parts[1].status == 0)
                    {
                        parts[1].flags = 1;
                        parts[1].status = 1;
                        parts[1].frame = 0;
                        parts[1].tick = 0;
                        parts[1].fixedX = fixedX;
                        parts[1].fixedY = fixedY;
                    }
                }
            }
            state = 4;
        }
    }

    /**
     * Turns the rider part into a falling piece that is visible, has the body's facing and x, and
     * moves against gravity at 7 units per update. Its y is left as it was, so callers that need
     * it at the body set fixedY themselves. update then pulls it down and hides it after eight
     * updates.
     */
    private void dismountRider()
    {
        parts[0].state = 1;
        parts[0].status = 1;
        parts[0].flags = 1;
        parts[0].frame = 0;
        parts[0].tick = 0;
        parts[0].facing = facing;
        parts[0].vy = -7168;
        parts[0].fixedX = fixedX;
    }

    /**
     * Puts the ship into hold state 7 with the standing box pair and a 7 update timer. update
     * stops the ship there and, when the timer ends, starts the flight of state 6.
     */
    private void enterHold(int unused)
    {
        state = 7;
        hitbox = boxes[0][0];
        alternateHitbox = boxes[1][0];
        frame = 0;
        age = 0;
        tick = 0;
        timer = 7;
    }

    /**
     * Tests this ship against another sprite and, on a hit, makes both sides take damage; returns
     * whether a hit counted. Regular kinds check a mounted rider first and then the body. Bosses
     * test each box of their current box set. Any exception in the regular path yields false.
     */
    public final boolean overlapsAlternateBox(Sprite other)
    {
        if(kind < 8)
        {
            try
            {
                // Ships in entryMode 4 cannot be hit and go straight to the check near the end.
                if(entryMode != 4)
                {
                    if(kind == 0)
                    {
                        // the rider can only be hit from the front while it is still mounted
                        boolean riderExposed;
                        // Each condition below excludes the rider: no variant, no rider, rider
                        // gone or falling, body in state 4 or 0, a source without 0x4000 or with
                        // 0x8000, one of the listed animStates, sortKey 16384, or a source moving
                        // away from the side the ship faces.
                        if(variant == 0)
                            riderExposed = false;
                        else if(parts == null)
                            riderExposed = false;
                        else if(parts[0] == null)
                            riderExposed = false;
                        else if(parts[0].status == -1)
                            riderExposed = false;
                        else if(parts[0].state == 1)
                            riderExposed = false;
                        else if(state == 4)
                            riderExposed = false;
                        else if(state == 0)
                            riderExposed = false;
                        else if((other.flags & 0x4000) == 0)
                            riderExposed = false;
                        else if((other.flags & 0x8000) != 0)
                            riderExposed = false;
                        else if(other.animState == 0)
                            riderExposed = false;
                        else if(other.animState == 9)
                            riderExposed = false;
                        else if(other.animState == 3)
                            riderExposed = false;
                        else if(other.animState == 5)
                            riderExposed = false;
                        else if(other.animState == 4)
                            riderExposed = false;
                        else if(other.sortKey == 16384)
                            riderExposed = false;
                        else if(facing == 0 && other.vx < 0)
                            riderExposed = false;
                        else if(facing == 1 && other.vx > 0)
                        {
                            riderExposed = false;
                        } else
                        {
                            // The rider box is tested at the body position, so the rider is moved
                            // there first.
                            parts[0].fixedX = fixedX;
                            parts[0].fixedY = fixedY;
                            riderExposed = true;
                        }
                        if(riderExposed && parts[0].overlapsAlternateBox(other))
                        {
                            // The rider loses the source's hp. At zero or below it is thrown off
                            // and the body pauses in the hold state.
                            parts[0].hp -= other.hp;
                            if(parts[0].hp <= 0)
                            {
                                dismountRider();
                                enterHold(7);
                            }
                            // Sources without flag 0x10000 are stopped by the rider: they take one
                            // damage and the body is not tested. Other sources go on to the body
                            // test as well.
                            if((other.flags & 0x10000) == 0)
                            {
                                other.onCollide(this, 1);
                                return true;
                            }
                        }
                    }
                    // A body hit needs overlap and flag 0x4000 on the other sprite. A sprite
                    // flagged 0x8000 can hit only when this ship carries 0x800.
                    if(super.overlapsAlternateBox(other) && (other.flags & 0x4000) != 0 && ((flags & 0x800) != 0 || (other.flags & 0x8000) == 0))
                    {
                        // specialHit lasts only for this exchange and is cleared right after it.
                        if((other.sortKey == 16384 || other.animState == 5) && (sortKey & 8) == 8)
                            specialHit = 1;
                        // With 0x40000 on this ship and 0x10000 on the source, the ship takes a
                        // single damage and does not hit back.
                        if((flags & 0x40000) != 0 && (other.flags & 0x10000) != 0)
                        {
                            onCollide(other, 1);
                        } else
                        {
                            // Order matters: this ship's damage is applied first, so the source
                            // receives the hp left afterwards. A ship with hp 3 hit by a source
                            // with hp 5 dies, onCollide sets its hp to 0, and the source then
                            // takes 0.
                            onCollide(other, other.hp);
                            other.onCollide(this, hp);
                        }
                        specialHit = 0;
                        return true;
                    }
                }
                // A sprite with sortKey 2 and flag 0x80 may test its own hitbox against this ship,
                // even when no exchange happened.
                if(other.sortKey == 2 && (other.flags & 0x80) != 0 && super.overlapsAlternateBox(other))
                    other.overlapsHitbox(this);
                return false;
            }
            catch(Exception ex)
            {
                return false;
            }
        }
        // The box set is world minus one. In world 5 only kind 13 can be hit, and its mode chooses
        // among rows 4, 5 and 6.
        int boxSet = StageLoader.world - 1;
        boolean hit = false;
        if(boxSet == 4)
        {
            if(kind != 13)
                return false;
            boxSet += mode;
        }
        // Bosses take hits only from sprites flagged 0x4000 and not 0x8000.
        if((other.flags & 0x4000) != 0 && (other.flags & 0x8000) == 0)
        {
            for(int n = 0; n < bossBoxes[boxSet].length; n++)
            {
                if(boxSet == 2)
                {
                    // this box follows the moving part 2
                    hitbox = new int[4];
                    // Builds a fresh box from row 2's first box with both y values moved by part
                    // 2's vertical offset, so the box follows that part while the x values stay.
                    for(int corner = 0; corner < 2; corner++)
                    {
                        hitbox[corner << 1] = bossBoxes[2][0][corner << 1];
                        hitbox[(corner << 1) + 1] = bossBoxes[2][0][(corner << 1) + 1] + parts[2].fixedY;
                    }

                    alternateHitbox = hitbox;
                } else
                {
                    hitbox = bossBoxes[boxSet][n];
                    alternateHitbox = bossBoxes[boxSet][n];
                }
                if(super.overlapsAlternateBox(other))
                {
                    // The hit sound plays only while Tank.bossHitSoundArmed is set, and playing it
                    // disarms the flag, so repeated hits stay silent until something sets it
                    // again.
                    if(Tank.bossHitSoundArmed)
                    {
                        GameScreen.playSound(18, 0);
                        Tank.bossHitSoundArmed = false;
                    }
                    onCollide(other, other.hp);
                    other.onCollide(this, hp);
                    hit = true;
                    // Only the first overlapping box counts, so one sprite deals damage at most
                    // once per test.
                    break;
                }
            }

        }
        // The first box is restored as the standing hitbox, so the rest of the code always sees
        // the same box outside this test.
        hitbox = bossBoxes[boxSet][0];
        alternateHitbox = bossBoxes[boxSet][0];
        return hit;
    }

    /**
     * Replaces the level spawn list. It reads a count byte, then slots 1 to 16 of each entry as
     * bytes and shorts in a fixed order. carrierSpawns restarts so the reward counting in setup
     * begins again, and nextSpawn goes back to the start.
     */
    public static void loadSpawnList(DataInputStream stream)
        throws IOException
    {
        if(spawnList != null)
        {
            for(int n = 0; n < spawnList.length; n++)
                spawnList[n] = null;

            spawnList = null;
        }
        carrierSpawns = 0;
        // A count above 127 reads as negative and the allocation throws.
        spawnList = new int[stream.readByte()][17];
        for(int n = 0; n < spawnList.length; n++)
        {
            spawnList[n][0] = 0;
            spawnList[n][1] = stream.readByte();
            spawnList[n][2] = stream.readByte();
            spawnList[n][3] = stream.readByte();
            spawnList[n][4] = stream.readByte();
            spawnList[n][5] = stream.readByte();
            spawnList[n][6] = stream.readByte();
            spawnList[n][7] = stream.readByte();
            spawnList[n][8] = stream.readByte();
            spawnList[n][9] = stream.readShort();
            spawnList[n][10] = stream.readShort();
            spawnList[n][11] = stream.readByte();
            spawnList[n][12] = stream.readShort();
            spawnList[n][13] = stream.readShort();
            spawnList[n][14] = stream.readShort();
            spawnList[n][15] = stream.readByte();
            spawnList[n][16] = stream.readByte();
        }

        nextSpawn = 0;
    }

    /**
     * Spawns list entries whose position, moved by the given offset, lies inside
     * StageLoader.limits. Each takes the highest free slot among pool indices 15 down to 0, so the
     * pool must hold at least sixteen ships. Without a free slot the entry stays unmarked and is
     * tried again on the next call.
     */
    public static void spawnFromList(Ship pool[], int offsetX, int offsetY)
    {
        for(int n = nextSpawn; n < spawnList.length; n++)
        {
            int entry[] = spawnList[n];
            // Slot 0 marks an entry already spawned, so scanning an entry again never spawns it
            // twice.
            if(entry[0] == 0 && MathUtil.containsPoint(StageLoader.limits, entry[9] + offsetX, entry[10] + offsetY))
            {
                // A status of 0 marks a free pool ship.
                for(int slot = 15; slot >= 0; slot--)
                {
                    if(pool[slot].status == 0)
                    {
                        entry[0] = 1;
                        pool[slot].setup(0, n, entry, -1);
                        nextSpawn++;
                        break;
                    }
                }

            }
        }

    }

    /**
     * Spawns the ready entries of one room. Each unspawned, unlinked entry decrements its delay in
     * slot 18 once per call and spawns once the delay reaches zero or below; for example a delay
     * of 3 becomes 2, then 1, then 0 on the third call, which spawns it. Linked entries wait until
     * update sets slot 19 to -1.
     */
    public static void spawnFromRoom(Ship pool[], int offsetX, int offsetY, int section, int room)
    {
        int entries[][] = roomSpawns[section][room];
        // The count is checked before the array, because rooms without entries keep a null array.
        if(roomSpawnCounts[section][room] <= 0)
            return;
        if(entries.length <= 0)
            return;
        for(int n = 0; n < entries.length; n++)
        {
            int entry[] = entries[n];
            if(entry[0] == 0)
            {
                if(entry[18] > 0 && entry[19] == -1)
                    entry[18]--;
                if(entry[18] <= 0 && entry[19] == -1)
                {
                    for(int slot = 15; slot >= 0; slot--)
                    {
                        if(pool[slot].status == 0)
                        {
                            entry[0] = 1;
                            // The stored position is changed in place before setup reads it; the
                            // entry is marked spawned first, so the shift is never applied twice.
                            entry[9] -= offsetX;
                            entry[10] -= offsetY;
                            // Source 1 makes setup keep the room-only fields, and the room index
                            // lets update match this ship with the current spawn step.
                            pool[slot].setup(1, n, entry, room);
                            break;
                        }
                    }

                }
            }
        }

    }

    /**
     * A fresh ship is an empty pool slot; setup or initBoss fills it before use.
     */
    public Ship()
    {
        kind = -1;
        triggerRoom = -1;
        dropItem = -1;
        timer = 0;
        behavior = 0;
        stateAnims = null;
        variant = 0;
        parts = null;
        shotType = -1;
        entryMode = -1;
        range = 0;
        retreatTimer = -1;
        releaseLink = -1;
        phase = -1;
        specialHit = 0;
        mode = 0;
        pose = 0;
        poseAnims = new int[2];
        reward = 0;
    }

    /**
     * Turns a spawn entry into a live ship. The box pair comes from the first frame of the
     * animation in entry slot 5. Kind branches set flags, parts, gravity and velocity, followed by
     * difficulty scaling, facing, the entry mode 4 override and rewards. Source 1 marks a room
     * spawn, which keeps the trigger and release fields. Kind 6 entries are rewritten in place
     * into a kind 3 ship with behavior 3.
     */
    private void setup(int source, int index, int entry[], int room)
    {
        // Kinds above 2 pass 4 as the first setup argument instead of 8.
        int layer = 8;
        // Boxes come from the first frame of the animation in entry slot 5, read before any entry
        // rewrite.
        int firstFrame = animations[entry[1]][entry[5]][0][0];
        int frameBox[] = frameBoxes[entry[1]][firstFrame];
        if(entry[1] > 2)
            layer = 4;
        // This rewrite comes after the layer and boxes were chosen from kind 6 data, so those keep
        // kind 6 values while the type and everything after use kind 3.
        if(entry[1] == 6)
        {
            entry[1] = 3;
            entry[2] = 3;
            entry[6] = 0;
            entry[7] = -1;
            entry[8] = 0;
            entry[12] = 0;
            entry[13] = 40;
            entry[3] = 0;
        }
        // The image type is 23 plus the kind, the same bank number render uses when drawing
        // regular kinds.
        super.setup(layer, 23 + entry[1], 609, entry[9], entry[10], 2048, frameBox[0] == -1 ? defaultBox : boxes[0][frameBox[0]],
                frameBox[1] == -1 ? defaultBox : boxes[1][frameBox[1]], activeAreas[StageLoader.world - 1][StageLoader.stage - 1]);
        spawnIndex = index;
        spawnRoom = room;
        kind = entry[1];
        behavior = entry[2];
        variant = entry[6];
        shotType = entry[7];
        entryMode = entry[8];
        hp = entry[11];
        range = entry[12];
        fireDelay = entry[13];
        timer = fireDelay;
        retreatTimer = entry[14];
        dropItem = entry[15];
        // Trigger and release fields exist only in room entries, so list spawns get -1.
        triggerRoom = source == 1 ? entry[17] : -1;
        releaseLink = source == 1 ? entry[20] : -1;
        // Status 2 means not yet on screen. update promotes it to 1, and widens the collision
        // mask, once the box overlaps the visible area.
        status = 2;
        collisionMask = 2;
        state = 2;
        phase = 0;
        specialHit = 0;
        mode = 0;
        pose = 2;
        flash = 0;
        counter = 0;
        target = GameScreen.player;
        dying = false;
        flashTimer = -1;
        // Kinds 0 and 1 build larger tables below, so this five-slot table serves the other kinds,
        // whose branches fill slot 4.
        if(kind != 0 && kind != 1)
        {
            stateAnims = new int[5];
            stateAnims[0] = entry[3];
            stateAnims[1] = entry[4];
            stateAnims[2] = entry[5];
            stateAnims[3] = entry[5];
        }
        // Screen position in whole units: fixed position plus scroll offset, shifted right by 10.
        int screenX = fixedX + StageLoader.offsetX >> 10;
        int screenY = fixedY + StageLoader.offsetY >> 10;
        if(kind == 0)
        {
            // A ship placed below screen height 8 but outside the screen width spawns without
            // gravity, so it does not fall before walking in. The entry code restores gravity once
            // the ship is live.
            if(screenY > 8 && (screenX < 0 || screenX > GameScreen.SCREEN_WIDTH))
                gravity = 0;
            else
                gravity = 2048;
            // 0x800 lets sprites flagged 0x8000 hit this ship, and 0x40000 limits hits from
            // sources flagged 0x10000 to one damage.
            flags |= 0x40800;
            // Transitions: pose 0 plays animation 4 when leaving the crouched set and pose 1 plays
            // animation 3 when entering it.
            poseAnims[0] = 4;
            poseAnims[1] = 3;
            stateAnims = new int[8];
            stateAnims[0] = entry[3];
            stateAnims[1] = entry[4];
            stateAnims[2] = entry[5];
            stateAnims[3] = entry[5];
            // Slot 4 is the default death animation, drawn at random here and possibly replaced by
            // onCollide.
            stateAnims[4] = MathUtil.random(0, 1);
            // Slot 5 is the jump animation that changeState turns into state 5; slots 6 and 7 hold
            // the animations of the flee and hold states.
            stateAnims[5] = 8;
            stateAnims[6] = 2;
            stateAnims[7] = 9;
            // A rider with 10 hp is attached and can be knocked off by hits from the front.
            if(variant != 0)
            {
                parts = new Sprite[1];
                parts[0] = new Sprite();
                parts[0].hp = 10;
                parts[0].hitbox = riderBox;
                parts[0].alternateHitbox = riderBox;
                parts[0].fixedX = fixedX;
                parts[0].fixedY = fixedY;
                parts[0].status = 1;
                parts[0].collisionMask = 20480;
                parts[0].state = 0;
                stateAnims[5] = 18;
            }
            // changeState runs with the current state 2, so the entry's idle animation sets the
            // pose and box pair.
            changeState(state);
        }
        if(kind == 1)
        {
            flags |= 0x40800;
            poseAnims[0] = 5;
            poseAnims[1] = 4;
            stateAnims = new int[6];
            stateAnims[0] = entry[3];
            stateAnims[1] = entry[4];
            stateAnims[2] = entry[5];
            stateAnims[3] = entry[5];
            stateAnims[4] = MathUtil.random(0, 1);
            stateAnims[5] = 6;
            if(variant != 0)
            {
                // In boss worlds and in world 2 stage 1 this variant does not collide.
                if(StageLoader.isBossWorld || StageLoader.world == 2 && StageLoader.stage == 1)
                {
                    flags = 264193;
                    collisionMask = 0;
                }
                // The descent uses death animation 3, gravity of a quarter unit and a fall capped
                // at 2 units per update; frame 2 and timer 8 start the descent.
                stateAnims[4] = 3;
                gravity = 256;
                maxVelocityY = 2048;
                frame = 2;
                timer = 8;
                // Part 0 stays hidden until death, and part 1 is kept ready with status 0 for
                // landing or death.
                parts = new Sprite[2];
                parts[0] = new Sprite();
                parts[1] = new Sprite();
                parts[0].status = -1;
                parts[1].status = 0;
                parts[0].flags = 0;
            } else
            {
                if(screenY > 8 && (screenX < 0 || screenX > GameScreen.SCREEN_WIDTH))
                    gravity = 0;
                else
                    gravity = 2048;
                flags |= 0x40800;
                parts = new Sprite[1];
                parts[0] = new Sprite();
                parts[0].flags = 0;
                parts[0].status = -1;
            }
            changeState(2);
        }
        if(kind == 3)
        {
            // Kind 3's death animation is its idle animation.
            flags |= 0x101000;
            stateAnims[4] = stateAnims[2];
            // Only entry mode 4 survives; every other mode is cleared, so the ship starts in
            // normal play.
            if(entryMode != 4)
                entryMode = -1;
            variant = 1;
            parts = new Sprite[1];
            parts[0] = new Sprite();
            // The turret part starts at the body position and is turned through its own frame by
            // update.
            parts[0].setup(-1, -1, 1, fixedX, fixedY, 0, null, null, null);
        }
        if(kind == 4)
        {
            // Behavior 1 slides in from the side, and behaviors 0 and 2 drop in from above. Both
            // start with collisionMask 0, so they cannot collide until the on-screen check widens
            // the mask.
            if(behavior != 0 && behavior != 2)
            {
                if(behavior == 1)
                {
                    flash = 1;
                    timer = 45;
                    flags = 4641;
                    gravity = 0;
                    stateAnims[4] = stateAnims[0];
                    collisionMask = 0;
                }
            } else
            {
                entryMode = -1;
                // Vertical speed that reaches screen height 84 (86016 >> 10) in 14 updates; from
                // screen y -30 it is (86016 + 30720) / 14 = 8338, about 8 units per update.
                vy = (86016 - StageLoader.offsetY - fixedY) / 14;
                timer = 45;
                flags = 4641;
                gravity = 0;
                stateAnims[4] = stateAnims[0];
                collisionMask = 0;
            }
        }
        if(kind == 5)
        {
            flags = 4641;
            gravity = 0;
            stateAnims[4] = stateAnims[0];
            alternateHitbox = boxes[1][frameBoxes[kind][3][1]];
            // Behavior 0 flies to a random screen point with x 10..230 and y 20..140, over 8 to 16
            // updates. From screen x 40 to 200 over 10 updates, vx is 163840 / 10 = 16384, which
            // the cap lowers to 10240.
            if(behavior == 0)
            {
                range = MathUtil.random(8, 16);
                int destX = MathUtil.random(10, 230) << 10;
                int destY = MathUtil.random(20, 140) << 10;
                vx = (destX - (fixedX + StageLoader.offsetX)) / range;
                vy = (destY - (fixedY + StageLoader.offsetY)) / range;
                if(MathUtil.abs(vx) > 10240)
                    vx = vx > 0 ? 10240 : -10240;
            }
            // Behavior 1 starts moving 4 units per update, its direction and facing chosen by the
            // half of the screen it spawns in.
            if(behavior == 1)
            {
                if(fixedX + StageLoader.offsetX >> 10 > GameScreen.HALF_WIDTH)
                {
                    facing = 1;
                    vx = -4096;
                } else
                {
                    facing = 0;
                    vx = 4096;
                }
                timer = 15;
            }
            state = 1;
        }
        if(kind == 6)
        {
            stateAnims[4] = 2;
            flags |= 0x101000;
            if(entryMode != 4)
                entryMode = -1;
        }
        if(kind == 7)
        {
            stateAnims[4] = 1;
            flags |= 0x101000;
            if(entryMode != 4)
                entryMode = -1;
            if(behavior == 0)
            {
                state = 0;
                counter = 2;
                frame = 0;
            }
        }
        // Ships set up with sortKey 4 lose or gain a quarter of their hp, rounded down: hp 10
        // becomes 8 on difficulty 0 and 12 on difficulty 2.
        if(sortKey == 4)
        {
            if(GameScreen.difficulty == 0)
                hp -= hp >> 2;
            if(GameScreen.difficulty == 2)
                hp += hp >> 2;
        }
        // Ships in the left half of the screen get facing 1, except kind 5, which chose its facing
        // above; the kind 3 turret copies this with frame 8.
        if(kind != 5 && fixedX + StageLoader.offsetX >> 10 < GameScreen.HALF_WIDTH)
        {
            facing = 1;
            if(kind == 3)
            {
                parts[0].facing = 1;
                parts[0].frame = 8;
            }
        }
        // Entry mode 4 parks the ship at y 285696 (279 units) without gravity until the kind 11
        // boss releases it, and uses activeAreas[4][0] as its area.
        if(entryMode == 4)
        {
            facing = 0;
            gravity = 0;
            fixedY = 285696;
            activeArea = activeAreas[4][0];
        }
        reward = 0;
        // some carriers in fixed areas drop a reward when destroyed
        boolean firstArea = StageLoader.world == 1 && StageLoader.stage == 2;
        boolean secondArea = StageLoader.world == 2 && StageLoader.stage == 2;
        boolean thirdArea = StageLoader.world == 3 && StageLoader.stage == 1;
        // Each kind 6 or 7 spawned in these areas raises the count. The first carrier in the first
        // area, the first and third in the second, and the fourth in the third get reward 1. Other
        // kinds spawned while the count matches also get it set, but only kinds 6 and 7 read it
        // when they die.
        if(firstArea || secondArea || thirdArea)
        {
            if(kind == 6 || kind == 7)
                carrierSpawns++;
            if(firstArea)
            {
                if(carrierSpawns == 1)
                {
                    reward = 1;
                    return;
                }
            } else if(secondArea)
            {
                if(carrierSpawns == 1 || carrierSpawns == 3)
                {
                    reward = 1;
                    return;
                }
            } else if(thirdArea && carrierSpawns == 4)
            {
                reward = 1;
            }
        }
    }

    /**
     * Switches state, resets frame, tick and age, and sets pose 2. For kinds 0 and 1 it then picks
     * pose, mode, box pair and speed from the old and new animations. Jump animations, 8 or 18 for
     * kind 0 and 6 for kind 1, become state 5 with 6 units of horizontal speed toward the facing
     * and 12 against gravity. Moving between the standing and crouched sets plays a transition
     * pose.
     */
    private void changeState(int newState)
    {
        // Read before the state changes, so stateAnims must already cover the old state.
        int previousAnim = stateAnims[state];
        state = newState;
        tick = 0;
        frame = 0;
        age = 0;
        pose = 2;
        if(kind == 0)
        {
            // Kind 0's crouched animations are 1, 6, 7 and 11.
            if(stateAnims[state] != 8 && stateAnims[state] != 18)
            {
                if(previousAnim != 1 && previousAnim != 6 && previousAnim != 7 && previousAnim != 11)
                {
                    if(stateAnims[state] != 1 && stateAnims[state] != 6 && stateAnims[state] != 7 && stateAnims[state] != 11)
                    {
                        // From standing to standing, a walk in state 1 moves 4 units per update
                        // toward the facing.
                        if(state == 1)
                        {
                            vx = -4096;
                            if(facing == 1)
                                vx = 4096;
                        }
                        return;
                    }
                    // Entering the crouched set plays the pose 1 transition and switches to a
                    // crouched box pair.
                    pose = 1;
                    if(previousAnim == 6)
                    {
                        mode = 1;
                        hitbox = boxes[0][0];
                        alternateHitbox = boxes[1][1];
                        return;
                    }
                    mode = 2;
                    hitbox = boxes[0][1];
                    alternateHitbox = boxes[1][2];
                    return;
                }
                if(stateAnims[state] != 1 && stateAnims[state] != 6 && stateAnims[state] != 7 && stateAnims[state] != 11)
                {
                    // Leaving the crouched set plays the pose 0 transition and restores the
                    // standing boxes.
                    pose = 0;
                    mode = 0;
                    hitbox = boxes[0][0];
                    alternateHitbox = boxes[1][0];
                    return;
                }
                if(previousAnim == 6)
                {
                    mode = 1;
                    hitbox = boxes[0][0];
                    alternateHitbox = boxes[1][1];
                    return;
                }
                mode = 2;
                hitbox = boxes[0][1];
                alternateHitbox = boxes[1][2];
                // A crouched walk moves at half speed, 2 units per update.
                if(state == 1)
                {
                    vx = -2048;
                    if(facing == 1)
                        vx = 2048;
                }
                return;
            }
            // Jump animations force state 5 whatever state was requested.
            pose = 2;
            state = 5;
            vx = -6144;
            vy = -12288;
            hitbox = boxes[0][0];
            alternateHitbox = boxes[1][0];
            if(facing == 1)
                vx = 6144;
            return;
        }
        if(kind == 1)
        {
            if(stateAnims[state] == 6)
            {
                pose = 2;
                state = 5;
                vx = -6144;
                vy = -12288;
                hitbox = boxes[0][0];
                alternateHitbox = boxes[1][0];
                if(facing == 1)
                    vx = 6144;
                return;
            }
            // Kind 1's crouched animations are 3 and 10.
            if(previousAnim != 3 && previousAnim != 10)
            {
                if(stateAnims[state] == 3)
                {
                    pose = 1;
                    frame = 1;
                    mode = 1;
                    hitbox = boxes[0][0];
                    alternateHitbox = boxes[1][1];
                    return;
                }
                if(stateAnims[state] == 10)
                {
                    pose = 1;
                    frame = 1;
                    mode = 1;
                    hitbox = boxes[0][1];
                    alternateHitbox = boxes[1][2];
                    return;
                }
                // Animation 8 turns toward the target at once through aimAt.
                if(stateAnims[state] == 8)
                    aimAt(target.fixedX - fixedX >> 10, target.fixedY - fixedY >> 10);
                if(state == 1)
                {
                    vx = -4096;
                    if(facing == 1)
                        vx = 4096;
                }
                return;
            }
            if(stateAnims[state] != 3 && stateAnims[state] != 10)
            {
                pose = 0;
                mode = 0;
                frame = 0;
                hitbox = boxes[0][0];
                alternateHitbox = boxes[1][0];
                return;
            }
            if(stateAnims[state] == 3)
            {
                mode = 1;
                hitbox = boxes[0][0];
                alternateHitbox = boxes[1][1];
                return;
            }
            if(stateAnims[state] == 10)
            {
                mode = 1;
                hitbox = boxes[0][1];
                alternateHitbox = boxes[1][2];
            }
            return;
        }
    }

    /**
     * Maps the direction to a point onto one of eight aim frames, sets facing and returns the
     * angle for the bullet. Sectors are 128 units wide: (64,192] gives frame 5, then frames 4, 3,
     * 2, 1 and 0 follow up to 832, (832,960] gives 7, and everything else gives 6. An angle of 500
     * falls in (448,576], giving frame 2 with facing 0. Behavior 4 clamps the angle to 256..768,
     * so only frames 0 to 4 occur.
     */
    private int aimAt(int dx, int dy)
    {
        tick = 0;
        int angle = MathUtil.atan2(dx, dy);
        if(behavior == 4)
        {
            if(angle < 256)
                angle = 256;
            else if(angle > 768)
                angle = 768;
        }
        if(angle <= 960 && angle > 64)
        {
            if(angle <= 192)
            {
                frame = 5;
                facing = 1;
            } else if(angle <= 320)
            {
                frame = 4;
                facing = 0;
            } else if(angle <= 448)
            {
                frame = 3;
                facing = 0;
            } else if(angle <= 576)
            {
                frame = 2;
                facing = 0;
            } else if(angle <= 704)
            {
                frame = 1;
                facing = 0;
            } else if(angle <= 832)
            {
                frame = 0;
                facing = 0;
            } else if(angle <= 960)
            {
                frame = 7;
                facing = 1;
            }
        } else
        {
            frame = 6;
            facing = 1;
        }
        return angle;
    }

    /**
     * Used by behaviors 0 and 5. It promotes state 2 to 3; in state 3 the ship stops and faces the
     * target, then fires when within range with the timer out and status 1, or walks toward the
     * target. It returns false only when the ship is in neither state, so update's other branches
     * run, and it does nothing further while GameScreen.soldier has no hp.
     */
    private boolean updateSeek()
    {
        if(state == 2)
            state = 3;
        if(state == 3)
        {
            vx = 0;
            if(fixedX < target.fixedX)
                facing = 1;
            else
                facing = 0;
            if(GameScreen.soldier.hp <= 0)
                return true;
            if(MathUtil.abs(fixedX - target.fixedX >> 10) <= range)
            {
                if(timer == 0 && status == 1)
                    changeState(0);
                return true;
            }
            changeState(1);
            return true;
        }
        return false;
    }

    /**
     * Used by behaviors 1 and 6. Within 24 units the ship jumps in state 5 away from the target,
     * and within range it fires as in updateSeek. Beyond range it returns false with the ship
     * standing still, leaving the next step to update's fallbacks.
     */
    private boolean updateCharge()
    {
        if(state == 2)
            state = 3;
        if(state == 3)
        {
            facing = 0;
            if(fixedX < target.fixedX)
                facing = 1;
            int distance = MathUtil.abs(fixedX - target.fixedX >> 10);
            vx = 0;
            if(GameScreen.soldier.hp <= 0)
                return true;
            if(distance <= 24)
            {
                changeState(5);
                vx = 4096;
                vy = -9216;
                if(facing == 1)
                    vx = -4096;
                return true;
            }
            if(distance <= range)
            {
                if(timer == 0 && status == 1)
                    changeState(0);
                return true;
            }
        }
        return false;
    }

    /**
     * Used by behavior 2. The ship never moves; it only turns to the target and fires whenever the
     * timer is out and it is live on screen.
     */
    private boolean updateWait()
    {
        if(state == 2)
            state = 3;
        if(state == 3)
        {
            facing = 0;
            if(fixedX < target.fixedX)
                facing = 1;
            if(GameScreen.soldier.hp <= 0)
                return true;
            if(timer == 0 && status == 1)
                changeState(0);
            return true;
        }
        return false;
    }

    /**
     * Marks the ship removed and drops its parts, requesting a collection afterwards. Parts with
     * sortKey Integer.MAX_VALUE are simply released; every other part is unlinked first.
     */
    public final void remove()
    {
        status = -1;
        if(parts != null)
        {
            for(int n = parts.length - 1; n >= 0; n--)
            {
                if(parts[n] != null)
                {
                    if(parts[n].sortKey == Integer.MAX_VALUE)
                    {
                        parts[n] = null;
                    } else
                    {
                        parts[n].unlink();
                        parts[n] = null;
                    }
                }
            }

            parts = null;
            System.gc();
            return;
        }
    }

    /**
     * Runs one update. Bosses move, animate their parts, run their kind's attack logic in the
     * bossLogic block, place their linked parts and test collisions against the object list.
     * Regular ships track entering and leaving the screen, step their animation, move through
     * super.update and then run their kind's behaviour block. Removal, item drops, trigger
     * counting and the release of linked room entries follow; any exception ends the update
     * quietly.
     */
    public final void update()
    {
        try
        {
            if(status == -1)
                return;
            target = GameScreen.player;
            // While the flash timer runs, the flash bit toggles every update; at zero it stops
            // with flash cleared.
            if(flashTimer != -1)
            {
                flashTimer--;
                if(flashTimer == 0)
                {
                    flashTimer = -1;
                    flash = 0;
                } else
                {
                    flash ^= 1;
                }
            }
            // timer counts down to 0 and stays there; most firing code waits for it.
            if(timer > 0)
                timer--;
            if(kind >= 8)
            {
                tick++;
                fixedX += vx;
                fixedY += vy;
                // Boss parts keep their own animation. With loop 0 the frame stays put; otherwise
                // the frame advances when age reaches a multiple of the step delay, so a delay of
                // 4 advances it when age reaches 4. At the end, loop 1 wraps and other values hold
                // the last step.
                for(int n = 0; n < parts.length; n++)
                {
                    parts[n].age++;
                    parts[n].tick++;
                    int anim[][] = animations[kind][parts[n].animation];
                    int loop = animLoops[kind][parts[n].animation];
                    if(loop != 0)
                    {
                        int delay = anim[parts[n].frame][3];
                        if(parts[n].age > 0 && parts[n].age % delay == 0)
                        {
                            parts[n].frame++;
                            parts[n].age = 0;
                            if(parts[n].frame >= anim.length)
                            {
                                if(loop == 1)
                                    parts[n].frame = 0;
                                else
                                    parts[n].frame = anim.length - 1;
                            }
                        }
                    }
                    // Parts copy the boss's hit flash, except the death pieces listed in
                    // poseAnims.
                    parts[n].flash = flash;
                    if(poseAnims != null)
                    {
                        for(int m = 0; m < poseAnims.length; m++)
                            if(n == poseAnims[m])
                                parts[n].flash = 0;

                    }
                }

// The labelled block lets an attack step end early with break while still running the part
// placement and collision code after it.
bossLogic:
                {
                    if(kind == 8)
                    {
                        if(entryMode != -1)
                        {
                            // The entrance ends once screen x falls below 215 units (220160 >>
                            // 10). Parts 0 and 1 restart their ticks, and the first volley waits
                            // 30 updates.
                            if(fixedX + StageLoader.offsetX < 220160)
                            {
                                entryMode = -1;
                                tick = 0;
                                timer = 30;
                                parts[0].tick = 0;
                                parts[1].tick = 0;
                            }
                        } else if(state == 4)
                        {
                            // Death: a burst on the first update, then one every 15 updates while
                            // GameScreen.statePhase is below 5.
                            if(tick == 1)
                            {
                                GameScreen.spawnBurst(8, fixedX + StageLoader.offsetX >> 10, fixedY + StageLoader.offsetY >> 10);
                                GameScreen.stateTimer = 0;
                            }
                            if(GameScreen.statePhase < 5 && tick % 15 == 0)
                                GameScreen.spawnBurst(8, fixedX + StageLoader.offsetX >> 10, fixedY + StageLoader.offsetY >> 10);
                        } else
                        {
                            // Spawned every update during the fight, with the boss as owner.
                            GameScreen.spawnBullet(this, 8192, 33, fixedX >> 10, fixedY >> 10, 0, 0, 0, 0);
                            if(mode == 0)
                            {
                                // Mode 0 keeps screen x between 199 and 215 units, clamping by
                                // part 0's animation: 0 moves right and stops at 215, 1 moves left
                                // and stops at 199. activeSpawn trails the boss by 48 units.
                                if(parts[0].animation == 0)
                                {
                                    if(fixedX + StageLoader.offsetX >= 220160)
                                        fixedX = 220160 - StageLoader.offsetX;
                                } else if(parts[0].animation == 1 && fixedX + StageLoader.offsetX < 203776)
                                {
                                    fixedX = 203776 - StageLoader.offsetX;
                                }
                                StageLoader.activeSpawn = fixedX + StageLoader.offsetX - 49152;
                                // parts[0].counter acts as a once-only flag, so prisoners appear
                                // once when hp first drops below half.
                                if(parts[0].counter == 1 && hp < bossHp[StageLoader.world - 1][GameScreen.difficulty] >> 1)
                                {
                                    GameScreen.triggerPrisoners(1, -1, 0, 0);
                                    parts[0].counter = 0;
                                }
                                // Below three tenths of full hp the boss switches to mode 1: with
                                // 300 hp the threshold is 300 / 10 * 3 = 90. The scroll speed
                                // changes, and it moves left at 1.5 units per update.
                                if(hp < bossHp[StageLoader.world - 1][GameScreen.difficulty] / 10 * 3)
                                {
                                    mode = 1;
                                    StageLoader.setScroll(-1536);
                                    parts[0].animation = 2;
                                    vx = -1536;
                                    GameScreen.spawnBurst(8, fixedX + StageLoader.offsetX >> 10, (fixedY + StageLoader.offsetY >> 10) - 64);
                                }
                            }
                            if(mode == 1)
                            {
                                // Mode 1 keeps screen x between 184 and 199 units.
                                if(parts[0].animation == 1)
                                {
                                    if(fixedX + StageLoader.offsetX > 203776)
                                        fixedX = 203776 - StageLoader.offsetX;
                                } else if(fixedX + StageLoader.offsetX < 188416)
                                {
                                    fixedX = 188416 - StageLoader.offsetX;
                                }
                                StageLoader.activeSpawn = fixedX + StageLoader.offsetX - 49152;
                            }
                            if(parts[0].timer > 0)
                                parts[0].timer--;
                            // When part 0's timer runs out its animation switches, between 0 and 1
                            // in mode 0 or between 1 and 2 in mode 1. Each animation has its own
                            // speed, and a new period of 60 to 90 updates starts.
                            if(parts[0].timer == 0)
                            {
                                if(mode == 0)
                                    parts[0].animation = parts[0].animation == 0 ? 1 : 0;
                                if(mode == 1)
                                    parts[0].animation = parts[0].animation == 1 ? 2 : 1;
                                if(parts[0].animation == 0)
                                    vx = 1024;
                                if(parts[0].animation == 1)
                                    vx = mode == 0 ? -1024 : 1024;
                                if(parts[0].animation == 2)
                                    vx = -1536;
                                parts[0].timer = MathUtil.random(60, 90);
                            }
                            // The angle from a pivot offset by +19 in x and -117 in y to the
                            // player picks the cannon pose: up to 406 gives pose 5, up to 430
                            // gives pose 4, else pose 3. animTimer is reused to hold it.
                            animTimer = MathUtil.atan2(GameScreen.player.fixedX - (fixedX + 19456), GameScreen.player.fixedY - (fixedY - 119808));
                            if(animTimer <= cannonAngles[2])
                                parts[1].animation = 5;
                            else if(animTimer <= cannonAngles[1])
                                parts[1].animation = 4;
                            else
                                parts[1].animation = 3;
                            // Firing cycle: counts 1 to 4 each fire a type 35 shot from one of two
                            // heights, 15 to 25 updates apart with a 45-update pause after the
                            // third. Count 5 fires the cannon from its current pose with a muzzle
                            // effect and then rests 40 updates.
                            if(timer == 0)
                            {
                                counter++;
                                if(counter <= 4)
                                {
                                    if(MathUtil.random(0, 1) == 0)
                                        GameScreen.spawnBullet(this, 8192, 35, (fixedX >> 10) - 58, (fixedY >> 10) - 37, 502, 0, 0, 0);
                                    else
                                        GameScreen.spawnBullet(this, 8192, 35, (fixedX >> 10) - 58, (fixedY >> 10) - 53, 512, 0, 0, 0);
                                    if(counter != 3)
                                        timer = MathUtil.random(15, 25);
                                    else
                                        timer = 45;
                                } else if(counter == 5)
                                {
                                    // Pose 3, 4 or 5 maps to cannon 0, 1 or 2. Pose 4 fires from
                                    // (-12,-101) and places the effect at (-40,-91).
                                    int cannon = parts[1].animation - 3;
                                    GameScreen.spawnEffect(0, (fixedX >> 10) + cannonOffsets[cannon][0] + flashOffsets[cannon][0],
                                            (fixedY >> 10) + cannonOffsets[cannon][1] + flashOffsets[cannon][1]);
                                    GameScreen.spawnBullet(this, 8192, 34, (fixedX >> 10) + cannonOffsets[cannon][0], (fixedY >> 10) + cannonOffsets[cannon][1], cannonAngles[cannon], 0,
                                            cannon, 0);
                                    timer = 40;
                                    counter = 0;
                                }
                            }
                        }
                    } else if(kind == 9)
                    {
                        // Entrance: while above height 102 the horizontal speed flips sign every
                        // update. Past that height the boss is placed, stopped, and the beam timer
                        // starts at 90.
                        if(entryMode != -1)
                        {
                            if(fixedY >> 10 < 102)
                            {
                                vx = -vx;
                            } else
                            {
                                fixedX = 121856 + StageLoader.offsetX;
                                vx = 0;
                                vy = 0;
                                entryMode = -1;
                                parts[2].timer = 90;
                                tick = 0;
                            }
                        } else if(state != 4)
                        {
                            if(mode == 0)
                            {
                                // Mode rises at one half and at one tenth of full hp, each step
                                // with a burst and prisoners. A higher mode moves the arms faster
                                // and shortens the gun delays.
                                if(hp < bossHp[StageLoader.world - 1][GameScreen.difficulty] / 2)
                                {
                                    GameScreen.spawnBurst(8, fixedX + StageLoader.offsetX >> 10, (fixedY + StageLoader.offsetY >> 10) - 30);
                                    mode = 1;
                                    GameScreen.triggerPrisoners(1, -1, 0, 0);
                                }
                            } else if(mode == 1 && hp < bossHp[StageLoader.world - 1][GameScreen.difficulty] / 10)
                            {
                                GameScreen.spawnBurst(8, fixedX + StageLoader.offsetX >> 10, (fixedY + StageLoader.offsetY >> 10) - 30);
                                mode = 2;
                                GameScreen.triggerPrisoners(1, -1, 0, 0);
                            }
                            // Each arm moves only while its gun, part 3 or 4, aims in state 2. It
                            // steps its frame toward a random target 0 to 4, once every 3 - mode
                            // ticks, so every tick in mode 2, and waits 5 updates after reaching
                            // the target before choosing the next.
                            for(int arm = 0; arm < 2; arm++)
                            {
                                if(parts[arm + 3].state == 2)
                                {
                                    if(parts[arm].timer > 0)
                                        parts[arm].timer--;
                                    if(parts[arm].timer == 0)
                                    {
                                        if(parts[arm].frame == parts[arm].subState)
                                        {
                                            parts[arm].subState = MathUtil.random(0, 4);
                                            parts[arm].timer = 5;
                                        } else if(parts[arm].frame < parts[arm].subState)
                                        {
                                            if(parts[arm].tick % (3 - mode) == 0)
                                                parts[arm].frame++;
                                        } else if(parts[arm].frame > parts[arm].subState && parts[arm].tick % (3 - mode) == 0)
                                        {
                                            parts[arm].frame--;
                                        }
                                    }
                                }
                            }

                            // Beam cycle of part 2 over 90 updates: state 2 at 45, the charging
                            // state 3 at 15 (drawn by render as a growing line), and a type 36
                            // shot at 0.
                            parts[2].timer--;
                            if(parts[2].timer == 45)
                                parts[2].state = 2;
                            if(parts[2].timer == 15)
                                parts[2].state = 3;
                            if(parts[2].timer <= 0)
                            {
                                parts[2].state = 0;
                                parts[2].timer = 90;
                                GameScreen.spawnBullet(this, 8192, 36, fixedX >> 10, fixedY >> 10, 0, 0, 0, 0);
                            }
                            // Per mode: the first value is the pause between aiming and the burst,
                            // the second the aiming time after a burst.
                            int gunDelays[][] = {
                                {
                                    15, 45
                                }, {
                                    10, 30
                                }, {
                                    6, 20
                                }
                            };
                            // Horizontal distance limits per gun that choose its aim frame. For
                            // gun part 3, a player 20 units to the left gives frame 3 and one
                            // directly level gives frame 2.
                            int aimThresholds[][] = {
                                {
                                    -9, 9, 36
                                }, {
                                    -37, -10, 12
                                }
                            };
                            // Hand position per arm frame, where each gun is held.
                            int handOffsets[][][] = {
                                {
                                    {
                                        -22, -9
                                    }, {
                                        -24, -5
                                    }, {
                                        -22, 4
                                    }, {
                                        -19, 9
                                    }, {
                                        -10, 12
                                    }
                                }, {
                                    {
                                        22, -11
                                    }, {
                                        23, -2
                                    }, {
                                        21, 6
                                    }, {
                                        18, 9
                                    }, {
                                        10, 12
                                    }
                                }
                            };
                            // Muzzle position per gun and aim frame, relative to the gun.
                            int muzzleOffsets[][][] = {
                                {
                                    {
                                        22, 34
                                    }, {
                                        12, 38
                                    }, {
                                        0, 39
                                    }, {
                                        -11, 37
                                    }
                                }, {
                                    {
                                        12, 36
                                    }, {
                                        0, 39
                                    }, {
                                        -11, 38
                                    }, {
                                        -19, 34
                                    }
                                }
                            };
                            // Shot angle per gun and aim frame.
                            int gunAngles[][] = {
                                {
                                    162, 206, 256, 303
                                }, {
                                    204, 256, 302, 339
                                }
                            };
                            // Gun cycle: in state 2 the gun follows its arm and steps its aim
                            // frame toward the player, then pauses in state 3, then fires four
                            // shots two updates apart in state 0 and returns to aiming. In mode 0
                            // a gun aims for 45 updates and pauses 15; in mode 2 it aims 20 and
                            // pauses 6.
                            for(int gun = 3; gun < 5; gun++)
                            {
                                parts[gun].timer--;
                                if(parts[gun].state == 2)
                                {
                                    if(parts[gun].timer <= 0)
                                    {
                                        parts[gun].timer = gunDelays[mode][0];
                                        parts[gun].state = 3;
                                    }
                                    // The gun's offset is its arm's offset plus the hand position
                                    // for the arm's current frame.
                                    parts[gun].fixedX = (handOffsets[gun - 3][parts[gun - 3].frame][0] << 10) + parts[gun - 3].fixedX;
                                    parts[gun].fixedY = (handOffsets[gun - 3][parts[gun - 3].frame][1] << 10) + parts[gun - 3].fixedY;
                                    int aimDx = GameScreen.player.fixedX - (fixedX + parts[gun].fixedX) >> 10;
                                    int aimFrame;
                                    if(aimDx < aimThresholds[gun - 3][0])
                                        aimFrame = 3;
                                    else if(aimDx < aimThresholds[gun - 3][1])
                                        aimFrame = 2;
                                    else if(aimDx < aimThresholds[gun - 3][2])
                                        aimFrame = 1;
                                    else
                                        aimFrame = 0;
                                    if(parts[gun].frame > aimFrame)
                                        parts[gun].frame--;
                                    else if(parts[gun].frame < aimFrame)
                                        parts[gun].frame++;
                                } else if(parts[gun].state == 3)
                                {
                                    if(parts[gun].timer <= 0)
                                    {
                                        parts[gun].timer = 2;
                                        parts[gun].counter = 4;
                                        parts[gun].state = 0;
                                    }
                                } else if(parts[gun].state == 0 && parts[gun].timer <= 0)
                                {
                                    if(parts[gun].counter > 0)
                                    {
                                        GameScreen.spawnBullet(this, 8192, 37, (fixedX + parts[gun].fixedX >> 10) + muzzleOffsets[gun - 3][parts[gun].frame][0],
                                                (fixedY + parts[gun].fixedY >> 10) + muzzleOffsets[gun - 3][parts[gun].frame][1],
                                                gunAngles[gun - 3][parts[gun].frame], 0, 0, 0);
                                        parts[gun].counter--;
                                        parts[gun].timer = 2;
                                    } else
                                    {
                                        parts[gun].timer = gunDelays[mode][1];
                                        parts[gun].state = 2;
                                    }
                                }
                            }

                        } else
                        {
                            if(tick == 1)
                            {
                                GameScreen.spawnBurst(8, fixedX + StageLoader.offsetX >> 10, (fixedY + StageLoader.offsetY >> 10) - 30);
                                GameScreen.stateTimer = 0;
                            }
                            if(GameScreen.statePhase < 5 && tick % 15 == 0)
                                GameScreen.spawnBurst(8, fixedX + StageLoader.offsetX >> 10, (fixedY + StageLoader.offsetY >> 10) - 30);
                        }
                    } else if(kind == 10)
                    {
                        // The entrance runs in stages kept in entryMode: a drop, a landing shake,
                        // a rise, a slow final lift, and a wait for part 2's animation.
                        if(entryMode != -1)
                        {
                            if(entryMode == 0)
                            {
                                parts[2].frame = 0;
                                parts[2].age = 0;
                                // The fall starts 15 updates in at 40 units per update and stops
                                // at height 208 (212992 >> 10).
                                if(tick == 15)
                                    vy = 40960;
                                if(fixedY >> 10 >= 208)
                                {
                                    fixedY = 212992;
                                    vy = 0;
                                    entryMode = 1;
                                    tick = 0;
                                }
                            } else if(entryMode == 1)
                            {
                                // landing shakes the screen
                                int shake[] = {
                                    1, -1
                                };
                                parts[2].frame = 0;
                                parts[2].age = 0;
                                shakeX = 0;
                                // shakeY alternates 1 and -1 for 12 updates, and render adds it to
                                // the boss position.
                                shakeY = shake[tick % 2];
                                if(tick >= 12)
                                {
                                    tick = 0;
                                    entryMode = 2;
                                    shakeX = 0;
                                    shakeY = 0;
                                    parts[1].tick = 0;
                                }
                            } else if(entryMode == 2)
                            {
                                int heights[] = {
                                    -51, -56, -60, -65, -69, -74
                                };
                                parts[2].frame = 0;
                                parts[2].age = 0;
                                if(parts[1].age % 3 == 0)
                                {
                                    parts[1].frame++;
                                    parts[1].age = 0;
                                }
                                // Addition binds tighter than the shift, so frame 0 gives (-51 +
                                // 8) << 10, an offset of -43 units. Both cannon parts follow part
                                // 2's height.
                                parts[2].fixedY = heights[parts[1].frame] + 8 << 10;
                                parts[0].fixedY = parts[2].fixedY;
                                parts[3].fixedY = parts[2].fixedY;
                                if(parts[1].frame >= 5)
                                {
                                    parts[1].tick = 0;
                                    parts[2].tick = 0;
                                    tick = 0;
                                    entryMode = 3;
                                }
                            } else if(entryMode == 3)
                            {
                                parts[2].frame = 0;
                                parts[2].age = 0;
                                // Final lift of one unit every fourth tick of part 2 until its
                                // tick reaches 32, eight units in all. It ends at -74, the last
                                // entry of the heights used in the fight.
                                if(parts[2].tick % 4 == 0)
                                {
                                    parts[2].fixedY -= 1024;
                                    parts[0].fixedY = parts[2].fixedY;
                                    parts[3].fixedY = parts[2].fixedY;
                                }
                                if(parts[2].tick >= 32)
                                {
                                    parts[2].tick = 0;
                                    tick = 0;
                                    entryMode = 4;
                                }
                            } else if(entryMode == 4 && parts[2].frame >= 4)
                            {
                                // Part 2's frame is no longer pinned to 0 in this stage, so
                                // waiting for frame 4 lets its animation play before the first
                                // pattern and its shot count are chosen.
                                parts[2].tick = 0;
                                tick = 0;
                                phase = MathUtil.random(0, 2);
                                parts[2].counter = phase != 0 ? 6 : 2;
                                entryMode = -1;
                            }
                        } else if(state == 4)
                        {
                            if(tick == 1)
                            {
                                GameScreen.spawnBurst(8, fixedX + StageLoader.offsetX >> 10, (fixedY + StageLoader.offsetY >> 10) - 30);
                                GameScreen.stateTimer = 0;
                            }
                            if(GameScreen.statePhase < 5 && tick % 15 == 0)
                                GameScreen.spawnBurst(8, fixedX + StageLoader.offsetX >> 10, (fixedY + StageLoader.offsetY >> 10) - 30);
                        } else
                        {
                            // Prisoner releases at six tenths and three tenths of full hp step
                            // parts[0].counter from 2 to 1 to 0, so each happens once.
                            if(parts[0].counter == 2 && hp < bossHp[2][GameScreen.difficulty] / 10 * 6)
                            {
                                GameScreen.triggerPrisoners(1, -1, 0, 0);
                                parts[0].counter = 1;
                            }
                            if(parts[0].counter == 1 && hp < bossHp[2][GameScreen.difficulty] / 10 * 3)
                            {
                                GameScreen.triggerPrisoners(1, -1, 0, 0);
                                parts[0].counter = 0;
                            }
                            // Mode rises at one half and one sixth of full hp, shortening the
                            // pause between patterns from 60 to 45 to 30.
                            if(mode == 0)
                            {
                                if(hp < bossHp[StageLoader.world - 1][GameScreen.difficulty] / 2)
                                {
                                    mode = 1;
                                    GameScreen.spawnBurst(8, fixedX + StageLoader.offsetX >> 10, (fixedY + StageLoader.offsetY >> 10) - 30);
                                    GameScreen.triggerPrisoners(1, -1, 0, 0);
                                }
                            } else if(mode == 1 && hp < bossHp[StageLoader.world - 1][GameScreen.difficulty] / 6)
                            {
                                mode = 2;
                                GameScreen.spawnBurst(8, fixedX + StageLoader.offsetX >> 10, (fixedY + StageLoader.offsetY >> 10) - 30);
                                GameScreen.triggerPrisoners(1, -1, 0, 0);
                            }
                            // Cannon recoil: firing pushes a cannon's offset to 3 units, and it
                            // returns one unit per update.
                            if(parts[0].fixedX > 0)
                                parts[0].fixedX -= 1024;
                            if(parts[3].fixedX > 0)
                                parts[3].fixedX -= 1024;
                            int heights[] = {
                                -51, -56, -60, -65, -69, -74
                            };
                            int pauses[] = {
                                60, 45, 30
                            };
                            int warningTimes[] = {
                                36, 40, 0
                            };
                            // Cycle driven by part 2's timer. Part 1 picks a random height frame 0
                            // to 5 and steps toward it once every 3 of its age, with parts 0, 2
                            // and 3 following the heights table. On arrival part 2 enters state 3
                            // and the rest of this update is skipped.
                            if(parts[2].timer > 0)
                                parts[2].timer--;
                            if(parts[2].timer == 0)
                            {
                                if(parts[1].state == 2)
                                {
                                    parts[1].age = 0;
                                    parts[1].subState = MathUtil.random(0, 5);
                                    parts[1].state = 3;
                                }
                                if(parts[1].state == 3 && parts[1].age % 3 == 0)
                                {
                                    if(parts[1].frame == parts[1].subState)
                                    {
                                        parts[1].state = 0;
                                        parts[2].state = 3;
                                        break bossLogic;
                                    }
                                    parts[1].frame += parts[1].frame > parts[1].subState ? -1 : 1;
                                    parts[2].fixedY = heights[parts[1].frame] << 10;
                                    parts[0].fixedY = parts[2].fixedY;
                                    parts[3].fixedY = parts[2].fixedY;
                                }
                                // State 3 fires a type 41 shot unless phase is 2; state 0 starts
                                // the pattern 15 updates later.
                                if(parts[2].state == 3)
                                {
                                    parts[2].state = 0;
                                    if(phase != 2)
                                        GameScreen.spawnBullet(this, 8192, 41, (fixedX + parts[2].fixedX >> 10) - 38, (fixedY + parts[2].fixedY >> 10) - 43, warningTimes[phase], 0, 0, 0);
                                    parts[2].timer = 15;
                                } else if(parts[2].state == 0)
                                {
                                    // The counter is decremented before each shot. Phase 2 fires
                                    // three shots from part 0 and then three from part 3, with a
                                    // 15-update gap between them. Phase 0 fires two three-way
                                    // spreads 20 apart, at the aim and 30 either side. Phase 1
                                    // fires six shots toward height 208 at x 120, 96, 72, 48, 24
                                    // and 0.
                                    parts[2].counter--;
                                    if(phase == 2)
                                    {
                                        if(parts[2].counter >= 3)
                                        {
                                            GameScreen.spawnEffect(0, (fixedX + parts[0].fixedX >> 10) - 59, (fixedY + parts[0].fixedY >> 10) - 38);
                                            GameScreen.spawnBullet(this, 8192, 39, (fixedX + parts[0].fixedX >> 10) - 59, (fixedY + parts[0].fixedY >> 10) - 38, 512, 0, 0, 0);
                                            parts[0].fixedX = 3072;
                                            if(parts[2].counter != 3)
                                                parts[2].timer = 2;
                                            else
                                                parts[2].timer = 15;
                                        } else
                                        {
                                            GameScreen.spawnEffect(0, (fixedX + parts[3].fixedX >> 10) - 22, (fixedY + parts[3].fixedY >> 10) - 14);
                                            GameScreen.spawnBullet(this, 8192, 39, (fixedX + parts[3].fixedX >> 10) - 22, (fixedY + parts[3].fixedY >> 10) - 14, 512, 0, 0, 0);
                                            parts[3].fixedX = 3072;
                                            if(parts[2].counter != 0)
                                                parts[2].timer = 2;
                                        }
                                    } else if(phase == 0)
                                    {
                                        int gunX = fixedX + parts[2].fixedX;
                                        int gunY = fixedY + parts[2].fixedY;
                                        target = GameScreen.player;
                                        int aim = MathUtil.atan2((target.fixedX - gunX >> 10) + 38, (target.fixedY - gunY >> 10) + 43);
                                        GameScreen.spawnBullet(this, 8192, 38, (gunX >> 10) - 38, (gunY >> 10) - 43, aim, 0, 0, 0);
                                        GameScreen.spawnBullet(this, 8192, 38, (gunX >> 10) - 38, (gunY >> 10) - 43, MathUtil.wrapAngle(aim + 30), 0, 0, 0);
                                        GameScreen.spawnBullet(this, 8192, 38, (gunX >> 10) - 38, (gunY >> 10) - 43, MathUtil.wrapAngle(aim - 30), 0, 0, 0);
                                        parts[2].timer = 20;
                                    } else if(phase == 1)
                                    {
                                        int gunX = fixedX + parts[2].fixedX;
                                        int gunY = fixedY + parts[2].fixedY;
                                        GameScreen.spawnBullet(this, 8192, 38, (gunX >> 10) - 38, (gunY >> 10) - 43,
                                                MathUtil.atan2(24 * parts[2].counter - ((gunX >> 10) - 38), 208 - ((gunY >> 10) - 43)), 0, 0, 0);
                                        parts[2].timer = 2;
                                    }
                                    // After the last shot a new pattern is drawn and the height
                                    // selector restarts after a pause set by mode.
                                    if(parts[2].counter == 0)
                                    {
                                        phase = MathUtil.random(0, 2);
                                        parts[2].timer = pauses[mode];
                                        parts[2].counter = phase != 0 ? 6 : 2;
                                        parts[2].state = 2;
                                        parts[1].state = 2;
                                    }
                                }
                            }
                        }
                    } else if(kind == 11)
                    {
                        // The entrance waits for StageLoader.isHitActive and then moves the active
                        // spawn line to 130 units.
                        if(entryMode != -1)
                        {
                            if(StageLoader.isHitActive())
                            {
                                entryMode = -1;
                                StageLoader.activeSpawn = 133120;
                            }
                        } else if(state == 3)
                        {
                            // Part 2 is lowered two units per update until it reaches 78 units.
                            // Each arrival spawns the current room step once while counter, set by
                            // initBoss to a room count, stays above zero after being decremented.
                            if(subState == 0)
                            {
                                parts[2].fixedY += 2048;
                                if(parts[2].fixedY >= 79872)
                                {
                                    parts[2].fixedY = 79872;
                                    subState = 1;
                                }
                            }
                            if(subState == 1)
                            {
                                counter--;
                                if(counter > 0)
                                {
                                    spawnFromRoom(GameScreen.enemies, StageLoader.offsetX >> 10, StageLoader.offsetY >> 10, 0, StageLoader.spawnStep);
                                } else
                                {
                                    // Once the rooms are used up, counter becomes -1, two sprite
                                    // banks are dropped, and GameScreen.slug is placed on part 2
                                    // without gravity.
                                    counter = -1;
                                    SpriteBank.discard(29);
                                    SpriteBank.discard(30);
                                    GameScreen.slug.init(0, GameScreen.character, 97, fixedX >> 10, (fixedY + parts[2].fixedY >> 10) - 41);
                                    GameScreen.slug.gravity = 0;
                                }
                                state = 0;
                            }
                        } else if(state == 0)
                        {
                            // Part 2 rises, carrying the slug when counter is -1. At the top,
                            // ships parked in entry mode 4 are released with gravity and part 4
                            // hides; after the last round the section counter advances and the
                            // slug drops with an effect.
                            parts[2].fixedY -= 2048;
                            if(counter == -1)
                                GameScreen.slug.fixedY -= 2048;
                            if(parts[2].fixedY >> 10 <= 0)
                            {
                                state = 2;
                                subState = 1;
                                for(int n = 0; n < GameScreen.enemies.length; n++)
                                {
                                    Ship enemy = GameScreen.enemies[n];
                                    if(enemy.status != -1 && enemy.entryMode == 4)
                                    {
                                        enemy.entryMode = -1;
                                        enemy.gravity = 2048;
                                    }
                                }

                                parts[2].fixedY = 0;
                                parts[4].flags = 0;
                                if(counter == -1)
                                {
                                    StageLoader.sectionTimer++;
                                    StageLoader.activeSpawn = -1;
                                    GameScreen.slug.gravity = 2048;
                                    GameScreen.attachEffect(GameScreen.slug, 10, GameScreen.slug.fixedX >> 10, GameScreen.slug.fixedY >> 10);
                                }
                            }
                        } else if(state == 2 && subState == 0)
                        {
                            // A new descent starts only from state 2 with subState 0; once the
                            // rooms are used up, subState becomes 1 instead.
                            if(counter == -1)
                            {
                                subState = 1;
                            } else
                            {
                                state = 3;
                                parts[4].flags = 1;
                            }
                        }
                    } else if(kind == 12)
                    {
                        // Kind 12 reacts only to state 3, which the kind 4 falling sequence sets
                        // on GameScreen.boss, and then switches part 0 to animation 1 with a
                        // burst.
                        if(state != 4 && state == 3)
                        {
                            StageLoader.sectionTimer++;
                            GameScreen.spawnBurst(10, fixedX >> 10, fixedY >> 10);
                            parts[0].animation = 1;
                            parts[0].frame = 0;
                            state = 4;
                        }
                    } else if(kind == 13)
                    {
                        // Parts 0, 1 and 4 never show the hit flash.
                        parts[0].flash = 0;
                        parts[1].flash = 0;
                        parts[4].flash = 0;
                        if(entryMode != -1)
                        {
                            if(mode == 0)
                            {
                                // Mode 0 entrance: once screen x falls below 192 a cutscene
                                // starts. Fifteen updates later the spawn line moves to 126, part
                                // 4 hides, and part 2 shows and slides in two units per update
                                // until its x falls below 42, where it snaps to 42.
                                if(entryMode == 0 && fixedX + StageLoader.offsetX >> 10 < 192)
                                {
                                    entryMode = 1;
                                    tick = 0;
                                    GameScreen.startCutscene(2);
                                }
                                if(entryMode == 1 && tick > 15)
                                {
                                    StageLoader.activeSpawn = 129024;
                                    GameScreen.spawnBurst(9, (fixedX >> 10) + 42, (fixedY >> 10) - 102);
                                    parts[4].flags = 0;
                                    parts[2].flags = 1;
                                    entryMode = 2;
                                }
                                if(entryMode == 2)
                                {
                                    parts[2].fixedX -= 2048;
                                    if(parts[2].fixedX >> 10 < 42)
                                    {
                                        entryMode = -1;
                                        tick = 0;
                                        parts[2].fixedX = 43008;
                                    }
                                }
                            }
                            if(mode == 1)
                            {
                                // The mode 1 firing code sets parts[2].tick negative as a delay;
                                // this step waits until the part's own tick counting brings it
                                // back to zero.
                                if(parts[2].tick < 0)
                                    break bossLogic;
                                // The arm moves two units on each axis every other update until
                                // tick 12, six steps in all. Firing then resumes after 30 updates
                                // with a random pattern.
                                if(tick % 2 == 0)
                                {
                                    parts[2].fixedX -= 2048;
                                    parts[2].fixedY += 2048;
                                }
                                if(tick >= 12)
                                {
                                    entryMode = -1;
                                    parts[2].state = 2;
                                    tick = 0;
                                    phase = MathUtil.random(0, 2);
                                    timer = 30;
                                }
                            }
                            if(mode == 2)
                            {
                                // Mode 2 shows part 3 and slides it two units in x and one in y
                                // per update until x is 58 (59392 >> 10), then snaps it to
                                // (58,-95).
                                if(entryMode == 0)
                                {
                                    parts[3].flags = 1;
                                    entryMode = 1;
                                }
                                if(entryMode == 1)
                                {
                                    parts[3].fixedX -= 2048;
                                    parts[3].fixedY -= 1024;
                                    if(parts[3].fixedX <= 59392)
                                    {
                                        entryMode = -1;
                                        parts[3].fixedX = 59392;
                                        parts[3].fixedY = -97280;
                                        parts[2].state = 2;
                                        tick = 0;
                                        phase = MathUtil.random(0, 2);
                                        timer = 30;
                                    }
                                }
                            }
                        } else if(state == 4)
                        {
                            if(tick == 1)
                            {
                                GameScreen.removeBullets(this);
                                GameScreen.spawnBurst(10, fixedX + parts[2].fixedX >> 10, fixedY + parts[2].fixedY >> 10);
                            }
                        } else if(mode == 0 && parts[2].state == 2 && hp < bossHp[6][GameScreen.difficulty] / 2)
                        {
                            // Mode changes at one half and one quarter of full hp are checked only
                            // while part 2 is in state 2, between attacks; each restarts an
                            // entrance sequence for the new mode.
                            mode = 1;
                            tick = 0;
                            entryMode = 0;
                            GameScreen.triggerPrisoners(1, -1, 0, 0);
                        } else if(mode == 1 && parts[2].state == 2 && hp < bossHp[6][GameScreen.difficulty] / 4)
                        {
                            mode = 2;
                            tick = 0;
                            entryMode = 0;
                            GameScreen.triggerPrisoners(1, -1, 0, 0);
                        } else
                        {
                            // recoil of the arm cannon returns a step each frame
                            if(parts[3].vx != 0)
                            {
                                parts[3].vx -= 2;
                                parts[3].vy--;
                                // Part 3's vx and vy act as recoil counts, not speeds. After a
                                // shot sets them to 4 and 2, they step 2 and 1 toward zero,
                                // placing the part at (60,-94) and then back at (58,-95).
                                parts[3].fixedX = 58 + parts[3].vx << 10;
                                parts[3].fixedY = -95 + parts[3].vy << 10;
                            }
                            if(timer <= 0)
                            {
                                // Mode 0 alternates a type 41 shot and a type 43 shot aimed at the
                                // player, waiting 15 and then 25 updates.
                                if(mode == 0)
                                {
                                    int gunX = fixedX + parts[2].fixedX;
                                    int gunY = fixedY + parts[2].fixedY;
                                    if(parts[2].state == 2)
                                    {
                                        GameScreen.spawnBullet(this, 8192, 41, (gunX >> 10) - 58, (gunY >> 10) - 27, 20, 0, 0, 0);
                                        parts[2].state = 3;
                                        timer = 15;
                                    } else if(parts[2].state == 3)
                                    {
                                        // The aim point is the player's y plus half the top value
                                        // of its alternate box, moving it from the position toward
                                        // the box's middle.
                                        Sprite player = GameScreen.player;
                                        GameScreen.spawnBullet(this, 8192, 43, (gunX >> 10) - 58, (gunY >> 10) - 27,
                                                MathUtil.atan2((player.fixedX - gunX >> 10) + 58, (player.fixedY + player.alternateHitbox[1] / 2 - gunY >> 10) + 27), 0, 0, 0);
                                        timer = 25;
                                        parts[2].state = 2;
                                    }
                                }
                                if(mode == 1)
                                {
                                    int gunX = fixedX + parts[2].fixedX;
                                    int gunY = fixedY + parts[2].fixedY;
                                    // Mode 1 fires a type 41 shot first unless phase is 2,
                                    // delaying the arm through part 2's tick. Phase 0 then fires
                                    // two aimed shots two updates apart. Phase 1 fires types 42
                                    // and 41 together and rests 48 updates. Phase 2 fires five
                                    // shots at 512, each varied by up to 6, from a second muzzle.
                                    if(parts[2].state == 2)
                                    {
                                        if(phase != 2)
                                        {
                                            GameScreen.spawnBullet(this, 8192, 41, (gunX >> 10) - 58, (gunY >> 10) - 27, phase == 0 ? 20 : 12, 0, 0, 0);
                                            timer = phase == 0 ? 15 : 12;
                                            parts[2].tick = phase == 0 ? -20 : -12;
                                        }
                                        parts[2].state = 3;
                                    } else if(parts[2].state == 3)
                                    {
                                        if(phase == 0)
                                        {
                                            Sprite player = GameScreen.player;
                                            GameScreen.spawnBullet(this, 8192, 43, (gunX >> 10) - 58, (gunY >> 10) - 27,
                                                    MathUtil.atan2((player.fixedX - gunX >> 10) + 58, (player.fixedY + player.alternateHitbox[1] / 2 - gunY >> 10) + 27), 0, 0, 0);
                                            parts[2].counter++;
                                            if(parts[2].counter < 2)
                                            {
                                                timer = 2;
                                                break bossLogic;
                                            }
                                            parts[2].counter = 0;
                                            phase = MathUtil.random(0, 2);
                                            timer = 30;
                                            parts[2].state = 2;
                                        } else if(phase == 1)
                                        {
                                            GameScreen.spawnBullet(this, 8192, 42, (gunX >> 10) - 58, (gunY >> 10) - 27, 48, 0, 0, 0);
                                            GameScreen.spawnBullet(this, 8192, 41, (gunX >> 10) - 58, (gunY >> 10) - 27, 48, 0, 0, 0);
                                            parts[2].state = 0;
                                            timer = 48;
                                        } else if(phase == 2)
                                        {
                                            GameScreen.spawnBullet(this, 8192, 37, (gunX >> 10) - 24, (gunY >> 10) - 19, MathUtil.random(-6, 6) + 512, 0, 0, 0);
                                            parts[2].counter++;
                                            if(parts[2].counter < 5)
                                            {
                                                timer = 2;
                                                break bossLogic;
                                            }
                                            parts[2].counter = 0;
                                            phase = MathUtil.random(0, 2);
                                            timer = 30;
                                            parts[2].state = 2;
                                        }
                                    } else if(parts[2].state == 0)
                                    {
                                        phase = MathUtil.random(0, 2);
                                        timer = 30;
                                        parts[2].state = 2;
                                    }
                                }
                                // Mode 2 follows the same pattern with three aimed shots three
                                // updates apart. Its phase 2 fires six type 40 shots from part 3
                                // with recoil and then rests 120 updates.
                                if(mode == 2)
                                {
                                    if(parts[2].state == 2)
                                    {
                                        int gunX = fixedX + parts[2].fixedX;
                                        int gunY = fixedY + parts[2].fixedY;
                                        if(phase != 2)
                                        {
                                            GameScreen.spawnBullet(this, 8192, 41, (gunX >> 10) - 58, (gunY >> 10) - 27, phase == 0 ? 30 : 12, 0, 0, 0);
                                            timer = phase == 0 ? 16 : 12;
                                        }
                                        parts[2].state = 3;
                                    } else if(parts[2].state == 3)
                                    {
                                        // Phase 2 fires from part 3, the other phases from part 2.
                                        int gunX = fixedX + (phase == 2 ? parts[3].fixedX : parts[2].fixedX);
                                        int gunY = fixedY + (phase == 2 ? parts[3].fixedY : parts[2].fixedY);
                                        if(phase == 0)
                                        {
                                            Sprite player = GameScreen.player;
                                            GameScreen.spawnBullet(this, 8192, 43, (gunX >> 10) - 58, (gunY >> 10) - 27,
                                                    MathUtil.atan2((player.fixedX - gunX >> 10) + 58, (player.fixedY + player.alternateHitbox[1] / 2 - gunY >> 10) + 27), 0, 0, 0);
                                            parts[2].counter++;
                                            if(parts[2].counter < 3)
                                            {
                                                timer = 3;
                                            } else
                                            {
                                                parts[2].counter = 0;
                                                phase = MathUtil.random(0, 2);
                                                timer = 30;
                                                parts[2].state = 2;
                                            }
                                        } else if(phase == 1)
                                        {
                                            GameScreen.spawnBullet(this, 8192, 42, (gunX >> 10) - 58, (gunY >> 10) - 27, 48, 0, 0, 0);
                                            GameScreen.spawnBullet(this, 8192, 41, (gunX >> 10) - 58, (gunY >> 10) - 27, 48, 0, 0, 0);
                                            parts[2].state = 0;
                                            timer = 48;
                                        } else if(phase == 2)
                                        {
                                            GameScreen.spawnBullet(this, 8192, 40, (gunX >> 10) - 26, (gunY >> 10) - 38, 672, 0, 4, 2);
                                            parts[3].vx = 4;
                                            parts[3].vy = 2;
                                            parts[2].counter++;
                                            if(parts[2].counter < 6)
                                            {
                                                timer = 3;
                                            } else
                                            {
                                                parts[2].counter = 0;
                                                phase = MathUtil.random(0, 2);
                                                timer = 120;
                                                parts[2].state = 2;
                                            }
                                        }
                                    } else if(parts[2].state == 0)
                                    {
                                        phase = MathUtil.random(0, 2);
                                        timer = 30;
                                        parts[2].state = 2;
                                    }
                                }
                            }
                        }
                    }
                }
                // An update that removed the boss ends here, before any part is touched.
                if(status == -1)
                    return;
                for(int n = 0; n < parts.length; n++)
                {
                    // Parts without sortKey Integer.MAX_VALUE get the boss position itself. The
                    // others keep their offsets, and render draws them relative to the boss.
                    if(parts[n].sortKey != Integer.MAX_VALUE)
                    {
                        parts[n].fixedX = fixedX;
                        parts[n].fixedY = fixedY;
                    }
                }

                // Collisions are tested only while the boss position is inside its active area and
                // its mask is nonzero. The object list is circular with GameScreen.objectList as
                // head, and the scan stops if a hit removes this ship.
                if(MathUtil.containsPoint(activeArea, fixedX + StageLoader.offsetX >> 10, fixedY + StageLoader.offsetY >> 10) && collisionMask > 0)
                {
                    for(Sprite other = GameScreen.objectList.next; other != GameScreen.objectList && status >= 0; other = other.next)
                        overlapsAlternateBox(other);

                }
                return;
            }
            // Status 2 waits off screen. Once the box reaches into x 0..screen width and y 8..232
            // the ship goes live, and its collision mask gains 0x5000.
            if(status == 2)
            {
                if(fixedX + hitbox[0] + StageLoader.offsetX >> 10 < GameScreen.SCREEN_WIDTH && fixedX + hitbox[2] + StageLoader.offsetX >> 10 > 0 && fixedY + hitbox[1] + StageLoader.offsetY >> 10 < 232
                        && fixedY + hitbox[3] + StageLoader.offsetY >> 10 > 8)
                {
                    status = 1;
                    collisionMask |= 0x5000;
                }
            } else if(fixedX + hitbox[0] + StageLoader.offsetX >> 10 >= GameScreen.SCREEN_WIDTH || fixedX + hitbox[2] + StageLoader.offsetX >> 10 <= 0 || fixedY + alternateHitbox[1] + StageLoader.offsetY >> 10 >= 230
                    || fixedY + hitbox[3] + StageLoader.offsetY >> 10 <= 8)
            {
                // A live ship whose box leaves the area returns to status 2. Kinds 3, 6 and 7
                // instead switch to death state 4 and end this update.
                status = 2;
                if(kind == 3 || kind == 6 || kind == 7)
                {
                    state = 4;
                    frame = 0;
                    tick = 0;
                    return;
                }
            }
            // Dead kinds 0 and 1 play kind 2's animations.
            int animKind = kind;
            if(state == 4 && (kind == 0 || kind == 1))
                animKind = 2;
            // Pose 2 plays the state's animation; the other poses play their transition.
            int animIndex = pose != 2 ? poseAnims[pose] : stateAnims[state];
            int anim[][] = animations[animKind][animIndex];
            if(animLoops[animKind][animIndex] != 0)
            {
                int delay = anim[frame][3];
                // Frame stepping stops while dying, freezing the last death frame during the
                // blink.
                if(age > 0 && age % delay == 0 && !dying)
                {
                    frame++;
                    age = 0;
                    if(frame >= anim.length)
                    {
                        frame = 0;
                        // A finished transition returns to pose 2 and, in state 1, restores the
                        // speed changeState left out: 4 units toward the facing, halved while
                        // crouched, and zero for a crouched kind 1. A kind 1 in state 0 with
                        // animation 8 aims again.
                        if(pose != 2)
                        {
                            pose = 2;
                            if(state == 1)
                            {
                                vx = -4096;
                                if(facing == 1)
                                    vx = 4096;
                                if(mode != 0)
                                {
                                    vx >>= 1;
                                    if(kind == 1)
                                        vx = 0;
                                }
                            }
                            if(state == 0 && kind == 1 && stateAnims[0] == 8)
                                aimAt(target.fixedX - fixedX >> 10, target.fixedY - fixedY >> 10);
                        } else
                        {
                            // A finished death animation holds its last frame. Ships with sortKey
                            // bit 8 whose death animation is not 3 then start dying, with a
                            // countdown of seven updates.
                            if(state == 4)
                            {
                                frame = anim.length - 1;
                                if((sortKey & 8) != 0 && stateAnims[4] != 3)
                                {
                                    dying = true;
                                    phase = 7;
                                    frame = anim.length - 1;
                                }
                            }
                            // After a firing animation, ships without sortKey bit 4 return to
                            // idle.
                            if(state == 0 && (sortKey & 4) == 0)
                                changeState(2);
                        }
                    }
                }
            }
            // Kinds 3, 6 and 7 stop and idle while the soldier waits to spawn.
            if((kind == 3 || kind == 6 || kind == 7) && state != 4 && GameScreen.soldier.isSpawnPending())
            {
                vx = 0;
                state = 2;
            }
            // Death animation 3 for sortKey bit 8 ships advances one frame every third tick, up to
            // frame 3.
            if(state == 4 && (sortKey & 8) != 0 && stateAnims[4] == 3 && tick % 3 == 0 && frame < 3)
                frame++;
            // Movement from the parent class runs before the behaviour block reads contactFlags.
            // The code below treats bit 1 of contactFlags as standing on ground and bit 4 as
            // blocked sideways.
            super.update();
behaviour:
            {
                if(kind == 0)
                {
                    // While an entry mode runs, only that mode's step executes. Death ends any
                    // entry mode and restores gravity.
                    if(entryMode != -1)
                    {
                        if(state == 4)
                        {
                            entryMode = -1;
                            gravity = 2048;
                        }
                        // Mode 0 walks in and ends once the ship is live, turning gravity back on.
                        if(entryMode == 0)
                        {
                            if(state == 2)
                                changeState(1);
                            if(status == 1)
                            {
                                gravity = 2048;
                                entryMode = -1;
                            }
                            break behaviour;
                        }
                        // Mode 1 starts with a jump and ends once the ship is live.
                        if(entryMode == 1)
                        {
                            if(state == 2)
                            {
                                state = 5;
                                pose = 2;
                                frame = 0;
                                vx = -6144;
                                if(facing == 1)
                                    vx = 6144;
                                vy = -12288;
                                gravity = 2048;
                            }
                            if(status == 1)
                                entryMode = -1;
                            break behaviour;
                        }
                        // Mode 2 runs in at 8 units per update and stops on ground contact.
                        if(entryMode == 2)
                        {
                            if(state == 2)
                            {
                                state = 3;
                                vx = -8192;
                                if(facing == 1)
                                    vx = 8192;
                                gravity = 2048;
                            }
                            if((contactFlags & 1) != 0)
                            {
                                vx = 0;
                                vy = 0;
                                entryMode = -1;
                            }
                            break behaviour;
                        }
                        // Mode 3 only waits for the ship to go live.
                        if(entryMode == 3)
                        {
                            if(status == 1)
                            {
                                entryMode = -1;
                                gravity = 2048;
                            }
                            break behaviour;
                        }
                        // Mode 4 waits for the kind 11 boss to release it.
                        if(entryMode == 4)
                            break behaviour;
                    }
                    // A thrown rider falls with 2 units per update of gravity, cycles four frames
                    // and vanishes after eight updates.
                    if(variant != 0 && parts[0] != null && parts[0].state == 1 && parts[0].flags == 1)
                    {
                        parts[0].vy += 2048;
                        parts[0].fixedY += parts[0].vy;
                        parts[0].tick++;
                        parts[0].frame = (parts[0].frame + 1) % 4;
                        if(parts[0].tick > 8)
                        {
                            parts[0].flags = 0;
                            parts[0].status = -1;
                            parts[0].state = 0;
                        }
                    }
                    // Death blink: the lowest flag bit, which render needs, toggles each update
                    // while phase counts down from 7, and the ship is removed at 0.
                    if(state == 4)
                    {
                        if(dying)
                        {
                            flags ^= 1;
                            if(phase > 0)
                                phase--;
                            if(phase == 0)
                            {
                                dying = false;
                                remove();
                            }
                        }
                    } else if(pose == 2)
                    {
                        // The behaviour below runs only in pose 2, so a transition finishes first.
                        // The hold state stops the ship and throws its rider; when the timer ends,
                        // retreatTimer is set to 1 and the countdown below starts the flight on
                        // this same update.
                        if(state == 7)
                        {
                            vx = 0;
                            if(variant != 0 && parts[0] != null && parts[0].state == 0)
                                dismountRider();
                            if(timer > 0)
                                break behaviour;
                            retreatTimer = 1;
                        }
                        // Fleeing in state 6 changes direction only at walls.
                        if(state == 6)
                        {
                            if((contactFlags & 4) != 0)
                            {
                                if(facing == 0)
                                {
                                    vx = 6144;
                                    facing = 1;
                                } else
                                {
                                    vx = -6144;
                                    facing = 0;
                                }
                            }
                        } else
                        {
                            // When the countdown ends the ship flees at 6 units per update.
                            // Behavior 3 keeps its facing direction, the others move in the
                            // direction shown, and a mounted rider is thrown off at body height.
                            if(retreatTimer > 0)
                            {
                                retreatTimer--;
                                if(retreatTimer <= 0)
                                {
                                    state = 6;
                                    retreatTimer = 0;
                                    tick = 0;
                                    frame = 0;
                                    if(variant != 0 && parts[0] != null && parts[0].state == 0)
                                    {
                                        dismountRider();
                                        parts[0].fixedY = fixedY;
                                    }
                                    if(behavior == 3)
                                    {
                                        if(facing == 0)
                                        {
                                            vx = -6144;
                                            break behaviour;
                                        }
                                        vx = 6144;
                                        break behaviour;
                                    }
                                    if(target.fixedX > fixedX)
                                    {
                                        vx = -6144;
                                        facing = 0;
                                        break behaviour;
                                    }
                                    vx = 6144;
                                    facing = 1;
                                    break behaviour;
                                }
                            }
                            // A live ship that loses ground contact outside states 5, 0, 7 and 4
                            // starts falling in state 5. Landing from state 5 stops it and returns
                            // it to idle, or to hold when behavior 1 lands against a wall.
                            if(status == 1)
                            {
                                if(state != 5 && state != 0 && state != 7 && state != 4 && (contactFlags & 1) == 0)
                                {
                                    state = 5;
                                    pose = 2;
                                    frame = 0;
                                    vy = 0;
                                    break behaviour;
                                }
                                if(state == 5 && (contactFlags & 1) != 0)
                                {
                                    vx = 0;
                                    if((contactFlags & 4) != 0 && behavior == 1)
                                    {
                                        enterHold(7);
                                        break behaviour;
                                    }
                                    changeState(2);
                                    break behaviour;
                                }
                            }
                            // Walking stops when the soldier is dead, and behavior 2 never walks.
                            // Within range the ship stops and fires when ready or idles, while
                            // behavior 3 fires only with the target ahead. At a wall, behavior 5
                            // jumps, 0 and 3 hold, and 2 and 4 stop.
                            if(state == 1)
                            {
                                if(GameScreen.soldier.hp <= 0)
                                {
                                    changeState(3);
                                    vx = 0;
                                } else if(behavior == 2)
                                {
                                    vx = 0;
                                    changeState(2);
                                } else
                                {
                                    if(MathUtil.abs(fixedX - target.fixedX >> 10) <= range)
                                    {
                                        if(behavior != 3)
                                        {
                                            vx = 0;
                                            if(timer == 0 && status == 1)
                                            {
                                                changeState(0);
                                                // counter 1 records that behavior 4 has fired; its
                                                // idle state then starts the flight.
                                                if(behavior == 4)
                                                    counter = 1;
                                                break behaviour;
                                            }
                                            changeState(2);
                                            break behaviour;
                                        }
                                        if(facing == 0 && fixedX > target.fixedX || facing == 1 && fixedX < target.fixedX)
                                        {
                                            if(timer == 0 && status == 1)
                                            {
                                                vx = 0;
                                                changeState(0);
                                            }
                                            break behaviour;
                                        }
                                    }
                                    if((contactFlags & 4) != 0)
                                    {
                                        if(behavior == 5)
                                        {
                                            changeState(5);
                                        } else if(behavior != 2 && behavior != 4)
                                        {
                                            if(behavior == 0 || behavior == 3)
                                                enterHold(7);
                                        } else
                                        {
                                            changeState(3);
                                            vx = 0;
                                        }
                                    }
                                }
                            } else if((behavior != 0 && behavior != 5 || !updateSeek()) && (behavior != 1 && behavior != 6 || !updateCharge())
                                    && (behavior != 2 || !updateWait()))
                            {
                                // Each helper runs only for its own behaviors and ends this branch
                                // when it returns true; the behavior 3 and 4 code, jump frames,
                                // rider tracking and firing below run otherwise.
                                if(behavior == 3)
                                {
                                    boolean handled;
ambush:
                                    {
                                        // From idle the ship fires at once if the target is ahead
                                        // and it is ready; otherwise it walks, or stands still
                                        // when the soldier is dead.
                                        if(state == 2)
                                        {
                                            if((facing == 0 && fixedX > target.fixedX || facing == 1 && fixedX < target.fixedX)
                                                    && timer == 0 && status == 1)
                                            {
                                                vx = 0;
                                                changeState(0);
                                                handled = true;
                                                break ambush;
                                            }
                                            state = 3;
                                        }
                                        if(state == 3)
                                        {
                                            if(GameScreen.soldier.hp <= 0)
                                            {
                                                vx = 0;
                                                handled = true;
                                            } else
                                            {
                                                changeState(1);
                                                handled = true;
                                            }
                                        } else
                                        {
                                            handled = false;
                                        }
                                    }
                                    if(handled)
                                        break behaviour;
                                }
                                // Behavior 4 fires once. Before that shot, idle walks toward the
                                // target until within range and then waits facing it for the
                                // timer; afterwards counter 1 makes the next idle start the
                                // flight.
                                if(behavior == 4)
                                {
                                    boolean handled;
                                    if(state == 2)
                                    {
                                        if(counter >= 1)
                                        {
                                            retreatTimer = 1;
                                            handled = true;
                                        } else if(GameScreen.soldier.hp <= 0)
                                        {
                                            handled = true;
                                        } else if(MathUtil.abs(fixedX - target.fixedX >> 10) <= range)
                                        {
                                            state = 3;
                                            handled = true;
                                        } else
                                        {
                                            if(fixedX < target.fixedX)
                                                facing = fixedX < target.fixedX ? 1 : 0;
                                            changeState(1);
                                            handled = true;
                                        }
                                    } else if(state == 3)
                                    {
                                        facing = 0;
                                        if(fixedX < target.fixedX)
                                            facing = 1;
                                        if(timer <= 0 && status == 1)
                                        {
                                            changeState(0);
                                            counter = 1;
                                        }
                                        handled = true;
                                    } else
                                    {
                                        handled = false;
                                    }
                                    if(handled)
                                        break behaviour;
                                }
                                // Jump frames follow vertical speed: 1 while rising faster than 4
                                // units or falling, 2 while rising slower, and 3 at speed 0.
                                if(state == 5)
                                {
                                    if(vy < -4096 || vy > 0)
                                        frame = 1;
                                    if(-4096 <= vy && vy < 0)
                                        frame = 2;
                                    if(vy == 0)
                                        frame = 3;
                                }
                                if(variant != 0 && parts[0] != null)
                                {
                                    parts[0].fixedX = fixedX;
                                    parts[0].fixedY = fixedY;
                                }
                                // Firing per attack animation in stateAnims[0]. Shots are tied to
                                // a frame, and sometimes to age parity so a frame shoots once, and
                                // most reset timer to fireDelay.
                                if(state == 0)
                                {
                                    if(stateAnims[0] == 10)
                                    {
                                        // Muzzle and angle mirror with facing, and shotType
                                        // selects the second pair of angles.
                                        int angle = shotType == -1 ? 704 : 724;
                                        int muzzleX = 9;
                                        if(frame == 2 && age % 2 == 0)
                                        {
                                            if(facing == 1)
                                            {
                                                muzzleX = -9;
                                                angle = shotType == -1 ? 832 : 812;
                                            }
                                            GameScreen.spawnBullet(null, 8192, 14, (fixedX >> 10) + muzzleX, (fixedY >> 10) - 35, angle, 0, 0, facing);
                                            timer = fireDelay;
                                        }
                                    } else if(stateAnims[0] == 11)
                                    {
                                        int angle = shotType == -1 ? 704 : 724;
                                        int muzzleX = 14;
                                        if(frame == 0 && age % 2 == 1)
                                        {
                                            if(facing == 1)
                                            {
                                                muzzleX = -14;
                                                angle = shotType == -1 ? 832 : 812;
                                            }
                                            GameScreen.spawnBullet(null, 8192, 14, (fixedX >> 10) + muzzleX, (fixedY >> 10) - 26, angle, 0, 0, facing);
                                            timer = fireDelay;
                                        }
                                    } else if(stateAnims[0] == 12)
                                    {
                                        int muzzleX = -18;
                                        // Animation 12 spawns an owned bullet on every update
                                        // spent in frame 2.
                                        if(frame == 2)
                                        {
                                            if(facing == 1)
                                                muzzleX = 18;
                                            GameScreen.spawnBullet(this, 8192, 26, (fixedX >> 10) + muzzleX, (fixedY >> 10) - 13, 0, 0, 0, facing);
                                            timer = fireDelay;
                                        }
                                    } else if(stateAnims[0] == 13)
                                    {
                                        // jump attack: leap, wait for landing near the player, then strike
                                        if((contactFlags & 1) != 0)
                                        {
                                            // Phase 0 leaps toward the facing. Phase 1 waits for
                                            // the peak and shows frame 1. Phase 2 strikes in the
                                            // air within 15 units of the target, or strikes from
                                            // the ground after landing. Phases 3 and 4 play the
                                            // air strike and its landing.
                                            if(phase == 0)
                                            {
                                                phase = 1;
                                                vy = -12288;
                                                vx = -6144;
                                                if(facing == 1)
                                                    vx = 6144;
                                                break behaviour;
                                            }
                                            if(phase == 2)
                                            {
                                                int muzzleX = -13;
                                                if(facing == 1)
                                                    muzzleX = 13;
                                                vx = 0;
                                                frame++;
                                                if(frame == 2)
                                                {
                                                    GameScreen.spawnBullet(null, 8192, 26, (fixedX >> 10) + muzzleX, (fixedY >> 10) - 25, 0, 0, 0, facing);
                                                    timer = fireDelay;
                                                }
                                                // The ground strike ends when its frames run out,
                                                // returning to idle.
                                                if(frame >= animations[kind][stateAnims[state]].length)
                                                {
                                                    phase = 0;
                                                    changeState(2);
                                                }
                                                break behaviour;
                                            }
                                            if(phase == 4)
                                            {
                                                vx = 0;
                                                if(frame == 4)
                                                {
                                                    phase = 0;
                                                    changeState(2);
                                                    break behaviour;
                                                }
                                                frame = 4;
                                                break behaviour;
                                            }
                                        }
                                        if((contactFlags & 1) == 0)
                                        {
                                            if(phase == 1)
                                            {
                                                if(vy >= 0)
                                                {
                                                    frame = 1;
                                                    phase = 2;
                                                }
                                                break behaviour;
                                            }
                                            if(phase == 2)
                                            {
                                                int dx = target.fixedX - fixedX >> 10;
                                                int dy = target.fixedY - (fixedY - 20) >> 10;
                                                // MathUtil.sqrt of the squared distance: a target 9
                                                // units off in x and 12 in y gives 15, just close
                                                // enough.
                                                if(MathUtil.sqrt(dx * dx + dy * dy) <= 15)
                                                    phase = 3;
                                                break behaviour;
                                            }
                                        }
                                        if(phase == 3)
                                        {
                                            int muzzleX = -13;
                                            if(facing == 1)
                                                muzzleX = 13;
                                            frame++;
                                            if(frame == 2)
                                            {
                                                GameScreen.spawnBullet(this, 8192, 26, (fixedX >> 10) + muzzleX, (fixedY >> 10) - 25, 0, 0, 0, facing);
                                                timer = fireDelay;
                                            }
                                            if(frame == 3)
                                                phase = 4;
                                        }
                                    } else
                                    {
                                        // Animation 14 fires once at frame 4 on an odd age, at
                                        // angle 640 or 896 by facing.
                                        if(stateAnims[0] == 14 && frame == 4 && age % 2 == 1)
                                        {
                                            int muzzleX = 6;
                                            int angle = 640;
                                            if(facing != 0)
                                            {
                                                muzzleX = -6;
                                                angle = 896;
                                            }
                                            GameScreen.spawnBullet(null, 8192, 16, (fixedX >> 10) + muzzleX, (fixedY >> 10) - 19, angle, 2048, 0, facing);
                                            timer = fireDelay;
                                        }
                                        if(stateAnims[0] == 15)
                                        {
                                            int muzzleX = -22;
                                            if(facing == 1)
                                                muzzleX = 22;
                                            // Animation 15 spawns an owned bullet on every update
                                            // from frame 2 on.
                                            if(frame >= 2)
                                            {
                                                GameScreen.spawnBullet(this, 8192, 27, (fixedX >> 10) + muzzleX, (fixedY >> 10) - 19, 0, 0, 0, facing);
                                                timer = fireDelay;
                                            }
                                        } else if(stateAnims[0] == 16)
                                        {
                                            int muzzleX = -22;
                                            int angle = 512;
                                            if(facing == 1)
                                            {
                                                angle = 0;
                                                muzzleX = 22;
                                            }
                                            // Animation 16 fires at frames 2, 5 and 8, and only
                                            // the last shot restarts the reload.
                                            if((frame == 2 || frame == 5 || frame == 8) && age % 2 == 0)
                                            {
                                                GameScreen.spawnBullet(null, 8192, 15, (fixedX >> 10) + muzzleX, (fixedY >> 10) - 28, angle, 0, 0, facing);
                                                if(frame == 8)
                                                    timer = fireDelay;
                                            }
                                        } else if(stateAnims[0] == 9)
                                        {
                                            // Animation 9 fires nothing; it puts the ship into
                                            // hold.
                                            enterHold(7);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if(kind == 1)
                {
                    // Part 0 falls with 2 units of gravity, cycles six frames, blinks after six
                    // updates and hides after ten.
                    if(parts[0] != null && parts[0].status != -1)
                    {
                        parts[0].tick++;
                        parts[0].vy += 2048;
                        parts[0].fixedY += parts[0].vy;
                        parts[0].frame = (parts[0].frame + 1) % 6;
                        if(parts[0].tick > 6)
                            parts[0].flags ^= 1;
                        if(parts[0].tick > 10)
                        {
                            parts[0].flags = 0;
                            parts[0].status = -1;
                            parts[0].flags = 0;
                        }
                    }
                    // Part 1 blinks every update, advances a frame every other tick and hides
                    // after frame 2.
                    if(variant == 1 && parts[1] != null && parts[1].status == 1)
                    {
                        parts[1].flags ^= 1;
                        parts[1].tick++;
                        if(parts[1].tick % 2 == 0)
                            parts[1].frame++;
                        if(parts[1].frame > 2)
                        {
                            parts[1].flags = 0;
                            parts[1].status = -1;
                            parts[1].frame = 0;
                        }
                    }
                    // Same death blink as kind 0.
                    if(state == 4)
                    {
                        if(dying)
                        {
                            flags ^= 1;
                            if(phase > 0)
                                phase--;
                            if(phase == 0)
                            {
                                dying = false;
                                remove();
                            }
                        }
                    } else if(pose == 2)
                    {
                        if(entryMode != -1)
                        {
                            // Behavior 3 simply clears its entry mode. Otherwise mode 0 walks in
                            // at 4 units, mode 1 jumps in, and mode 2 runs in at 6; modes 0 to 3
                            // end once the ship is live.
                            if(behavior == 3)
                            {
                                entryMode = -1;
                                break behaviour;
                            }
                            if(state == 4)
                            {
                                entryMode = -1;
                                gravity = 2048;
                            }
                            if(entryMode == 0)
                            {
                                if(state == 2)
                                {
                                    state = 1;
                                    vx = -4096;
                                    if(facing == 1)
                                        vx = 4096;
                                }
                                if(status == 1)
                                {
                                    gravity = 2048;
                                    entryMode = -1;
                                }
                                break behaviour;
                            }
                            if(entryMode == 1)
                            {
                                if(state == 2)
                                {
                                    state = 5;
                                    vx = -6144;
                                    if(facing == 1)
                                        vx = 6144;
                                    vy = -12288;
                                    frame = 0;
                                    pose = 2;
                                    gravity = 2048;
                                }
                                if(status == 1)
                                    entryMode = -1;
                                break behaviour;
                            }
                            if(entryMode == 2)
                            {
                                if(state == 2)
                                {
                                    state = 3;
                                    vx = -6144;
                                    if(facing == 1)
                                        vx = 6144;
                                    gravity = 2048;
                                }
                                if(status == 1)
                                    entryMode = -1;
                                break behaviour;
                            }
                            if(entryMode == 3 && status == 1)
                            {
                                entryMode = -1;
                                gravity = 2048;
                                break behaviour;
                            }
                            if(entryMode == 4)
                                break behaviour;
                        }
                        if(status == 1)
                        {
                            // Behavior 3 is never switched to falling here. Landing returns
                            // behaviors 0 and 1 to state 3 and the others to idle.
                            if(behavior != 3 && state != 4 && state != 5 && state != 0 && (contactFlags & 1) == 0)
                            {
                                state = 5;
                                tick = 0;
                                frame = 0;
                                vx = 0;
                                break behaviour;
                            }
                            if(state == 5 && (contactFlags & 1) != 0)
                            {
                                vx = 0;
                                if(behavior != 0 && behavior != 1)
                                {
                                    changeState(2);
                                    break behaviour;
                                }
                                changeState(3);
                                break behaviour;
                            }
                        }
                        // Records whether a helper or the behavior 3 step handled this update.
                        boolean handled = false;
                        if(behavior == 0 || behavior == 5)
                            handled = updateSeek();
                        if(behavior == 1)
                            handled = updateCharge();
                        if(behavior == 2)
                            handled = updateWait();
                        if(behavior == 3)
                        {
                            // parachuting gunner: switches to ground behaviour after landing
                            if((contactFlags & 1) != 0)
                            {
                                // On landing, part 1 is shown and the ship becomes a behavior 2
                                // ground ship with aim animation 8, normal gravity and a full
                                // reload before its first shot.
                                if(parts[1].status == 0)
                                {
                                    parts[1].flags = 1;
                                    parts[1].status = 1;
                                    parts[1].frame = 0;
                                    parts[1].tick = 0;
                                    parts[1].fixedX = fixedX;
                                    parts[1].fixedY = fixedY;
                                }
                                behavior = 2;
                                poseAnims[0] = 5;
                                poseAnims[1] = 4;
                                stateAnims[0] = 8;
                                stateAnims[1] = 1;
                                stateAnims[2] = 2;
                                stateAnims[3] = 2;
                                stateAnims[4] = MathUtil.random(0, 1);
                                stateAnims[5] = 6;
                                vx = 0;
                                vy = 0;
                                gravity = 2048;
                                maxVelocityY = 8192;
                                timer = fireDelay;
                                changeState(2);
                            }
                            // From idle a 30-update delay starts. The angle then picks a target
                            // frame as in aimAt, except (576,704] gives frame 0 and (704,832]
                            // keeps the previous choice and stops the frame from moving.
                            if(state == 2)
                            {
                                state = 3;
                                timer = 30;
                                counter = 0;
                            }
                            if(state == 3)
                            {
                                animTimer = MathUtil.atan2(target.fixedX - fixedX >> 10, target.fixedY - fixedY >> 10);
                                if(animTimer <= 960 && animTimer > 64)
                                {
                                    if(animTimer <= 192)
                                    {
                                        phase = 5;
                                        facing = 1;
                                    } else if(animTimer <= 320)
                                    {
                                        phase = 3;
                                        facing = 0;
                                    } else if(animTimer <= 448)
                                    {
                                        phase = 2;
                                        facing = 0;
                                    } else if(animTimer <= 576)
                                    {
                                        phase = 1;
                                        facing = 0;
                                    } else if(animTimer <= 704)
                                    {
                                        phase = 0;
                                        facing = 0;
                                    } else if(animTimer > 832 && animTimer <= 960)
                                    {
                                        phase = 7;
                                        facing = 1;
                                    }
                                } else
                                {
                                    phase = 6;
                                    facing = 1;
                                }
                                // The frame steps once per update toward the chosen one, and
                                // firing starts when the timer is out and the frame matches.
                                if(animTimer <= 704 || animTimer > 832)
                                {
                                    if(frame > phase)
                                        frame--;
                                    if(frame < phase)
                                        frame++;
                                }
                                if(timer <= 0 && frame == phase)
                                {
                                    state = 0;
                                    frame = phase;
                                    handled = true;
                                }
                            }
                        }
                        if(!handled)
                        {
                            // Walking works as in kind 0 without the flight paths; a shot started
                            // in pose 2 with animation 8 aims at once.
                            if(state == 1)
                            {
                                if(GameScreen.soldier.hp <= 0)
                                {
                                    changeState(3);
                                    vx = 0;
                                } else if(MathUtil.abs(fixedX - target.fixedX >> 10) <= range)
                                {
                                    vx = 0;
                                    if(timer == 0 && status == 1)
                                    {
                                        changeState(0);
                                        if(pose == 2 && stateAnims[0] == 8)
                                            aimAt(target.fixedX - fixedX >> 10, target.fixedY - fixedY >> 10);
                                    } else
                                    {
                                        changeState(2);
                                    }
                                } else if((contactFlags & 4) != 0)
                                {
                                    if(behavior == 5)
                                    {
                                        changeState(5);
                                    } else if(behavior == 1 || behavior == 2)
                                    {
                                        changeState(3);
                                        vx = 0;
                                    }
                                }
                            } else
                            {
                                if(state == 5)
                                {
                                    if(vy < -4096 || vy > 0)
                                        frame = 0;
                                    if(-4096 <= vy && vy < 0)
                                        frame = 1;
                                    if(vy == 0)
                                        frame = 2;
                                }
                                // A ship that went off screen walks instead of firing.
                                if(state == 0)
                                {
                                    if(status == 2)
                                        changeState(1);
                                    if(stateAnims[0] == 8)
                                    {
                                        // After five aimed shots, behavior 4 turns to facing 1 and
                                        // walks off at 4 units per update.
                                        if(counter >= 5 && behavior == 4)
                                        {
                                            state = 1;
                                            frame = 0;
                                            tick = 0;
                                            phase = 1;
                                            vx = 4096;
                                            facing = 1;
                                            break behaviour;
                                        }
                                        if(tick == 1)
                                        {
                                            // Java evaluates arguments left to right, so the
                                            // muzzle offsets use the frame from before aimAt
                                            // changes it, while the angle comes from aimAt. tick
                                            // is then set to 2 so this shot fires once.
                                            GameScreen.spawnBullet(null, 8192, 17, (fixedX >> 10) + shotOffsets[0][frame << 1],
                                                    (fixedY >> 10) + shotOffsets[0][(frame << 1) + 1],
                                                    aimAt(target.fixedX - fixedX >> 10, target.fixedY - fixedY >> 10), 0, 0, 0);
                                            tick = 2;
                                            counter++;
                                            timer = 10;
                                            break behaviour;
                                        }
                                        if(timer <= 0)
                                        {
                                            timer = fireDelay;
                                            changeState(2);
                                        }
                                    }
                                    if(stateAnims[0] == 9)
                                    {
                                        // The shot is skipped while the ship is more than 260
                                        // units down the screen. It uses the angle stored in
                                        // animTimer by the aim step and returns to state 2 without
                                        // changeState.
                                        if(fixedY + StageLoader.offsetY >> 10 > 260)
                                            break behaviour;
                                        GameScreen.spawnBullet(null, 8192, 17, (fixedX >> 10) + shotOffsets[1][frame << 1],
                                                (fixedY >> 10) + shotOffsets[1][(frame << 1) + 1], animTimer, 0, 0, 0);
                                        state = 2;
                                        timer = fireDelay;
                                    }
                                    if(stateAnims[0] == 10)
                                    {
                                        // Animation 10 fires one horizontal shot on the first tick
                                        // and returns to idle ten updates later.
                                        if(tick == 1)
                                        {
                                            int muzzleX = -24;
                                            animTimer = 512;
                                            if(facing == 1)
                                            {
                                                muzzleX = 24;
                                                animTimer = 0;
                                            }
                                            GameScreen.spawnBullet(null, 8192, 17, (fixedX >> 10) + muzzleX, (fixedY >> 10) - 15, animTimer, 0, 0, facing);
                                            counter++;
                                            timer = 10;
                                        }
                                        if(timer <= 0)
                                        {
                                            counter = 0;
                                            timer = fireDelay;
                                            changeState(2);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if(kind == 3)
                {
                    // The turret part falls with one unit of gravity, and the ship is removed
                    // after 16 updates.
                    if(state == 4)
                    {
                        frame = 0;
                        parts[0].vy += 1024;
                        parts[0].fixedY += parts[0].vy;
                        if(tick >= 16)
                            remove();
                    } else if(entryMode == -1)
                    {
                        // A ship still off screen and parked in state 1 goes live once its x is
                        // within -29..269 units, wider than the usual check, and drives toward the
                        // target at 2 units per update.
                        if(status == 2 && vx == 0 && state == 1)
                        {
                            if(fixedX + StageLoader.offsetX >> 10 >= -29 && fixedX + StageLoader.offsetX >> 10 <= 269)
                                status = 1;
                            if(fixedX > target.fixedX)
                                vx = -2048;
                            else
                                vx = 2048;
                        }
                        if(state == 3)
                        {
                            // turret turns toward the player before firing
                            animTimer = MathUtil.atan2(target.fixedX - fixedX >> 10, target.fixedY - (fixedY - 16384) >> 10);
                            // While the timer runs, the angle picks a target turret frame in
                            // 64-unit steps from 544. Facing 0 with behavior below 3 covers frames
                            // 0 to 4, so 650 gives (650 - 544) / 64 = 1. Facing 1 covers 4 to 8,
                            // and behaviors 3 and above use the whole range.
                            if(timer > 0)
                            {
                                if(behavior < 3)
                                {
                                    if(facing == 0)
                                    {
                                        if(animTimer <= 544)
                                            phase = 0;
                                        else if(animTimer > 736)
                                            phase = 4;
                                        else
                                            phase = (animTimer - 544) / 64;
                                    } else if(animTimer >= 512 && animTimer <= 800)
                                    {
                                        phase = 4;
                                    } else if(animTimer >= 512 && animTimer < 992)
                                    {
                                        if(animTimer <= 992)
                                            phase = 4 + (animTimer - 800) / 64;
                                    } else
                                    {
                                        phase = 8;
                                    }
                                } else if(animTimer > 256 && animTimer <= 544)
                                {
                                    phase = 0;
                                } else if(animTimer <= 992 && animTimer > 256)
                                {
                                    if(animTimer <= 992)
                                        phase = (animTimer - 544) / 64;
                                } else
                                {
                                    phase = 8;
                                }
                            }
                            // The turret turns one frame every third tick, and faces 1 for frames
                            // above 4.
                            if(tick % 3 == 0 && parts[0].frame != phase)
                            {
                                if(parts[0].frame < phase)
                                    parts[0].frame++;
                                else if(parts[0].frame > phase)
                                    parts[0].frame--;
                                parts[0].facing = parts[0].frame <= 4 ? 0 : 1;
                            }
                            // Once aligned with the timer out, it fires at 512 plus 64 per frame,
                            // raised to 544 for frame 0 and capped at 992; frame 3 fires at 704.
                            if(timer <= 0 && parts[0].frame == phase)
                            {
                                state = 0;
                                animTimer = 512 + 64 * parts[0].frame;
                                if(animTimer == 512)
                                    animTimer = 544;
                                if(animTimer >= 1024)
                                    animTimer = 992;
                            }
                        } else if(state == 1)
                        {
                            // Behaviors 0 and 3 stop as soon as they are live. In world 3, ships
                            // with groupId 22 or 45 stop moving left within -29..269 units.
                            if((behavior == 0 || behavior == 3) && status == 1)
                                vx = 0;
                            if(StageLoader.world == 3 && vx < 0 && (groupId == 22 || groupId == 45) && fixedX + StageLoader.offsetX >> 10 >= -29
                                    && fixedX + StageLoader.offsetX >> 10 <= 269)
                                vx = 0;
                            // While moving, the ship spawns bullet type 28 beside itself and
                            // cycles frames 0 to 2, forward or backward depending on whether it
                            // moves the way it faces.
                            if(vx != 0)
                            {
                                int dustX = 0;
                                if(vx > 0)
                                    dustX = 2;
                                if(vx < 0)
                                    dustX = -4;
                                GameScreen.spawnBullet(this, 8192, 28, (fixedX >> 10) + dustX, fixedY >> 10, 0, 0, 0, 0);
                                if(vx < 0)
                                {
                                    if(facing == 0)
                                    {
                                        frame = (frame + 1) % 3;
                                    } else
                                    {
                                        frame--;
                                        if(frame < 0)
                                            frame = 2;
                                    }
                                } else if(facing == 1)
                                {
                                    frame = (frame + 1) % 3;
                                } else
                                {
                                    frame--;
                                    if(frame < 0)
                                        frame = 2;
                                }
                            }
                            // When the timer runs out on screen, the ship stops and starts a
                            // 30-update aim.
                            if(timer <= 0 && status == 1)
                            {
                                vx = 0;
                                state = 3;
                                tick = 0;
                                frame = 0;
                                counter = 0;
                                phase = 0;
                                timer = 30;
                            }
                        } else if(state == 0)
                        {
                            // Two shots 6 updates apart from the muzzle of the current turret
                            // frame, then 60 updates of idle.
                            if(timer == 0)
                            {
                                int muzzles[] = {
                                    -32, -35, -29, -48, -28, -56, -8, -55, 0, -58,
                                    8, -55, 28, -56, 29, -48, 32, -35
                                };
                                counter++;
                                GameScreen.spawnBullet(this, 8192, 18, (fixedX >> 10) + muzzles[parts[0].frame << 1],
                                        (fixedY >> 10) + muzzles[(parts[0].frame << 1) + 1], animTimer, 320, 0, 0);
                                if(counter < 2)
                                {
                                    timer = 6;
                                } else
                                {
                                    counter = 0;
                                    state = 2;
                                    tick = 0;
                                    timer = 60;
                                }
                            }
                        } else if(state == 2)
                        {
                            // The turret swings back toward frame 0, one step every third tick.
                            if(parts[0].frame > 0 && tick % 3 == 0)
                            {
                                parts[0].frame--;
                                parts[0].facing = parts[0].frame <= 4 ? 0 : 1;
                            }
                            // Behaviors 0 and 3 stay put while live until the timer ends and,
                            // unless behavior is 3, the target is ahead; they then aim with a
                            // 15-update delay. Off screen they drive toward the target.
                            if(behavior == 0 || behavior == 3)
                            {
                                vx = 0;
                                if(status == 1)
                                {
                                    if(behavior != 3 && (facing != 0 || target.fixedX >= fixedX) && (facing != 1 || target.fixedX <= fixedX)
                                            || timer > 0)
                                        break behaviour;
                                    state = 3;
                                    tick = 0;
                                    frame = 0;
                                    counter = 0;
                                    timer = 15;
                                    break behaviour;
                                }
                                if(fixedX > target.fixedX)
                                    vx = -2048;
                                else
                                    vx = 2048;
                            }
                            if(behavior == 1 || behavior == 4)
                            {
                                if(fixedX > target.fixedX)
                                    vx = -2048;
                                else
                                    vx = 2048;
                            }
                            // Behaviors 2 and 5 move one way when the target is more than 100
                            // units away and the other way otherwise, with the direction flipped
                            // for facing 1.
                            if(behavior == 2 || behavior == 5)
                            {
                                if(MathUtil.abs(target.fixedX - fixedX >> 10) > 100)
                                    vx = -2048;
                                else
                                    vx = 2048;
                                if(facing == 1)
                                    vx = -vx;
                            }
                            // A drive phase of 45 updates; the world 3 rule here uses the narrower
                            // window -15..255.
                            state = 1;
                            if(StageLoader.world == 3 && vx < 0 && (groupId == 22 || groupId == 45) && fixedX + StageLoader.offsetX >> 10 >= -15
                                    && fixedX + StageLoader.offsetX >> 10 <= 255)
                                vx = 0;
                            tick = 0;
                            frame = 0;
                            counter = 0;
                            timer = 45;
                        }
                    }
                } else if(kind == 4)
                {
                    // Behavior 1 slides in 8 units per update until its screen x reaches 198.
                    if(behavior == 1 && entryMode != -1)
                    {
                        if((fixedX + StageLoader.offsetX >> 10) > 198)
                            fixedX -= 8192;
                        else
                            entryMode = -1;
                    } else if(state == 4)
                    {
                        // Behavior 2's death: it collides again, drifts toward screen x 132 over
                        // 18 updates under light gravity and bursts every 10 ticks. Below height
                        // 138 it stops, bursts, is removed and sets the boss's state to 3, which
                        // kind 12 waits for.
                        if(behavior == 2)
                        {
                            if(phase == 0)
                            {
                                phase = 1;
                                collisionMask = 2;
                                gravity = 1024;
                                maxVelocityY = 4096;
                                vx = (135168 - (fixedX + StageLoader.offsetX)) / 18;
                            }
                            if(phase == 1)
                            {
                                if(tick % 10 == 0)
                                    GameScreen.spawnBurst(8, fixedX >> 10, fixedY >> 10);
                                if(fixedY >> 10 > 138)
                                {
                                    vx = 0;
                                    vy = 0;
                                    gravity = 0;
                                    phase = 2;
                                }
                            }
                            if(phase == 2)
                            {
                                GameScreen.spawnBurst(5, fixedX >> 10, (fixedY >> 10) - 8);
                                remove();
                                GameScreen.boss.state = 3;
                            }
                        } else
                        {
                            remove();
                        }
                    } else
                    {
                        // The frame follows horizontal speed relative to facing: 1 when level,
                        // otherwise 0 or 2.
                        if(vx == 0)
                            frame = 1;
                        if(vx > 0)
                        {
                            frame = 2;
                            if(facing == 1)
                                frame = 0;
                        }
                        if(vx < 0)
                        {
                            frame = 0;
                            if(facing == 1)
                                frame = 2;
                        }
                        if(behavior == 0 || behavior == 2)
                        {
                            // Horizontal chase: more than 12 units away it accelerates a quarter
                            // unit per update toward the target, up to 4; within 6 it brakes by
                            // half a unit; between 6 and 12 it keeps the previous choice.
                            int dx = target.fixedX - fixedX >> 10;
                            if(dx < -12)
                                phase = 0;
                            if(dx <= 6 && dx >= -6)
                                phase = 1;
                            if(dx > 12)
                                phase = 2;
                            if(phase != 1)
                            {
                                if(phase == 0 && vx > -4096)
                                    vx -= 256;
                                if(phase == 2 && vx < 4096)
                                    vx += 256;
                            } else
                            {
                                if(vx > 512)
                                    vx -= 512;
                                if(vx < -512)
                                    vx += 512;
                            }
                            // Descending state 2 ends below screen height 84. After that the ship
                            // moves between heights 84 and 94 and is clamped at 94.
                            if(state == 2 && fixedY + StageLoader.offsetY > 86016)
                                state = 1;
                            if(state == 1)
                            {
                                if(dx > 12)
                                {
                                    phase = 2;
                                    if(fixedY >> 10 > 84)
                                        vy = -1024;
                                    else
                                        vy = 0;
                                    if(facing == 1)
                                        vy = 1024;
                                }
                                if(dx < -12)
                                {
                                    phase = 0;
                                    vy = 1024;
                                    if(facing == 1)
                                    {
                                        if(fixedY >> 10 > 84)
                                            vy = -1024;
                                        else
                                            vy = 0;
                                    }
                                }
                                if(fixedY >> 10 < 84)
                                    vy = 1024;
                                if(fixedY >> 10 > 94)
                                {
                                    fixedY = 96256;
                                    if(phase == 1)
                                        vy = -1024;
                                }
                            }
                            // Three shots 6 updates apart, then 45 updates of rest; none while
                            // still descending.
                            if(timer <= 0 && status == 1 && state != 2)
                            {
                                counter++;
                                GameScreen.spawnBullet(this, 8192, 21, fixedX >> 10, (fixedY >> 10) - 10, 0, 1024, 0, 0);
                                if(counter < 3)
                                {
                                    timer = 6;
                                    break behaviour;
                                }
                                timer = 45;
                                counter = 0;
                            }
                        }
                        if(behavior == 1)
                        {
                            int pauses[] = {
                                60, 60, -1
                            };
                            if(state == 4)
                            {
                                status = -1;
                            } else
                            {
                                // Spawned every update with the ship as owner while alive.
                                GameScreen.spawnBullet(this, 8192, 32, fixedX >> 10, fixedY >> 10, 0, 0, 0, 0);
                                if(timer == 0)
                                {
                                    // After each burst one of two patterns is chosen at random:
                                    // five shots at random angles 427..570 six updates apart, or
                                    // three shots at 512 fifteen apart. A 60-update pause follows.
                                    if(subState == 0)
                                    {
                                        counter++;
                                        GameScreen.spawnBullet(this, 8192, 22, (fixedX >> 10) - 6, (fixedY >> 10) - 6, MathUtil.random(427, 570), 0, 0, 0);
                                        if(counter < 5)
                                        {
                                            timer = 6;
                                        } else
                                        {
                                            subState = MathUtil.random(0, 1);
                                            counter = 0;
                                            timer = pauses[subState];
                                        }
                                    } else if(subState == 1)
                                    {
                                        counter++;
                                        GameScreen.spawnBullet(this, 8192, 23, (fixedX >> 10) - 6, (fixedY >> 10) - 6, 512, 0, 0, 0);
                                        if(counter < 3)
                                        {
                                            timer = 15;
                                        } else
                                        {
                                            subState = MathUtil.random(0, 1);
                                            counter = 0;
                                            timer = pauses[subState];
                                        }
                                    }
                                }
                                // From rest the ship picks a random target height 64..224 units,
                                // stored in phase in fixed point, and a random horizontal
                                // direction.
                                if(state == 2)
                                {
                                    if(subState != 2)
                                    {
                                        phase = MathUtil.random(64, 224) << 10;
                                        vy = 1024;
                                        if(fixedY > phase)
                                            vy = -vy;
                                        vx = 1024;
                                        if(MathUtil.random(0, 1) == 1)
                                            vx = -1024;
                                        state = 1;
                                    } else
                                    {
                                        int angle = MathUtil.atan2(212 - (fixedX + StageLoader.offsetX >> 10), 36 - (fixedY >> 10));
                                        vx = 8 * MathUtil.cos(angle);
                                        vy = 8 * MathUtil.sin(angle);
                                        phase = 0;
                                        state = 0;
                                    }
                                }
                                // Horizontal speed grows 0.75 units per update up to 4; the ship
                                // turns back at screen x 208 and stops at 186. Vertical speed
                                // grows toward 6 until the target height is reached or passed,
                                // which returns it to rest.
                                if(state == 1)
                                {
                                    if(vx > 0)
                                    {
                                        if(vx < 4096)
                                            vx += 768;
                                        if(fixedX + StageLoader.offsetX >> 10 >= 208)
                                            vx = -1024;
                                    }
                                    if(vx < 0)
                                    {
                                        if(vx > -4096)
                                            vx -= 768;
                                        if(fixedX + StageLoader.offsetX >> 10 <= 186)
                                        {
                                            vx = 0;
                                            fixedX = 190464 - StageLoader.offsetX;
                                        }
                                    }
                                    if(vy > 0)
                                    {
                                        if(fixedY >= phase)
                                        {
                                            fixedY = phase;
                                            vy = 0;
                                            state = 2;
                                            break behaviour;
                                        }
                                    } else if(fixedY <= phase)
                                    {
                                        fixedY = phase;
                                        vy = 0;
                                        state = 2;
                                        break behaviour;
                                    }
                                    vy = MathUtil.abs(vy);
                                    if(vy < 6144)
                                        vy += 768;
                                    if(fixedY > phase)
                                        vy = -vy;
                                }
                            }
                        }
                    }
                } else if(kind == 5)
                {
                    // The frame eases one step per update toward 0 when level, 1 when moving down
                    // and 2 when moving up.
                    if(vy == 0)
                        phase = 0;
                    if(vy > 0)
                        phase = 1;
                    if(vy < 0)
                        phase = 2;
                    if(frame != phase)
                    {
                        if(frame > phase)
                            frame--;
                        else
                            frame++;
                    }
                    if(state == 4)
                    {
                        remove();
                    } else if(behavior == 0)
                    {
                        // Behavior 0 hovers 10 ticks in state 3 and then flies to a new random
                        // point as in setup. The flight ends after range updates or when both
                        // speeds are zero, and the position is clamped to x 10..screen width and y
                        // 20..140.
                        if(state == 3 && tick > 10)
                        {
                            int destX = MathUtil.random(10, 230) << 10;
                            int destY = MathUtil.random(20, 140) << 10;
                            range = MathUtil.random(8, 16);
                            vx = (destX - (fixedX + StageLoader.offsetX)) / range;
                            if(MathUtil.abs(vx) > 10240)
                                vx = vx > 0 ? 10240 : -10240;
                            vy = (destY - (fixedY + StageLoader.offsetY)) / range;
                            tick = 0;
                            state = 1;
                        }
                        if(state == 1)
                        {
                            range--;
                            if(fixedX + StageLoader.offsetX >> 10 < 10 && vx < 0)
                                vx = 0;
                            if(fixedX + StageLoader.offsetX >> 10 > GameScreen.SCREEN_WIDTH)
                            {
                                fixedX = 245760 - StageLoader.offsetX;
                                if(vx > 0)
                                    vx = 0;
                            }
                            if(fixedY + StageLoader.offsetY >> 10 < 20)
                            {
                                fixedY = 20480 - StageLoader.offsetY;
                                if(vy < 0)
                                    vy = 0;
                            }
                            if(fixedY + StageLoader.offsetY >> 10 > 140)
                            {
                                fixedY = 143360 - StageLoader.offsetY;
                                if(vy > 0)
                                    vy = 0;
                            }
                            if(range <= 0 || vx == 0 && vy == 0)
                            {
                                vx = 0;
                                vy = 0;
                                tick = 0;
                                range = 0;
                                state = 3;
                            }
                        }
                        // At most two aimed shots per ship, counted in counter.
                        if(timer <= 0 && status == 1 && counter < 2)
                        {
                            GameScreen.spawnBullet(this, 8192, 24, fixedX >> 10, (fixedY >> 10) + 8,
                                    MathUtil.atan2(target.fixedX - fixedX >> 10, target.fixedY - fixedY >> 10), 0, 0, facing != 0 ? 0 : 1);
                            counter++;
                            timer = fireDelay;
                        }
                    } else if(behavior == 1 && (facing != 1 || fixedX + alternateHitbox[2] + StageLoader.offsetX >> 10 <= GameScreen.SCREEN_WIDTH)
                            && (facing != 0 || fixedX + alternateHitbox[0] + StageLoader.offsetX >> 10 >= 0) && timer <= 0)
                    {
                        // Behavior 1 drops a shot every 60 updates, but only while the edge of its
                        // alternate box on its facing side is still on screen.
                        GameScreen.spawnBullet(this, 8192, 25, fixedX >> 10, (fixedY >> 10) + 18, 0, 2048, 0, facing != 0 ? 0 : 1);
                        timer = 60;
                    }
                } else if(kind == 6)
                {
                    // Once dead, after 16 updates a rewarded ship spawns item 60, or 61 when
                    // facing 1, and is then removed.
                    if(state == 4)
                    {
                        frame = 0;
                        if(tick >= 16)
                        {
                            if(reward > 0)
                            {
                                int item = 60;
                                if(facing == 1)
                                    item = 61;
                                GameScreen.spawnObject(null, 9, -1, -1, item, fixedX >> 10, fixedY >> 10);
                            }
                            remove();
                        }
                    } else if(entryMode == -1)
                    {
                        // Frames and the type 29 bullet follow the direction of motion, as for
                        // kind 3.
                        int dustX = 0;
                        if(vx < 0)
                        {
                            dustX = -2;
                            if(facing == 0)
                            {
                                frame = (frame + 1) % 3;
                            } else
                            {
                                frame--;
                                if(frame < 0)
                                    frame = 2;
                            }
                        } else if(vx > 0)
                        {
                            dustX = 2;
                            if(facing == 1)
                            {
                                frame = (frame + 1) % 3;
                            } else
                            {
                                frame--;
                                if(frame < 0)
                                    frame = 2;
                            }
                        }
                        if(vx != 0)
                            GameScreen.spawnBullet(this, 8192, 29, (fixedX >> 10) + dustX, fixedY >> 10, 0, 0, 0, 0);
                        if(state == 0)
                        {
                            // Two shots 4 updates apart, the second passing volley 1, then 50
                            // updates of idle.
                            if(timer == 0)
                            {
                                int muzzleX = -23;
                                if(facing == 1)
                                {
                                    muzzleX = 23;
                                    animTimer = 0;
                                }
                                counter++;
                                int volley = counter - 1;
                                if(volley < 0)
                                    counter = 0;
                                if(volley > 1)
                                    counter = 1;
                                GameScreen.spawnBullet(this, 8192, 19, (fixedX >> 10) + muzzleX, (fixedY >> 10) - 41, 512, 0, volley, facing);
                                if(counter < 2)
                                {
                                    timer = 4;
                                } else
                                {
                                    counter = 0;
                                    timer = 50;
                                    state = 2;
                                    tick = 0;
                                    frame = 0;
                                }
                            }
                        } else
                        {
                            // Idle first steers the ship back inside x 0..screen width, or 29..211
                            // for behavior 3, when it lies beyond an edge facing inward; it then
                            // moves on to state 3.
                            if(state == 2)
                            {
                                int minX = 0;
                                int maxX = GameScreen.SCREEN_WIDTH;
                                if(behavior == 3)
                                {
                                    minX = 29;
                                    maxX = 211;
                                }
                                if(fixedX + StageLoader.offsetX >> 10 < minX && facing == 1)
                                {
                                    vx = 2048;
                                    break behaviour;
                                }
                                if(fixedX + StageLoader.offsetX >> 10 > maxX && facing == 0)
                                {
                                    vx = -2048;
                                    break behaviour;
                                }
                                state = 3;
                            }
                            // Behavior 0 stands and fires once the player is ahead. Behavior 1
                            // drives toward the player for 30 updates and then fires. Behavior 2
                            // moves at 3 units per update while the player is on the side opposite
                            // its facing and fires otherwise. Behavior 3 fires on its timer.
                            if(state == 3)
                            {
                                if(behavior == 0)
                                {
                                    vx = 0;
                                    if((facing == 0 && GameScreen.player.fixedX < fixedX || facing == 1 && GameScreen.player.fixedX > fixedX) && timer <= 0)
                                    {
                                        state = 0;
                                        tick = 0;
                                        frame = 0;
                                        timer = 15;
                                        break behaviour;
                                    }
                                }
                                if(behavior == 1)
                                {
                                    vx = 2048;
                                    if(fixedX > GameScreen.player.fixedX)
                                        vx = -2048;
                                    state = 1;
                                    tick = 0;
                                    frame = 0;
                                    timer = 30;
                                    break behaviour;
                                }
                                if(behavior == 2)
                                {
                                    if(facing == 0 && GameScreen.player.fixedX > fixedX)
                                    {
                                        state = 1;
                                        vx = 3072;
                                        break behaviour;
                                    }
                                    if(facing == 1 && GameScreen.player.fixedX < fixedX)
                                    {
                                        state = 1;
                                        vx = -3072;
                                        break behaviour;
                                    }
                                    if(timer <= 0)
                                    {
                                        state = 0;
                                        tick = 0;
                                        frame = 0;
                                        vx = 0;
                                        timer = 15;
                                    }
                                    break behaviour;
                                }
                                if(behavior == 3)
                                {
                                    vx = 0;
                                    if(timer <= 0)
                                    {
                                        state = 0;
                                        tick = 0;
                                        frame = 0;
                                        timer = 15;
                                    }
                                    break behaviour;
                                }
                            }
                            if(state == 1)
                            {
                                if(StageLoader.world == 3 && vx != 0 && (groupId == 22 || groupId == 45) && fixedX + StageLoader.offsetX >> 10 >= -29
                                        && fixedX + StageLoader.offsetX >> 10 <= 269)
                                    vx = 0;
                                if(behavior == 1 && timer <= 0)
                                {
                                    state = 0;
                                    tick = 0;
                                    frame = 0;
                                    vx = 0;
                                    timer = 15;
                                }
                                if(behavior == 2)
                                {
                                    if(facing == 0 && GameScreen.player.fixedX < fixedX)
                                    {
                                        state = 2;
                                        vx = 0;
                                    } else if(facing == 1 && GameScreen.player.fixedX > fixedX)
                                    {
                                        state = 2;
                                        vx = 0;
                                    }
                                }
                            }
                        }
                    }
                } else if(kind == 7)
                {
                    // Same death as kind 6, spawning object type 10.
                    if(state == 4)
                    {
                        frame = 0;
                        if(tick >= 16)
                        {
                            if(reward > 0)
                            {
                                int item = 60;
                                if(facing == 1)
                                    item = 61;
                                GameScreen.spawnObject(null, 10, -1, -1, item, fixedX >> 10, fixedY >> 10);
                            }
                            remove();
                        }
                    } else if(entryMode == -1)
                    {
                        // Spawned every update with the ship as owner.
                        GameScreen.spawnBullet(this, 8192, 31, fixedX >> 10, fixedY >> 10, 0, 0, 0, facing);
                        // Behaviors 1 and 2 drive for 40 or 60 updates, and other nonzero
                        // behaviors keep the current timer; behavior 0 never drives.
                        if(state == 2 && behavior != 0)
                        {
                            if(behavior == 1)
                                timer = 40;
                            if(behavior == 2)
                                timer = 60;
                            vx = -2048;
                            if(facing == 1)
                                vx = 2048;
                            state = 1;
                        } else if(state == 1)
                        {
                            if(StageLoader.world == 3 && vx != 0 && (groupId == 22 || groupId == 45) && fixedX + StageLoader.offsetX >> 10 >= -29
                                    && fixedX + StageLoader.offsetX >> 10 <= 269)
                                vx = 0;
                            GameScreen.spawnBullet(this, 8192, 30, (fixedX >> 10) + 6, fixedY >> 10, 0, 0, 0, facing);
                            if(vx < 0)
                            {
                                if(facing == 0)
                                {
                                    frame = (frame + 1) % 3;
                                } else
                                {
                                    frame--;
                                    if(frame < 0)
                                        frame = 2;
                                }
                            } else if(facing == 1)
                            {
                                frame = (frame + 1) % 3;
                            } else
                            {
                                frame--;
                                if(frame < 0)
                                    frame = 2;
                            }
                            // At the end of the drive the ship stops and fires counter shots, two
                            // in all, each after fireDelay.
                            if(timer <= 0)
                            {
                                timer = fireDelay;
                                state = 0;
                                counter = 2;
                                frame = 0;
                                vx = 0;
                            }
                        } else if(timer <= 0 && counter > 0)
                        {
                            int muzzleX = -28;
                            int angle = 576;
                            if(facing == 1)
                            {
                                muzzleX = 28;
                                angle = 842;
                            }
                            GameScreen.spawnBullet(this, 8192, 20, (fixedX >> 10) + muzzleX, (fixedY >> 10) - 37, angle, 0, 0, 0);
                            timer = fireDelay;
                            counter--;
                        }
                    }
                }
            }
            // A ship whose flag 0x20 is clear after this update is removed; if it held the active
            // spawn step, the section counter advances first.
            if((flags & 0x20) == 0)
            {
                if(StageLoader.spawnStep == triggerRoom && StageLoader.isHitActive())
                {
                    StageLoader.sectionTimer++;
                    triggerRoom = -1;
                }
                remove();
            }
            // After removal the drop item spawns once, and a held step advances the section
            // counter while that step is active or paused.
            if(status == -1)
            {
                if(dropItem != -1)
                {
                    GameScreen.spawnItem(dropItem, fixedX >> 10, fixedY >> 10);
                    dropItem = -1;
                }
                if(triggerRoom == StageLoader.spawnStep && (StageLoader.isHitActive() || StageLoader.pauseTimer > 0))
                {
                    StageLoader.sectionTimer++;
                    triggerRoom = -1;
                }
                if(releaseLink != -1 && (StageLoader.isHitActive() || StageLoader.pauseTimer > 0) && spawnRoom == StageLoader.spawnStep)
                {
                    // release room entries that waited for this enemy
                    int entries[][] = roomSpawns[StageLoader.currentSection][StageLoader.spawnStep];
                    // Only entries not yet spawned are released; spawnFromRoom then starts their
                    // delay countdown.
                    for(int n = 0; n < entries.length; n++)
                    {
                        if(entries[n][19] == spawnIndex && entries[n][0] == 0)
                            entries[n][19] = -1;
                    }

                    return;
                }
            }
            return;
        }
        catch(Exception ex)
        {
            return;
        }
    }

    /**
     * Draws the ship while it is live and the lowest flag bit is set. Bosses draw each visible
     * part with sortKey Integer.MAX_VALUE from its animation step, shifted by shakeY, plus the
     * kind 9 beam line. Regular ships draw the pieces of their current frame and then their parts.
     * Exceptions are swallowed.
     */
    public final void render()
    {
        try
        {
            if(status > 0 && (flags & 1) != 0)
            {
                if(kind >= 8)
                {
                    int screenX = fixedX + StageLoader.offsetX >> 10;
                    int screenY = (fixedY + StageLoader.offsetY >> 10) + shakeY;
                    // Bosses draw only while flag 0x20 is set.
                    if((flags & 0x20) != 0)
                    {
                        for(int n = 0; n < parts.length; n++)
                        {
                            if((parts[n].flags & 1) != 0 && parts[n].sortKey == Integer.MAX_VALUE)
                            {
                                int step[] = animations[kind][parts[n].animation][parts[n].frame];
                                int frameIndex = step[0];
                                for(int m = 0; m < frameParts[kind][frameIndex].length; m++)
                                {
                                    int piece[] = frameParts[kind][frameIndex][m];
                                    boolean mirrored = false;
                                    int image;
                                    // Images come in pairs, the second being the flashed one, so
                                    // the index is doubled and flash added. Types 20 and 21 add
                                    // flash to the plain index, and types 17, 18, 19 and 22 use
                                    // flash to mirror instead.
                                    if(parts[n].type != 20 && parts[n].type != 21)
                                        image = (piece[0] << 1) + parts[n].flash;
                                    else
                                        image = piece[0] + parts[n].flash;
                                    if(parts[n].type == 17 || parts[n].type == 18 || parts[n].type == 19 || parts[n].type == 22)
                                    {
                                        image = piece[0];
                                        mirrored = parts[n].flash == 1;
                                    }
                                    int baseX = screenX + (parts[n].fixedX >> 10);
                                    int offsetX = piece[1] + step[1];
                                    int baseY = screenY + (parts[n].fixedY >> 10);
                                    int offsetY = piece[2] + step[2];
                                    // A mirrored piece shifts by one extra unit when its scaled
                                    // width is odd.
                                    int oddWidth = SpriteBank.scale(SpriteBank.getSpriteWidth(parts[n].type, image)) % 2;
                                    // The locals screenX and screenY shadow the inherited fields,
                                    // so the fields are written through this.
                                    this.screenX = SpriteBank.scale(baseX) + (parts[n].facing == 0 ? offsetX : -(offsetX + oddWidth));
                                    this.screenY = SpriteBank.scale(baseY) + offsetY;
                                    SpriteBank.drawSpriteAtEx(parts[n].type, image, this.screenX, this.screenY, parts[n].facing, mirrored);
                                }

                            }
                        }

                        if(kind == 9 && hp > 0 && parts[2].state == 3)
                        {
                            // aiming line grows while the beam charges
                            int length = 280 - (parts[2].timer << 4);
                            int lineX = screenX + (parts[2].fixedX >> 10);
                            int lineY = screenY + (parts[2].fixedY >> 10);
                            // The line grows as part 2's timer falls, clamped to 0..140 plus 8
                            // once visible: at timer 12, 280 - 192 = 88 gives 96.
                            if(length < 0)
                                length = 0;
                            if(length > 140)
                                length = 140;
                            if(length > 0)
                                length += 8;
                            SpriteBank.setColor(0xff0000);
                            SpriteBank.drawLine(lineX, lineY - 2, lineX, lineY + length);
                        }
                        return;
                    }
                    return;
                }
                int animKind = kind;
                // Dead kinds 0 and 1 draw with kind 2's animations, always in pose 2.
                if(state == 4 && (kind == 0 || kind == 1))
                {
                    animKind = 2;
                    pose = 2;
                }
                int animIndex = pose != 2 ? poseAnims[pose] : stateAnims[state];
                int step[] = animations[animKind][animIndex][frame];
                int frameIndex = step[0];
                int pieces[][] = frameParts[animKind][frameIndex];
                // Kind 7 draws an extra image 13 units toward its facing side, at the first
                // piece's height.
                if(kind == 7 && state != 4)
                {
                    int gunX = 13;
                    if(facing == 1)
                        gunX = -13;
                    screenX = SpriteBank.scale((fixedX + StageLoader.offsetX >> 10) + gunX);
                    screenY = SpriteBank.scale((fixedY + StageLoader.offsetY >> 10) - 19) + pieces[0][2];
                    SpriteBank.drawSpriteAt(23, 40, screenX, screenY, facing);
                }
                for(int n = 0; n < pieces.length; n++)
                {
                    int image = pieces[n][0];
                    int offsetX = pieces[n][1] + step[1];
                    // Facing 1 mirrors each piece by negating its x offset.
                    if(facing == 1)
                        offsetX = -offsetX;
                    screenX = SpriteBank.scale(fixedX + StageLoader.offsetX >> 10) + offsetX;
                    screenY = SpriteBank.scale(fixedY + StageLoader.offsetY >> 10) + pieces[n][2] + step[2];
                    SpriteBank.drawSpriteAt(animKind + 23, image, screenX, screenY, facing);
                }

                // A thrown rider draws from kind 0 animation 19 using its own frame.
                if(kind == 0 && variant != 0 && parts[0] != null && parts[0].flags == 1 && parts[0].state == 1 && parts[0].status != -1)
                {
                    int partStep[] = animations[0][19][parts[0].frame];
                    int partPieces[][] = frameParts[0][partStep[0]];
                    int image = partPieces[0][0];
                    screenX = SpriteBank.scale(parts[0].fixedX + StageLoader.offsetX >> 10) + partPieces[0][1] + partStep[1];
                    screenY = SpriteBank.scale(parts[0].fixedY + StageLoader.offsetY >> 10) + partPieces[0][2] + partStep[2];
                    SpriteBank.drawSpriteAt(23, image, screenX, screenY, facing);
                }
                if(kind == 1)
                {
                    if(parts[0] != null && parts[0].status != -1 && parts[0].flags == 1)
                    {
                        // Part 0 uses kind 1 animation 0 and part 1 uses animation 7, both drawn
                        // from bank 24.
                        int partStep[] = animations[1][0][parts[0].frame];
                        int partPieces[][] = frameParts[1][partStep[0]];
                        int image = partPieces[0][0];
                        screenX = SpriteBank.scale(parts[0].fixedX + StageLoader.offsetX >> 10) + partPieces[0][1] + partStep[1];
                        screenY = SpriteBank.scale(parts[0].fixedY + StageLoader.offsetY >> 10) + partPieces[0][2] + partStep[2];
                        SpriteBank.drawSpriteAt(24, image, screenX, screenY, facing);
                    }
                    if(variant == 1 && parts[1] != null && parts[1].flags == 1)
                    {
                        int partStep[] = animations[1][7][parts[1].frame];
                        int partPieces[][] = frameParts[1][partStep[0]];
                        int image = partPieces[0][0];
                        screenX = SpriteBank.scale(parts[1].fixedX + StageLoader.offsetX >> 10) + partPieces[0][1] + partStep[1];
                        screenY = SpriteBank.scale(parts[1].fixedY + StageLoader.offsetY >> 10) + partPieces[0][2] + partStep[2];
                        SpriteBank.drawSpriteAt(24, image, screenX, screenY, facing);
                    }
                }
                // The turret follows the body until death. Its x offset is multiplied by 0 when it
                // faces 0 and by -1 otherwise.
                if(kind == 3 && parts[0] != null)
                {
                    if(state != 4)
                    {
                        parts[0].fixedX = fixedX;
                        parts[0].fixedY = fixedY;
                    }
                    int sign = parts[0].facing == 0 ? 0 : -1;
                    int partStep[] = animations[kind][1][parts[0].frame];
                    int partPieces[][] = frameParts[kind][partStep[0]];
                    int image = partPieces[0][0];
                    int offsetX = (partPieces[0][1] + partStep[1]) * sign;
                    screenX = SpriteBank.scale(parts[0].fixedX + StageLoader.offsetX >> 10) + offsetX;
                    screenY = SpriteBank.scale(parts[0].fixedY + StageLoader.offsetY >> 10) + partPieces[0][2] + partStep[2];
                    SpriteBank.drawSpriteAt(26, image, screenX, screenY, parts[0].facing);
                }
                if(kind == 4)
                {
                    // The frame cycles with tick through eight steps of animation 0, so that
                    // animation needs at least eight steps; mirrored offsets add one unit.
                    int partStep[] = animations[kind][0][tick % 8];
                    int partPieces[][] = frameParts[kind][partStep[0]];
                    int image = partPieces[0][0];
                    int offsetX = partPieces[0][1] + partStep[1];
                    if(facing == 1)
                        offsetX = -offsetX + 1;
                    screenX = SpriteBank.scale(fixedX + StageLoader.offsetX >> 10) + offsetX;
                    screenY = SpriteBank.scale(fixedY + StageLoader.offsetY >> 10) + partPieces[0][2] + partStep[2];
                    SpriteBank.drawSpriteAt(27, image, screenX, screenY, facing);
                }
                if(kind == 5)
                {
                    // The same overlay as kind 4, cycling six steps.
                    int partStep[] = animations[kind][0][tick % 6];
                    int partPieces[][] = frameParts[kind][partStep[0]];
                    int image = partPieces[0][0];
                    int offsetX = partPieces[0][1] + partStep[1];
                    if(facing == 1)
                        offsetX = -offsetX;
                    screenX = SpriteBank.scale(fixedX + StageLoader.offsetX >> 10) + offsetX;
                    screenY = SpriteBank.scale(fixedY + StageLoader.offsetY >> 10) + partPieces[0][2] + partStep[2];
                    SpriteBank.drawSpriteAt(28, image, screenX, screenY, facing);
                    return;
                }
                return;
            }
            return;
        }
        catch(Exception ex)
        {
            return;
        }
    }

    /**
     * Builds the boss for the current world. It takes the kind from bossKinds and clears leftover
     * parts. It then sets the boss up at its spawn point with its first box, the hp for the
     * difficulty and cleared fields, and creates that kind's parts and animations. In world 5 the
     * kind becomes 11, 12 or 13 by adding variantOffset. checkBossTrigger calls it on
     * GameScreen.boss.
     */
    public final void initBoss(int variantOffset)
    {
        int stageIndex = StageLoader.world - 1;
        // World 4 maps to kind 0, for which no branch below builds parts.
        int bossKinds[] = {
            8, 9, 10, 0, 11
        };
        if(parts != null)
        {
            for(int n = 0; n < parts.length; n++)
                parts[n] = null;

            parts = null;
        }
        shakeX = 0;
        shakeY = 0;
        // The type is 17 plus the kind minus 8, and the spawn point is given in whole units.
        super.setup(4, 17 + (bossKinds[stageIndex] - 8), 4641, spawnPoints[stageIndex][0], spawnPoints[stageIndex][1], 0, bossBoxes[stageIndex][0], bossBoxes[stageIndex][0], StageLoader.limits);
        kind = bossKinds[stageIndex];
        hp = bossHp[stageIndex][GameScreen.difficulty];
        spawnIndex = 0;
        behavior = 0;
        flash = 0;
        flashTimer = -1;
        // Setting drop, trigger and link fields to -1 leaves the regular-ship bookkeeping of
        // update inactive for bosses.
        collisionMask = 20480;
        target = GameScreen.player;
        state = 2;
        mode = 0;
        spawnRoom = -1;
        shotType = -1;
        retreatTimer = -1;
        dropItem = -1;
        triggerRoom = -1;
        releaseLink = -1;
        specialHit = -1;
        dying = false;
        // Kind 8 enters moving left at 2 units per update. Part 0 carries the movement animation
        // and the prisoner flag in counter, part 1 the cannon pose, and part 2 is shown only on
        // death through poseAnims.
        if(kind == 8)
        {
            StageLoader.setScroll(-1024);
            vx = -2048;
            entryMode = 0;
            parts = new Sprite[3];
            parts[0] = new Sprite();
            parts[0].setup(-1, type, 1, 0, 0, 0, null, null, null);
            parts[0].animation = 1;
            parts[0].timer = 0;
            parts[0].counter = 1;
            parts[1] = new Sprite();
            parts[1].setup(-1, type, 1, 0, 0, 0, null, null, null);
            parts[1].animation = 3;
            parts[2] = new Sprite();
            parts[2].setup(-1, type, 0, 0, 0, 0, null, null, null);
            parts[2].animation = 6;
            poseAnims = new int[1];
            poseAnims[0] = 2;
            return;
        }
        // Kind 9: arms 0 and 1, beam part 2, and guns 3 and 4, which start aiming with 45-update
        // timers; part 5 is the death piece.
        if(kind == 9)
        {
            entryMode = 0;
            vx = 1024;
            vy = 1024;
            parts = new Sprite[6];
            for(int n = 5; n >= 0; n--)
                parts[n] = new Sprite();

            parts[0].setup(-1, type, 1, -45, -30, 0, null, null, null);
            parts[0].animation = 3;
            parts[1].setup(-1, type, 1, 45, -30, 0, null, null, null);
            parts[1].animation = 2;
            parts[2].setup(-1, type, 1, 0, 0, 0, null, null, null);
            parts[2].animation = 4;
            parts[2].state = 2;
            parts[2].timer = 45;
            parts[3].setup(-1, type, 1, -67, -39, 0, null, null, null);
            parts[3].animation = 1;
            parts[3].state = 2;
            parts[3].timer = 45;
            parts[4].setup(-1, type, 1, 67, -41, 0, null, null, null);
            parts[4].animation = 0;
            parts[4].state = 2;
            parts[4].timer = 45;
            parts[5].setup(-1, type, 0, 0, 0, 0, null, null, null);
            parts[5].animation = 5;
            poseAnims = new int[1];
            poseAnims[0] = 5;
            return;
        }
        // Kind 10: cannons 0 and 3, height selector 1 and main gun 2 with counter 2 and timer 45.
        // Parts 4 and 5 use sortKey 32768 and take their frame from initPartFrames; part 6 is the
        // death piece. The active spawn line starts 44 units behind.
        if(kind == 10)
        {
            StageLoader.activeSpawn = fixedX + StageLoader.offsetX - 45056;
            entryMode = 0;
            parts = new Sprite[7];
            for(int n = parts.length - 1; n >= 0; n--)
                parts[n] = new Sprite();

            parts[0].setup(-1, type, 1, 0, -43, 0, null, null, null);
            parts[0].animation = 3;
            parts[0].state = 3;
            parts[0].counter = 2;
            parts[1].setup(-1, type, 1, 0, 0, 0, null, null, null);
            parts[1].animation = 1;
            parts[1].state = 2;
            parts[2].setup(-1, type, 1, 0, -43, 0, null, null, null);
            parts[2].animation = 0;
            parts[2].state = 2;
            parts[2].counter = 2;
            parts[2].timer = 45;
            parts[3].setup(-1, type, 1, 0, -43, 0, null, null, null);
            parts[3].animation = 2;
            parts[3].state = 3;
            parts[4].setup(32768, type, 1, fixedX >> 10, fixedY >> 10, 0, null, null, null);
            parts[4].animation = 5;
            initPartFrames(4);
            parts[5].setup(32768, type, 1, fixedX >> 10, fixedY >> 10, 0, null, null, null);
            parts[5].animation = 6;
            initPartFrames(5);
            parts[6].setup(-1, type, 0, 0, 0, 0, null, null, null);
            parts[6].animation = 4;
            poseAnims = new int[1];
            poseAnims[0] = 6;
            return;
        }
        if(kind == 11)
        {
            // Sections 0, 1 and 2 from checkBossTrigger give kinds 11, 12 and 13, and the type
            // moves with the kind.
            kind += variantOffset;
            type += variantOffset;
            if(kind == 11)
            {
                parts = new Sprite[5];
                for(int n = parts.length - 1; n >= 0; n--)
                    parts[n] = new Sprite();

                parts[0].setup(-1, type, 1, 0, 0, 0, null, null, null);
                parts[0].animation = 0;
                parts[1].setup(-1, type, 1, 0, 0, 0, null, null, null);
                parts[1].animation = 1;
                parts[2].setup(-1, type, 1, 0, 0, 0, null, null, null);
                parts[2].animation = 2;
                parts[2].subState = 0;
                parts[3].setup(32768, type, 1, 0, 0, 0, null, null, null);
                parts[3].animation = 3;
                initPartFrames(3);
                // initPartFrames doubles the image index, so halving it leaves the plain index for
                // these parts.
                parts[3].frameIndex >>= 1;
                parts[4].setup(512, type, 0, 0, 0, 0, null, null, null);
                parts[4].animation = 1;
                initPartFrames(4);
                parts[4].frameIndex >>= 1;
                GameScreen.spawnObject(this, 8, -1, -1, 32, fixedX + StageLoader.offsetX >> 10, fixedY + StageLoader.offsetY >> 10);
                // counter is the number of rooms in section variantOffset, and update spends one
                // per descent.
                counter = roomSpawns[variantOffset].length;
                entryMode = 0;
                return;
            }
            if(kind == 12)
            {
                state = 2;
                // Kind 12 reads spawn point row 4 plus variantOffset, which is row 5.
                fixedX = spawnPoints[stageIndex + variantOffset][0] << 10;
                fixedY = spawnPoints[stageIndex + variantOffset][1] << 10;
                parts = new Sprite[1];
                parts[0] = new Sprite();
                parts[0].setup(-1, type, 1, 0, 0, 0, null, null, null);
                parts[0].animation = 0;
                return;
            }
            if(kind == 13)
            {
                // Kind 13 reads its hp and spawn point from row 6.
                hp = bossHp[6][GameScreen.difficulty];
                fixedX = spawnPoints[6][0] << 10;
                fixedY = spawnPoints[6][1] << 10;
                timer = 0;
                entryMode = 0;
                parts = new Sprite[6];
                for(int n = 0; n < parts.length; n++)
                    parts[n] = new Sprite();

                parts[0].setup(-1, type, 1, 0, 0, 0, null, null, null);
                parts[0].animation = 0;
                parts[1].setup(32768, type, 1, fixedX >> 10, fixedY >> 10, 0, null, null, null);
                parts[1].animation = 1;
                initPartFrames(1);
                // Part 2 starts at (110,-68) and slides to 42 during the entrance; part 3, placed
                // at (106,-71), is shown by the mode 2 entrance.
                parts[2].setup(-1, type, 0, 110, -68, 0, null, null, null);
                parts[2].animation = 2;
                parts[2].state = 2;
                parts[2].counter = 0;
                parts[3].setup(-1, type, 0, 106, -71, 0, null, null, null);
                parts[3].animation = 3;
                parts[3].counter = 0;
                parts[3].vx = 0;
                parts[3].vy = 0;
                parts[4].setup(-1, type, 1, 0, 0, 0, null, null, null);
                parts[4].animation = 4;
                parts[5].setup(-1, type, 0, 0, 0, 0, null, null, null);
                parts[5].animation = 5;
                poseAnims = new int[1];
                poseAnims[0] = 5;
                return;
            }
        }
    }

    /**
     * Called with the current section and scroll column. It loads and drops sprite banks at fixed
     * columns, and at other columns starts or removes the boss, guarded by bossSpawned so each
     * column acts once. Section 0 column 16 starts a boss; section 1 removes it at 50 and starts
     * another at 64; section 2 removes that one at 97 and starts the last at 122, also setting
     * GameScreen.bossActive.
     */
    public static void checkBossTrigger(int section, int column)
    {
        // Bank loads and discards depend only on the column, whatever the section.
        if(column == 42)
            SpriteBank.discard(20);
        else if(column == 52)
            SpriteBank.loadSprite(27);
        else if(column == 54)
            SpriteBank.loadSprite(28);
        else if(column == 76)
        {
            SpriteBank.discard(23);
            SpriteBank.discard(27);
        } else if(column == 129)
        {
            SpriteBank.discard(28);
            SpriteBank.discard(26);
        } else if(column == 121)
        {
            SpriteBank.loadSprite(22);
        }
        if(section == 0 && column == 16)
        {
            if(!bossSpawned)
            {
                bossSpawned = true;
                GameScreen.boss.initBoss(section);
                return;
            }
        } else if(section == 1 && column == 50)
        {
            if(bossSpawned)
            {
                GameScreen.boss.remove();
                SpriteBank.loadSprite(21);
                bossSpawned = false;
                return;
            }
        } else if(section == 1 && column == 64)
        {
            if(!bossSpawned)
            {
                GameScreen.boss.initBoss(section);
                bossSpawned = true;
                return;
            }
        } else if(section == 2 && column == 97)
        {
            if(bossSpawned)
            {
                GameScreen.boss.remove();
                SpriteBank.discard(21);
                bossSpawned = false;
                return;
            }
        } else if(section == 2 && column == 122 && !bossSpawned)
        {
            GameScreen.bossActive = true;
            GameScreen.boss.initBoss(section);
            bossSpawned = true;
        }
    }

    /**
     * Clears the boss flag, so the next trigger column spawns a boss again.
     */
    public static void resetBossTrigger(boolean unused)
    {
        bossSpawned = false;
    }

    /**
     * Sets the part's frameIndex to twice the image of the first piece of its animation's first
     * step, and its offsets to that piece's offset plus the step offset.
     */
    private void initPartFrames(int index)
    {
        int step[] = animations[kind][parts[index].animation][0];
        int piece[] = frameParts[kind][step[0]][0];
        parts[index].frameIndex = piece[0] << 1;
        parts[index].offsets = new int[2];
        parts[index].offsets[0] = piece[1] + step[1];
        parts[index].offsets[1] = piece[2] + step[2];
    }
}
