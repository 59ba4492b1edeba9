/*
 * Drives many kinds of short-lived sprites from one class. The kind is held in animState, and
 * every per-kind property is looked up in parallel 44-entry tables indexed by it. setup reads
 * those tables, applies per-kind special cases and picks a target for homing kinds; kinds flagged
 * for it die at once when spawned into terrain or an overlapping object. Each frame, update
 * advances animation, runs per-kind state machines, steers homing kinds by turning the heading
 * kept in animTimer, and on death spawns impact effects and adjusts shared counters. onCollide and
 * overlapsAlternateBox apply damage, and render draws the kinds that need more than the inherited
 * drawing.
 */
package game;

public final class UnitActor extends Sprite
{
    private static final int GREEN = 65280;
    private static final int RED = 16711680;
    private static final int YELLOW = 16776960;
    /**
     * Cycled by tick % 3 in render, so kinds 6 and 36 change colour every frame.
     */
    private static final int[] tintColors = {RED, GREEN, YELLOW};
    /**
     * Three ramps of three colours each: kind 42 picks a ramp by (tick - 1) % 3 and fills
     * flashBoxes[i] with entry i of that ramp.
     */
    private static final int[][] colorRamps = {{1099992, 8452344, 16777215}, {43064, 55376, 63672}, {15243328, 15790200, 16777215}};
    /**
     * Pixel rectangles {x, y, width, height} drawn by render for kind 6, indexed by heading >> 8
     * (one per quarter turn); entry 4 is the empty box used once a kind-6 segment has been
     * blocked.
     */
    private static final int[][] boundsByDir = {{0, -1, 16, 2}, {-1, 0, 2, 16}, {-16, -1, 16, 2}, {-1, -16, 2, 16}, {0, 0, 0, 0}};
    /**
     * Rectangles that render stacks for kind 36, drawing entries animIndex down to 0, each 8
     * pixels taller than stored.
     */
    private static final int[][] turretBoxes = {{-1, -2, 4, 140}, {-2, -2, 6, 140}, {-3, -1, 8, 140}, {-4, 0, 10, 140}};
    /**
     * Three nested bands filled by kind 42, one colour from the chosen ramp per band.
     */
    private static final int[][] flashBoxes = {{-240, -3, 240, 6}, {-240, -2, 240, 4}, {-240, -1, 240, 2}};
    /**
     * Kind 4's alternateHitbox while its animation is on frame 1, chosen by heading >> 8; values
     * are multiples of 1024, the same fixed-point scale as positions.
     */
    private static final int[][] boxesByDir = {{0, -20480, 65536, 20480}, {-20480, 0, 20480, 65536}, {-65536, -20480, 0, 20480}, {-20480, -65536, 20480, 0}};
    /**
     * Kind 40 takes trailBoxes[animIndex / 2] as both hitboxes while diving; its animIndex is even
     * and at most 8, so indexes 0 to 4 are reached there.
     */
    private static final int[][] trailBoxes = {{-16384, -4096, -2048, 6144}, {-14336, -1024, -2048, 9216}, {-10240, 1024, -1024, 13312}, {-8192, 3072, 1024, 15360}, {-4096, 3072, 6144, 15360}, 
        {2048, -4096, 16384, 6144}, {2048, -1024, 14336, 9216}, {1024, 1024, 10240, 13312}, {-1024, 3072, 8192, 15360}, {-6144, 3072, 4096, 15360}};
    /**
     * activeArea for kind 40 until it starts its dive, when it is swapped for StageLoader.limits.
     */
    private static final int[] rangeBox = {-128, -128, 368, 368};
    /**
     * Kind 36's alternateHitbox grows one entry per update, ending at entry 3.
     */
    private static final int[][] smokeBoxes = {{-1024, -2048, 2048, 143360}, {-2048, -2048, 3072, 143360}, {-3072, -2048, 4096, 143360}, {-4096, -2048, 5120, 143360}};
    private static final int[] pitBox = {-245760, -3072, 0, 3072};
    /**
     * Entry 0 doubles as the bounds for kind 20 in frameBounds.
     */
    private static final int[][] bodyBoxes = {{-14336, -6144, 13312, 4096}, {-14336, -6144, 13312, 4096}, {-9216, -9216, 7168, 6144}, {-7168, -10240, 5120, 9216}, {-6144, -10240, 4096, 9216}, 
        {-8192, -9216, 6144, 8192}, {-6144, -10240, 5120, 9216}, {-5120, -10240, 7168, 8192}, {-7168, -9216, 9216, 7168}, {-13312, -6144, 12288, 5120}};
    /**
     * Bounds per kind, passed to super.setup as both box arguments; entries 7 and 11 are null, and
     * some rows reuse the other tables' first entries.
     */
    private static final int[][] frameBounds = {{-8192, -8192, 8192, 8192}, {-4096, -4096, 4096, 4096}, {-4096, -4096, 4096, 4096}, {-4096, -4096, 4096, 4096}, boxesByDir[0], {-8192, -8192, 8192, 8192}, {-4096, -4096, 4096, 4096}, null, {-4096, -4096, 4096, 4096}, {-4096, -4096, 4096, 4096}, {-8192, -8192, 8192, 8192}, null, {-8192, -16384, 8192, 16384}, Hero.hitboxes[0], {-4096, -10240, 4096, 8192}, {-3072, -6144, 3072, 0}, {-8192, -8192, 7168, 7168}, {-5120, -5120, 5120, 5120}, {-6144, -12288, 6144, 0}, {-23552, -11264, 23552, 11264}, bodyBoxes[0], {-6144, -12288, 6144, 13312}, {-22528, -8192, 7168, 8192}, {-22528, -8192, 7168, 8192}, {-7168, -7168, 25600, 8192}, {-25600, -7168, -7168, 8192}, {-8192, -8192, 8192, 8192}, {-14336, -17408, 14336, 17408}, {-30720, -22528, 31744, 0}, {-32768, -22528, 32768, 0}, {-32768, -28672, 34816, 0}, {-43008, -69632, -12288, 0}, {-43008, -69632, 20480, -53248}, {-53248, -22528, 0, 0}, {-16384, -9216, 16384, 9216}, {0, -4096, 24576, 4096}, smokeBoxes[0], {-4096, -4096, 4096, 4096}, {-11264, -11264, 11264, 11264}, {-10240, -4096, 10240, 4096}, trailBoxes[0], {-11264, -11264, 11264, 11264}, pitBox, {-5120, -5120, 5120, 5120}};
    /**
     * Starting hp per kind; it only matters in onCollide for kinds whose flags include 0x100, and
     * it is also the damage dealt in overlapsAlternateBox.
     */
    private static final int[] hitPointsByType = {
        0, 1, 1, 3, 18, 2, 1, 0, 1, 0,
        15, 7, 5, 1, 1, 1, 1, 1, 1, 1,
        1, 3, 2, 5, 2, 2, 1, 1, 1, 1,
        1, 1, 1, 1, 5, 1, 1, 1, 1, 1,
        1, 1, 1, 1
    };
    /**
     * Animation mode per kind: 0 means update never advances frames by itself, 1 loops, and 2
     * plays once and kills the actor when the index wraps back to 0.
     */
    private static final int[] loopModes = {
        1, 0, 0, 1, 2, 2, 2, 2, 0, 0,
        0, 2, 2, 2, 1, 1, 1, 1, 1, 1,
        0, 1, 1, 1, 1, 1, 2, 2, 2, 2,
        2, 2, 2, 2, 0, 1, 0, 1, 1, 0,
        0, 1, 0, 0
    };
    /**
     * Flags given to super.setup. Bits read here: 0x4 (test for overlaps at spawn, die on any
     * hit), 0x40 (terrain test at spawn), 0x100 (take hp damage), 0x10000 (ignore objects whose
     * collisionMask has 0x1000 at spawn) and 0xC000 (masked for sortKey 0x1000 collisions).
     */
    private static final int[] flagsByType = {
        16453, 16453, 16453, 16453, 16385, 16385, 16452, 1, 16453, 81989,
        16453, 49152, 16388, 49152, 8261, 8261, 8261, 8261, 8261, 8261,
        8517, 8517, 8453, 8453, 8453, 1057093, 40964, 40964, 40960, 40960,
        40960, 40960, 40960, 40960, 8517, 8517, 8192, 8261, 8261, 8197,
        8517, 8257, 8192, 8261
    };
    /**
     * Effect spawned on death; -1 means none.
     */
    private static final int[] impactEffects = {
        2, 6, 6, 8, -1, -1, 7, -1, 6, 2,
        -1, -1, 0, -1, 0, 6, 0, 6, 0, 0,
        0, 0, 0, 0, 0, 0, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, 0, -1, 6, 0, 0,
        0, -1, -1, 7
    };
    /**
     * Initial speed, multiplied by cos and sin of the heading to get vx and vy.
     */
    private static final int[] speedByType = {
        16, 16, 16, 0, 0, 12, 16, 0, 16, 12,
        0, 0, 0, 0, 0, 6, 6, 6, 6, 8,
        4, 0, 0, 0, 4, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 10, 8, 0, 16, 12, 16,
        16, 0, 0, 10
    };
    /**
     * Frames of age to wait before the next animation frame. The array is static and written by
     * kind 16, so every live kind-16 actor shares whichever delay was stored last.
     */
    private static final int[] frameDelays = {
        2, 0, 0, 1, 1, 1, 1, 1, 0, 4,
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 0, 2, 1, 1, 1, 0,
        1, 1, 1, 3
    };
    /**
     * Frame ids per kind, indexed by animIndex; the row length sets where looping and one-shot
     * animations wrap.
     */
    private static final int[][] frameSequences = {
        {23, 24, 25, 26, 27, 28, 29, 30},
        {0, 1},
        {2, 3, 4},
        {5, 6},
        {7, 8, 9, 10},
        {11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22},
        {0},
        {32},
        {33, 34, 35, 36, 37},
        {38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49},
        {52, 50, 51},
        {0},
        {0},
        {0},
        {53, 54, 55, 56, 57, 58, 59, 60},
        {61, 62, 63},
        {117, 118, 119, 120, 121, 122, 123, 124},
        {64, 65, 66},
        {67, 68},
        {69, 70},
        {71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81},
        {82, 83},
        {84, 85},
        {84, 85},
        {86, 87},
        {86, 87},
        {0},
        {0},
        {0},
        {0},
        {0},
        {0},
        {0},
        {0},
        {88, 89, 90},
        {91, 92},
        {0},
        {93, 94},
        {95, 96, 97, 98, 99, 100},
        {101},
        {102, 103, 104, 105, 106, 107, 108, 109, 110, 111},
        {95, 96, 97, 98, 99, 100},
        {0},
        {116, 115, 114, 113, 112}
    };
    /**
     * Muzzle flash pixel offsets for kind 20, indexed by its animIndex 0 to 9; the x value is
     * multiplied by scale so mirrored frames flip it.
     */
    private static final int[][] shotOffsets = {{-21, -1}, {-21, 4}, {-13, 13}, {-7, 16}, {0, 18}, {12, -16}, {1, -17}, {-7, -17}, {-12, -14}, {-20, -4}};
    /**
     * Speed multiplier for seeking and accelerating kinds; kind 16 instead stores a frame delay in
     * it.
     */
    private int speed;
    private Sprite target;
    private int impactEffect;
    /**
     * Owner's position at the last update, so kind 4 can move by the owner's change in position.
     */
    private int lastX;
    private int lastY;
    /**
     * Kind 10's last four previous positions, newest at index 0, allocated only for that kind.
     */
    private int[] trailX;
    private int[] trailY;
    /**
     * Fixed-point x offset added to the target's x when steering; only kind 40 sets it.
     */
    private int aimOffset;
    /**
     * Homing switch; steering in update also needs the kind to be in its seek list.
     */
    private boolean seeking;

    /**
     * Parameters are reused as state: animState holds the kind, animTimer the heading (0 to 1023,
     * a quarter turn being 256, since heading >> 8 indexes four-entry tables), and animIndex the
     * start frame. The actor may set status -1 here, so callers should check it after setup.
     */
    public final void setup(int parentType, int actorType, int x, int y, int angle, int fallGravity, int startFrame, int transform)
    {
        super.setup(parentType, 8, flagsByType[actorType], x, y, fallGravity, frameBounds[actorType], frameBounds[actorType], null);
        this.animState = actorType;
        this.animTimer = angle;
        this.animIndex = startFrame;
        this.transform = transform;
        this.hp = hitPointsByType[actorType];
        this.speed = speedByType[actorType];
        // Heading-based velocity; kinds listed in update's seek list recompute this every frame.
        this.vx = speed * MathUtil.cos(angle);
        this.vy = speed * MathUtil.sin(angle);
        this.anchor = 3;
        flags |= 0x20;
        this.collisionMask = 2;
        this.target = null;
        this.impactEffect = impactEffects[actorType];
        this.frameIndex = frameSequences[actorType][startFrame];
        aimOffset = 0;
        this.seeking = false;
        if (parentType == 0x1000) {
            collisionMask |= 0x2000;
        }
        if (parentType == 0x2000) {
            collisionMask |= 0x5000;
        }
        if (actorType == 0 || actorType == 9) {
            this.maxVelocityY = 16384;
        }
        if (actorType == 3 || actorType == 10) {
            this.seeking = true;
            // lock onto the nearest target inside the firing cone
            int bestDist = 240;
            for (Sprite e = GameScreen.objectList.next; e != GameScreen.objectList; e = e.next) {
                // Only objects with flag 0x200 and an alternateHitbox are candidates; the aim
                // point is the object's y plus half of alternateHitbox[1], in whole pixels after
                // >> 10.
                if ((e.flags & 0x200) != 0 && e.alternateHitbox != null) {
                    int dx = e.fixedX - this.fixedX >> 10;
                    int dy = e.fixedY + (e.alternateHitbox[1] >> 1) - this.fixedY >> 10;
                    int angleDiff;
                    int dist;
                    // Cone is 192 either side of the heading. For heading 0 only, a bearing of 836
                    // or more also counts, covering the wrap: bearing 900 gives a difference of
                    // 900, which is accepted. Only a strictly closer target replaces the current
                    // one, and anything 240 pixels or more away is ignored; if none qualifies,
                    // target stays null and the missile flies straight.
                    if (((angleDiff = MathUtil.abs(angle - MathUtil.atan2(dx, dy))) <= 192 || angle == 0 && angleDiff >= 836)
                            && (dist = MathUtil.sqrt(dx * dx + dy * dy)) < bestDist) {
                        this.target = e;
                        bestDist = dist;
                    }
                }
            }
            if (actorType == 10) {
                this.trailX = new int[4];
                this.trailY = new int[4];
            }
        }
        if (actorType == 4) {
            // Kinds 4 and 6 read owner here, so they need one set before this code runs. Kind 4
            // starts without an alternateHitbox; update gives it one only on frame 1.
            lastX = owner.fixedX;
            lastY = owner.fixedY;
            this.alternateHitbox = null;
            // Anchor chosen by quarter turn from a four-entry table, so the heading must be below
            // 1024.
            this.anchor = new int[]{6, 17, 10, 33}[angle >> 8];
        }
        if (actorType == 6) {
            if (owner.sortKey == 0x1000) {
                // Segment lives come from an owner whose sortKey is 0x1000, otherwise 3; each
                // block at spawn costs one.
                this.lives = owner.lives;
            } else {
                this.lives = 3;
            }
            this.offsets = boundsByDir[angle >> 8];
        }
        // Kinds 20, 23 and 24 always home on the player, without the cone search.
        if (actorType == 23 || actorType == 24) {
            this.seeking = true;
            this.target = GameScreen.player;
        } else if (actorType == 20) {
            this.seeking = true;
            this.target = GameScreen.player;
        }
        if (actorType == 14) {
            // Kind 14 falls under gravity with a very high speed cap until update launches it at
            // tick 2.
            this.gravity = 1536;
            this.maxVelocityY = 8388608;
        }
        if (actorType == 16) {
            this.action = 0;
            this.speed = 2;
            // The frame delay doubles as this kind's speed field; see frameDelays.
            frameDelays[actorType] = speed;
        }
        if (actorType == 25) {
            this.maxVelocityY = 6144;
        }
        if (actorType == 35) {
            this.anchor = 6;
        }
        if (actorType == 40) {
            this.activeArea = rangeBox;
        }
        // Terrain test at spawn. Returning here skips the object test and kind 6's chaining, so a
        // kind-6 segment that starts in terrain simply dies without using a life.
        if ((flags & 0x40) != 0) {
            StageLoader.updateCollision(this);
            if (contactFlags > 0) {
                if (actorType == 16) {
                    // Kind 16 is not killed by terrain; a contact starts its sliding state
                    // instead.
                    action = 1;
                } else {
                    status = -1;
                }
                return;
            }
        }
        // Both tests below call overlapsAlternateBox, which on UnitActor can call onCollide and
        // deal damage, so this spawn check has side effects. In the first test the 0x10000 flag is
        // checked only after the overlap call, so that call still runs for such actors.
        if ((flags & 4) != 0) {
            for (Sprite other = GameScreen.objectList.next; other != GameScreen.objectList; other = other.next) {
                if ((other.collisionMask & 0x1000) != 0 && other.overlapsAlternateBox(this) && (flags & 0x10000) == 0) {
                    status = -1;
                    break;
                }
                if ((other.sortKey & collisionMask) != 0 && overlapsAlternateBox(other)) {
                    status = -1;
                    break;
                }
            }
        }
        // Any kind other than 6 that hit something stops here with status -1.
        if (status < 0) {
            if (actorType != 6) {
                return;
            }
            // A blocked kind-6 segment spends a life. If any remain, it becomes inert: no
            // collisions, no boxes, an empty draw box, moved back one step along its heading. An
            // owner with sortKey 0x1000 is moved there and stopped.
            lives--;
            if (lives <= 0) {
                return;
            }
            status = 1;
            this.collisionMask = 0;
            this.hitbox = this.alternateHitbox = null;
            this.contactFlags = 0;
            this.fixedX -= MathUtil.cos(angle) << 4;
            this.fixedY -= MathUtil.sin(angle) << 4;
            this.offsets = boundsByDir[4];
            if (owner.sortKey == 0x1000) {
                owner.fixedX = fixedX;
                owner.fixedY = fixedY;
                owner.vx = 0;
                owner.vy = 0;
            }
        }
        // Kind 6 builds a chain: each segment stays still and spawns the next one a step further
        // along the heading, as long as the new point is inside StageLoader.limits. Coordinates go
        // to spawnBullet in whole pixels.
        if (actorType == 6) {
            this.vx = 0;
            this.vy = 0;
            int screenX = fixedX + StageLoader.offsetX;
            int screenY = fixedY + StageLoader.offsetY;
            if (MathUtil.containsPoint(StageLoader.limits, screenX >> 10, screenY >> 10)) {
                GameScreen.spawnBullet(this, parentType, actorType, fixedX + (MathUtil.cos(angle) << 4) >> 10, fixedY + (MathUtil.sin(angle) << 4) >> 10, angle, fallGravity, startFrame, transform);
            }
        }
    }

    /**
     * Per-frame step. The order matters: animation advance (which can kill and return early),
     * per-kind pre-move logic, super.update, then steering, state machines, contact handling, and
     * finally the death block, which runs only if status is negative.
     */
    @Override
    public final void update()
    {

        // age counts frames since the last frame change. For example, a delay of 1 advances every
        // frame once age reaches 1.
        if (loopModes[animState] != 0 && this.age >= frameDelays[animState]) {
            animIndex = (animIndex + 1) % frameSequences[animState].length;
            age = 0;
            // A one-shot animation that wraps returns before the death block below, so no impact
            // effect, burst or counter change happens for actors that expire this way.
            if (animIndex == 0 && loopModes[animState] == 2) {
                status = -1;
                return;
            }
            if (animState == 4) {
                alternateHitbox = (animIndex == 1) ? boxesByDir[animTimer >> 8] : null;
            }
            frameIndex = frameSequences[animState][animIndex];
        }
        if (animState == 40) {
            // Kind 40 alternates between frames animIndex and animIndex + 1 by age parity, so its
            // animIndex must stay even and below the row's last entry.
            frameIndex = frameSequences[animState][animIndex + age % 2];
        }
        if (animState == 43 && animIndex < frameSequences[animState].length - 1) {
            // Kind 43 steps one frame per update and stops on its last frame, without using
            // frameDelays.
            frameIndex = frameSequences[animState][++animIndex];
        }
        if (animState == 0) {
            animTimer = MathUtil.atan2(fixedX - prevFixedX, fixedY - prevFixedY);
        }
        if (animState == 14 && tick == 2) {
            speed = 16;
            this.vx = speed * MathUtil.cos(animTimer);
            this.vy = speed * MathUtil.sin(animTimer);
        }
        // Kind 16 states: 0 waits on frame 0 until a terrain contact; 1 sets the horizontal push
        // by facing and moves on; 2 slides, choosing vx and frame delay from the slope. Falling
        // gives a fast -5120 with delay 1, rising a slow -1024 with delay 3, and flat ground slows
        // in steps at ticks 120, 135 and 150. A nonzero transform mirrors vx.
        if (animState == 16) {
            if (action == 0) {
                animIndex = 0;
            }
            if (action == 1) {
                vx = transform == 0 ? -3072 : 3072;
                action = 2;
            } else if (action == 2) {
                if (fixedY != prevFixedY) {
                    if (fixedY > prevFixedY) {
                        vx = -5120;
                        speed = 1;
                    } else {
                        vx = -1024;
                        speed = 3;
                    }
                    if(transform != 0)
                        vx = -vx;
                }
                else {
                    if (tick < 120) {
                        speed = 2;
                        vx = -3072;
                    } else if (tick < 135) {
                        speed = 3;
                        vx = -2048;
                    } else if (tick < 150) {
                        speed = 4;
                        vx = -1024;
                    }
                    if(transform != 0)
                        vx = -vx;
                }
                frameDelays[animState] = speed;
                // After tick 150 the slide ends and the actor is removed.
                if (tick > 150) {
                    status = -1;
                }

            }
        }
        if (status >= 0) {
            super.update();
            // Kinds that steer, but only while seeking is true; kind 40 sets seeking only once it
            // dives.
            boolean shouldSeek = (animState == 3 || animState == 40 || animState == 20 || animState == 10 || animState == 23 || animState == 24);
            if (shouldSeek && seeking) {
                if (animState == 3) {
                    // Kind 3 accelerates by 1 every frame with no cap.
                    speed++;
                }
                if (animState == 10 && tick > 4) {
                    speed += 4;
                    // The overlapping arraycopy shifts entries 0 to 2 into 1 to 3, dropping the
                    // oldest, then the previous position is stored as the newest.
                    System.arraycopy(trailX, 0, trailX, 1, 3);
                    System.arraycopy(trailY, 0, trailY, 1, 3);
                    trailX[0] = prevFixedX;
                    trailY[0] = prevFixedY;
                }
                if (animState == 23 && speed < 16) {
                    speed++;
                }
                if (target != null) {
                    // Turn step per frame: 4 by default (kind 10), 6 for kind 24, 8 for kinds 3
                    // and 23, random 4 to 8 for kind 40, 16 for kind 20. The target must have a
                    // non-null alternateHitbox.
                    int turnRate = 4;
                    if (animState == 24) {
                        turnRate = 6;
                    } else if (animState == 3 || animState == 23) {
                        turnRate = 8;
                    } else if (animState == 40) {
                        turnRate = MathUtil.random(4, 8);
                    } else if (animState == 20) {
                        turnRate = 16;
                    }
                    int targetX = target.fixedX + aimOffset;
                    int targetY = target.fixedY + (target.alternateHitbox[1] >> 1);
                    int desiredAngle = MathUtil.atan2(targetX - fixedX, targetY - fixedY);
                    int angleDiff = MathUtil.abs(animTimer - desiredAngle);
                    // A gap over half a turn means the short way crosses 0, so the smaller angle
                    // is lifted by 1024. Heading 1000 with desired 20 turns desired into 1044;
                    // heading 20 with desired 1000 turns the heading into 1044. The snap test
                    // below still uses the gap measured before this lift.
                    if (angleDiff > 512) {
                        if (desiredAngle < 512) {
                            desiredAngle += 1024;
                        } else {
                            animTimer += 1024;
                        }
                    }
                    if (angleDiff <= turnRate) {
                        animTimer = desiredAngle;
                    } else {
                        if (animState == 24 && speed > 2) {
                            speed--;
                        }
                        // Steps whichever way lands closer. Heading 100, desired 140, rate 8: 92
                        // is 48 away and 108 is 32 away, so the heading becomes 108.
                        if (MathUtil.abs(animTimer - turnRate - desiredAngle) < MathUtil.abs(animTimer + turnRate - desiredAngle)) {
                            animTimer -= turnRate;
                        } else {
                            animTimer += turnRate;
                        }
                    }
                    // Brings the heading back into range after the lift or a step below 0.
                    animTimer = MathUtil.wrapAngle(animTimer);
                }
                vx = speed * MathUtil.cos(animTimer);
                vy = speed * MathUtil.sin(animTimer);
            }
            if (animState == 22 && speed < 16) {
                speed++;
                this.vx = speed * MathUtil.cos(animTimer);
                this.vy = speed * MathUtil.sin(animTimer);
            }
            if (animState == 4) {
                // Kind 4 moves by the owner's change in position since the last frame, so it stays
                // attached.
                this.fixedX += owner.fixedX - lastX;
                this.fixedY += owner.fixedY - lastY;
                lastX = owner.fixedX;
                lastY = owner.fixedY;
            }
            if (animState == 5 && animIndex >= 4) {
                // From frame 4 on, kind 5 rises 3 pixels per frame on top of its normal motion.
                fixedY -= 3072;
            }
            if (animState == 9) {
                animTimer = MathUtil.atan2(fixedX - prevFixedX, fixedY - prevFixedY);
                // Frame from heading: below 256 it is heading / 16, otherwise 0, plus 1 on odd
                // ticks, capped at the last frame. Heading 100 gives 6, or 7 on an odd tick.
                animIndex = animTimer < 256 ? animTimer >> 4 : 0;
                animIndex += tick & 1;
                if (animIndex >= frameSequences[animState].length) {
                    animIndex = frameSequences[animState].length - 1;
                }
                frameIndex = frameSequences[animState][animIndex];
            }
            if (animState == 20) {
                // Kind 20 maps its heading to one of ten frames in bands of 64, mirroring some by
                // transform; within 32 of 0 it uses frame 0. Heading 300 falls in the 352 band and
                // gives frame 5, unmirrored. scale then mirrors the muzzle offset in render.
                if (animTimer <= 992 && animTimer > 32) {
                    if (animTimer <= 96) {
                        animIndex = 9;
                        transform = 0;
                    } else if (animTimer <= 160) {
                        animIndex = 8;
                        transform = 0;
                    } else if (animTimer <= 224) {
                        animIndex = 7;
                        transform = 0;
                    } else if (animTimer <= 288) {
                        animIndex = 6;
                        transform = 0;
                    } else if (animTimer <= 352) {
                        animIndex = 5;
                        transform = 0;
                    } else if (animTimer <= 416) {
                        animIndex = 8;
                        transform = 1;
                    } else if (animTimer <= 480) {
                        animIndex = 9;
                        transform = 1;
                    } else if (animTimer <= 544) {
                        animIndex = 0;
                        transform = 1;
                    } else if (animTimer <= 608) {
                        animIndex = 1;
                        transform = 1;
                    } else if (animTimer <= 672) {
                        animIndex = 2;
                        transform = 1;
                    } else if (animTimer <= 736) {
                        animIndex = 3;
                        transform = 1;
                    } else if (animTimer <= 800) {
                        animIndex = 4;
                        transform = 0;
                    } else if (animTimer <= 864) {
                        animIndex = 3;
                        transform = 0;
                    } else if (animTimer <= 928) {
                        animIndex = 2;
                        transform = 0;
                    } else if (animTimer <= 992) {
                        animIndex = 1;
                        transform = 0;
                    }
                } else {
                    animIndex = 0;
                    transform = 0;
                }
                frameIndex = frameSequences[animState][animIndex];
                scale = transform == 0 ? 1 : -1;
            }
            if (animState == 24 && speed < 6) {
                speed++;
            }
            // While it still has no horizontal speed, kind 25 falls until it reaches the player's
            // y plus the player's alternateHitbox[1]. It then drops gravity and flies sideways at
            // 8192 in the facing given by transform; vx being nonzero stops this from repeating.
            if (animState == 25 && vx == 0 && fixedY >= GameScreen.player.fixedY + GameScreen.player.alternateHitbox[1]) {
                gravity = 0;
                vx = transform == 1 ? 8192 : -8192;
                vy = 0;
            }
            if (animState == 36) {
                // Kind 36 lives 45 ticks, with its hitbox growing one step per frame for the first
                // three.
                if (tick > 45) {
                    status = -1;
                } else {
                    if (animIndex < 3) {
                        animIndex++;
                    }
                    alternateHitbox = smokeBoxes[animIndex];
                }
            }
            // For kinds 41 and 42, animTimer holds the lifetime in ticks given as the angle
            // argument to setup, not a heading.
            if ((animState == 41 || animState == 42) && tick > animTimer) {
                status = -1;
            }
            if (animState == 40) {
                // Kind 40, state 0: on leaving the stage past x or y 0 (in pixels) it hides by
                // clearing flag 0x1, parks at y 0 and restarts tick.
                if (action == 0) {
                    if (fixedX >> 10 < 0 || fixedY >> 10 < 0) {
                        action = 1;
                        this.flags &= ~0x1;
                        fixedY = 0;
                        vx = 0;
                        vy = 0;
                        tick = 0;
                    }
                } else if (action == 1 && tick > 30) {
                    // State 1, after 30 ticks: it reappears at the top at a random x, pointing at
                    // heading 256 with speed 4. It aims at the player with a random x offset of up
                    // to 32 pixels. The x is drawn from a range chosen by the owner's facing and
                    // made screen-relative by subtracting offsetX, since render draws at fixedX +
                    // offsetX. State 2 then runs in this same update.
                    flags |= 0x1;
                    action = 2;
                    speed = 4;
                    animTimer = 256;
                    animIndex = 8;
                    tick = 0;
                    transform = 0;
                    target = GameScreen.player;
                    aimOffset = MathUtil.random(-32, 32) << 10;
                    frameIndex = frameSequences[animState][animIndex + age % 2];
                    activeArea = StageLoader.limits;
                    fixedY = 0;
                    fixedX = ((owner.facing == 0) ? MathUtil.random(0 , 164) : MathUtil.random(75 , 239)) << 10;
                    fixedX -= StageLoader.offsetX;
                }
                if (action == 2) {

                    // Same banding as kind 20, but with even frames only (their odd partners are
                    // used by the age flicker) and four transform values.
                    if (animTimer <= 992 && animTimer > 32) {
                        if (animTimer <= 96) {
                            animIndex = 2;
                            transform = 1;
                        } else if (animTimer <= 160) {
                            animIndex = 4;
                            transform = 1;
                        } else if (animTimer <= 224) {
                            animIndex = 6;
                            transform = 1;
                        } else if (animTimer <= 288) {
                            animIndex = 8;
                            transform = 0;
                        } else if (animTimer <= 352) {
                            animIndex = 6;
                            transform = 0;
                        } else if (animTimer <= 416) {
                            animIndex = 4;
                            transform = 0;
                        } else if (animTimer <= 480) {
                            animIndex = 2;
                            transform = 0;
                        } else if (animTimer <= 544) {
                            animIndex = 0;
                            transform = 0;
                        } else if (animTimer <= 608) {
                            animIndex = 2;
                            transform = 2;
                        } else if (animTimer <= 672) {
                            animIndex = 4;
                            transform = 2;
                        } else if (animTimer <= 736) {
                            animIndex = 6;
                            transform = 2;
                        } else if (animTimer <= 800) {
                            animIndex = 8;
                            transform = 2;
                        } else if (animTimer <= 864) {
                            animIndex = 6;
                            transform = 3;
                        } else if (animTimer <= 928) {
                            animIndex = 4;
                            transform = 3;
                        } else if (animTimer <= 992) {
                            animIndex = 2;
                            transform = 3;
                        }
                    } else {
                        animIndex = 0;
                        transform = 1;
                    }
                    frameIndex = frameSequences[animState][animIndex + age % 2];
                    alternateHitbox = trailBoxes[animIndex / 2];
                    hitbox = trailBoxes[animIndex / 2];
                    this.seeking = true;
                    this.target = GameScreen.player;
                }
            }
            if (contactFlags != 0) {
                // Bounce for kind 0 on terrain contact bit 1: the heading is reflected and speed
                // is cut to two thirds, rounded down, so 16 becomes 10, then 6, then 4. At speed 4
                // the next contact kills it.
                if (animState == 0 && speed > 4 && (contactFlags & 1) != 0) {
                    animTimer = MathUtil.wrapAngle(2048 - animTimer);
                    speed = (speed << 1) / 3;
                    vx = speed * MathUtil.cos(animTimer);
                    vy = speed * MathUtil.sin(animTimer);
                } else if (animState == 16) {
                    if (action == 0) {
                        action = 1;
                        animIndex = 1;
                    }
                } else {
                    status = -1;
                }
            }
            // If flag 0x20 is cleared while the actor is alive, the actor dies.
            if ((flags & 0x20) == 0) {
                status = -1;
            }
        }
        if (status < 0) {
            // Effects only spawn while flag 0x20 is still set; the counter updates below run
            // either way.
            if ((this.flags & 0x20) != 0) {
                if (this.impactEffect != -1) {
                    int x = this.fixedX >> 10;
                    int y = fixedY >> 10;
                    if (animState == 0 || animState == 9) {
                        // Kinds 0 and 9 place their effect 8 pixels lower; other kinds, except 6,
                        // get a random jitter of up to 3 pixels.
                        y += 8;
                    } else if (animState == 6) {
                        if (owner != null) {
                            // A kind-6 segment whose owner has died returns here, skipping its
                            // effect and the counter updates.
                            if (owner.status < 0) {
                                return;
                            }
                            if (owner.sortKey == 0x1000) {
                                owner.fixedX = fixedX - (MathUtil.cos(animTimer) << 4);
                                owner.fixedY = fixedY - (MathUtil.sin(animTimer) << 4);
                            }
                        }
                    } else {
                        x += MathUtil.random(-3, 3);
                        y += MathUtil.random(-3, 3);
                        if (animState == 14 || animState == 16 || animState == 18 || animState == 19 || animState == 20 || animState == 24 || animState == 21 || animState == 22 || animState == 23 || animState == 25 || animState == 35 || animState == 38 || animState == 39 || animState == 40) {
                            // The listed kinds play the sound only when they have no owner, or the
                            // owner's sortKey is not 0x1000.
                            if (owner == null) {
                                GameScreen.playSound(GameScreen.EFFECT_SOUNDS[0], 1);
                            } else if (owner.sortKey != 0x1000) {
                                GameScreen.playSound(GameScreen.EFFECT_SOUNDS[0], 1);
                            }
                        }
                    }
                    GameScreen.spawnEffect(impactEffect, x, y);
                }
                if (animState == 3 || animState == 10) {
                    // Kinds 3 and 10 burst on death, whether or not they have an impact effect.
                    GameScreen.spawnBurst((byte)4, fixedX >> 10, fixedY >> 10);
                }
                if (animState == 34) {
                    GameScreen.spawnBurst((byte)11, fixedX >> 10, fixedY >> 10);
                }
            }
            if (animState == 0) {
                // Live-count bookkeeping: kind 0 frees slot 0, and kinds 9 and 10 free slot 1, of
                // GameScreen.bombTimers.
                GameScreen.bombTimers[0]--;
            }
            if (animState == 9 || animState == 10) {
                GameScreen.bombTimers[1]--;
            }
            if (animState == 24 && owner != null && owner.counter > 0) {
                owner.counter--;
            }
            if (animState == 20) {
                // Kind 20 dereferences owner without a null check, unlike kind 24 above.
                owner.counter++;
            }
        }
    }

    /**
     * Hp-carrying actors (flag 0x100) lose damage and die at 0; a damage of 0 or less kills
     * outright. With hp 3, damage 2 leaves 1, and another 2 clamps to 0 and kills. Otherwise,
     * actors with flag 0x4 die on any hit.
     */
    @Override
    public final void onCollide(Sprite other, int damage)
    {
        if ((this.flags & 0x100) != 0) {
            if (damage <= 0) {
                hp = 0;
                status = -1;
            } else {
                if (hp > 0) {
                    hp -= damage;
                }
                if (hp <= 0) {
                    hp = 0;
                    status = -1;
                }
            }
        }
        else if ((this.flags & 0x4) != 0) {
            status = -1;
            if (animState == 12 && damage == 0) {
                ScoreSprite.pendingSound = 289;
            }
        }
    }

    /**
     * Kinds 6, 36 and 42 are drawn only as filled rectangles in pixels, without SpriteBank.scale.
     * Kind 10 adds trail frames, and other kinds use the inherited drawing plus flashes for kinds
     * 20, 22 and 23.
     */
    @Override
    public final void render()
    {
        if (animState == 6) {
            SpriteBank.setColor(tintColors[GameScreen.player.tick % 3]);
            SpriteBank.fillRect((fixedX + StageLoader.offsetX >> 10) + offsets[0], (fixedY + StageLoader.offsetY >> 10) + offsets[1], offsets[2], offsets[3]);
        }
        else if (animState == 10) {
            if (tick > 4) {
                // The oldest trail frame is drawn first, so newer frames overlap older ones.
                for (int i = 3; i >= 0; i--) {
                    screenX = SpriteBank.scale((trailX[i] + StageLoader.offsetX >> 10) - 32);
                    screenY = SpriteBank.scale(trailY[i] + StageLoader.offsetY >> 10);
                    SpriteBank.drawSheetFrame( 8, FrameData.frameIds[0], screenX, screenY, transform, anchor);
                }
                screenX = SpriteBank.scale((fixedX + StageLoader.offsetX >> 10) - 30);
                screenY = SpriteBank.scale(fixedY + StageLoader.offsetY >> 10);
                SpriteBank.drawSheetFrame( 8, FrameData.frameIds[1], screenX, screenY, transform, anchor);
            }
            SpriteBank.drawSheetFrame( 8, FrameData.frameIds[2], SpriteBank.scale(fixedX + StageLoader.offsetX >> 10), SpriteBank.scale(fixedY + StageLoader.offsetY >> 10), transform, anchor);
        } 
        else if (animState == 36) {
            SpriteBank.setColor(tintColors[tick % 3]);
            for (int i = animIndex; i >= 0; i--) {
                // offsets is reused as a scratch field to hold each box while drawing.
                offsets = turretBoxes[i];
                SpriteBank.fillRect((fixedX + StageLoader.offsetX >> 10) + offsets[0], (fixedY + StageLoader.offsetY >> 10) + offsets[1], offsets[2], offsets[3] + 8);
            }
        } 
        else if (animState == 42) {
            int[] ramp = colorRamps[(tick - 1) % 3];
            for (int i = 0; i < 3; i++) {
                offsets = flashBoxes[i];
                SpriteBank.setColor(ramp[i]);
                SpriteBank.fillRect((fixedX + StageLoader.offsetX >> 10) + offsets[0], (fixedY + StageLoader.offsetY >> 10) + offsets[1], offsets[2], offsets[3]);
            }
        } 
        else {
        	if (animState == 20) {
                // Kind 20's muzzle flash, frame 10 of its row, shows on even ticks and is drawn
                // before the body so the body covers it.
                if ((tick & 1) == 0) {
                    screenX = SpriteBank.scale((fixedX + StageLoader.offsetX >> 10) + shotOffsets[animIndex][0] * scale);
                    screenY = SpriteBank.scale((fixedY + StageLoader.offsetY >> 10) + shotOffsets[animIndex][1]);
                    SpriteBank.drawSheetFrame( type, frameSequences[animState][10], screenX, screenY, transform, anchor);
                }
            }
        	
            super.render();
            // For their first three ticks, kinds 22 and 23 draw a flash near the owner, so they
            // need one.
            if ((animState == 22 || animState == 23) && tick < 3) {
            	screenX = SpriteBank.scale((owner.fixedX + StageLoader.offsetX >> 10) + 10);
            	screenY = SpriteBank.scale((owner.fixedY + StageLoader.offsetY >> 10) - 6);
                SpriteBank.drawSheetFrame( 8, FrameData.frameIds[0], screenX, screenY, transform, anchor);
            }
        }
    }

    /**
     * Returns whether a hit happened and applies its damage. For sortKey 0x1000 with flags masked
     * to 0x4000, both sides must overlap each other before damage is swapped. The other side is
     * hit first with this hp, then this actor takes the other's hp, which for a UnitActor is
     * already reduced. An hp of 0 counts as lethal there. For sortKey 0x2000, objects with flag
     * 0x400 hit this actor for 0 damage, and sortKey 0x4000 objects deal their hp.
     */
    @Override
    public final boolean overlapsAlternateBox(Sprite other)
    {
        if (sortKey == 0x1000) {
            if ((this.flags & 0xC000) == 0x4000 && (other.flags & 0x100) != 0 && super.overlapsAlternateBox(other) && other.overlapsHitbox(this)) {
                other.onCollide(this, hp);
                this.onCollide(other, other.hp);
                return true;
            }
        } else if (sortKey == 0x2000) {
            if ((other.flags & 0x400) != 0 && super.overlapsAlternateBox(other) && other.overlapsHitbox(this)) {
                onCollide(other, 0);
                return true;
            }
            if (other.sortKey == 0x4000 && (flags & 0x100) != 0 && super.overlapsHitbox(other)) {
                onCollide(other, other.hp);
                return true;
            }
        }
        return false;
    }
}
