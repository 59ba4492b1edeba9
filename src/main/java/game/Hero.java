/*
 * Runs a player vehicle sprite in two kinds, chosen by init and kept in animState afterwards. Kind
 * 0 is built from two layered limb animations plus a rotating cannon, and kind 1 is a single-layer
 * flyer whose body state ids are offset by slot. Each update advances the animations and reacts to
 * the end of one-shot limb animations by changing states or phases. It then runs Sprite.update,
 * places the cannon, and, while flag bit 2 is set, reads GameScreen input to move, aim, fire and
 * throw bombs. The phase field, changed by setPhase, startExit, onCollide and input 256, steers
 * spawning, exiting, the phase 3 charge, death and respawn.
 */
package game;

import java.io.DataInputStream;

import unnamed.Storage;

/**
 * Builds on Sprite for position, velocity, flags and animation fields; the cannon is a second
 * Sprite whose owner is this hero.
 */
public final class Hero extends Sprite {

    /** Hitbox rectangles {left, top, right, bottom} in fixed point. */
    public static final int[][] hitboxes = {
        {-16 << 10, -24 << 10, 16 << 10, 0},
        {-24 << 10, -48 << 10, 24 << 10, 0},
        {-24 << 10, -24 << 10, 24 << 10, 0},
        {-1 << 10, -24 << 10,  1 << 10, -22 << 10},
    };

    /** Active-area rectangles, passed to setup and set as activeArea. */
    public static final int[][] activeAreas = {
        {-240, 0, 7680, 320},
        { -32, 0,  240, 288},
    };

    /** Movement speed per kind. */
    private static final int[] moveSpeeds =  {1024 << 2, 1024 << 3};

    /** Contact damage per kind while in phase 3. */
    private static final int[] contactDamage = {30, 40};

    /** Cannon draw offsets for each of the 16 direction steps. */
    private static final int[][] angleFrames = {
        {7, 7}, {6, 9}, {4, 15}, {1, 19},
        {0, 20}, {-1, 19}, {-4, 15}, {-6, 9},
        {-6, 7}, {-6, 7}, {-4, 7}, {-1, 7},
        {0, 7}, {1, 7}, {4, 7}, {6, 7},
    };

    /** Target angle for each combination of input direction bits. */
    private static final int[] targetAngles = {
        0, 0, 256, 128, 512, 0,
        384, 0, 768, 896, 0, 0,
        640, 0, 0, 0,
    };

    /** Per-direction {start frame, transform} pairs passed when spawning shots. */
    private static final int[] shotParams = {
        0, 0, 1, 2, 2, 2, 3, 2, 4, 2, 3, 3, 2, 3, 1, 3,
        0, 1, 1, 1, 2, 1, 3, 1, 4, 0, 3, 0, 2, 0, 1, 0,
    };

    /** Animation priorities; a lower one cannot interrupt a running higher one. */
    private static final int[] statePriorities = {
        0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 2, 0, 0,
    };

    /** Anchor offsets per kind, indexed by frame or state. */
    private static final int[][] anchorOffsets = FrameData.anchors;

    /** Body state codes. */
    private static final int STATE_IDLE    = 0;
    /**
     * Action values checked by startExit; update also uses 1 while moving sideways and 4 while a
     * hit plays, with no named constant.
     */
    private static final int STATE_JUMP    = 2;
    private static final int STATE_CROUCH  = 3;

    /** Phase codes for the per-frame state machine. */
    private static final int PHASE_SPAWN    = 0;
    private static final int PHASE_CROUCH   = 1;
    private static final int PHASE_BOUNCE   = 2;
    /**
     * In phase 3 update doubles the horizontal speed every frame, and contact in
     * overlapsAlternateBox damages the other sprite.
     */
    private static final int PHASE_AIR      = 3;
    private static final int PHASE_DEAD     = 4;
    /**
     * Only kind 1 reaches phase 5; isDying reports it, and update counts ticks in it toward the
     * respawn.
     */
    private static final int PHASE_FINISHED = 5;

    /** Replacement frames for frame ids from 31 on when drawing sprite set 13. */
    private int[] tileMap;

    private int inputFlags;       /** Direction bits from input. */
    private int turnStep;         /** Angle step per frame while turning. */

    private int phase;            /** Current PHASE_* code. */
    private boolean canRecover;   /** Lets input 32 trigger startExit after health ran out. */
    private int slot;             /** Offset added to body state ids. */

    private int animMode;         /** Animation mode of the body state. */

    /** Two animation layers. */
    private Sprite[] limbs;

    /**
     * The gun barrel sprite. While its gravity is 0, update pins it to an anchor each frame; once
     * input 256 gives it gravity, it flies free and spins.
     */
    private Sprite cannon;

    /**
     * The angle in animTimer selects one of 16 cannon frames by >> 6, e.g. 256 >> 6 = 4 picks
     * offsets {0, 20}; the index stays inside the tables only while animTimer is below 1024.
     */
    private void syncCannon() {
        cannon.offsets = angleFrames[animTimer >> 6];
        cannon.frameIndex = animTimer >> 6;
    }

    public Hero() {
    	// Eight entries cover piece ids 31 to 38 in render, e.g. id 33 draws frame tileMap[2] = 9.
    	tileMap = new int[]{7, 8, 9, 10, 4, 5, 6, 30};
        limbs = new Sprite[2];
        limbs[0] = new Sprite();
        limbs[1] = new Sprite();
        this.cannon = new Sprite();
    }

    /**
     * Resets aiming and phase, loads the kind's animation data, sets up the body and cannon, and
     * ends with one update so positions are set before the first draw. Any failure while reading
     * the .ani stream is swallowed, and setup continues.
     */
    public final void init(int kind, int slot, int spriteSet, int posX, int posY) {
        // Aim bit 1 selects target angle 0 in targetAngles.
        inputFlags |= 1;
        animTimer = 0;
        // A step of 64 on the angle scale moves the cannon by one of its 16 frames (64 >> 6 = 1).
        turnStep = 64;
        phase = PHASE_SPAWN;
        canRecover = false;
        this.slot = slot;
        flip = 0;

        if (kind == 0) {
            try {
                DataInputStream stream = new DataInputStream(Storage.open("/system/anime/metalslug.ani"));
                readCollisionData(stream);
                stream.close();
            } catch (Exception e) {}
            super.setup(32, 13, spriteSet, posX, posY, 0x800, hitboxes[0], hitboxes[3], activeAreas[0]);
            // Limbs get no boxes; they only carry the action, frame index, age and hp of the two
            // animation layers that update and render read.
            limbs[0].setup(-1, 13, 1, posX, posY, 0, null, null, null);
            limbs[1].setup(-1, 13, 1, posX, posY, 0, null, null, null);
            if (StageLoader.world != 5) {
                GameScreen.attachEffect(this, 10, posX, posY);
            }
            collisionMask = 2;
            action = STATE_IDLE;
            trySetState(0, 1);
            trySetState(1, 0);
        }
        if (kind == 1) {
            try {
                DataInputStream stream = new DataInputStream(Storage.open("/system/anime/flyer.ani"));
                readCollisionData(stream);
                stream.close();
            } catch (Exception e) {}
            super.setup(64, 14, spriteSet, posX, posY, 0, hitboxes[0], hitboxes[3], activeAreas[0]);
            collisionMask = 8220;
            action = -1;
            setState(this.slot + 0);
        }
        // From here animState holds the kind, 0 or 1, which picks rows of moveSpeeds,
        // contactDamage and anchorOffsets and the branches of update and render; on the limbs the
        // same field holds a loop mode instead.
        animState = kind;
        // Three hit points; onCollide clamps them at 0.
        hp = 3;
        this.cannon.setup(128, 15, 1, posX, posY, 0, null, null, null);
        this.cannon.owner = this;
        syncCannon();
        // One update fills in the cannon position and flags before anything is drawn.
        update();
    }

    /**
     * After Sprite.unlink, clears every row of the frame-piece and animation-step tables and drops
     * both, so update and render must not run on this hero until those tables are set again.
     */
    public final void unlink() {
        super.unlink();
        if (this.framePieces != null) {
            for (int i = 0; i < this.framePieces.length; i++) {
                for (int j = 0; j < this.framePieces[i].length; j++) {
                    this.framePieces[i][j] = null;
                }
                this.framePieces[i] = null;
            }
            this.framePieces = null;
        }
        if (this.animSteps != null) {
            for (int i = 0; i < this.animSteps.length; i++) {
                for (int j = 0; j < this.animSteps[i].length; j++) {
                    this.animSteps[i][j] = null;
                }
                this.animSteps[i] = null;
            }
            this.animSteps = null;
            return;
        }
    }

    /**
     * Steps the hero once per frame in a fixed order: timers and animation, Sprite.update, cannon
     * placement, phase handling, input, then the soldier sync.
     */
    public final void update() {
        // Bit 0x10 flips visibility bit 1 on hero and cannon every frame, so both blink; render
        // draws only while bit 1 is set.
        if ((flags & 0x10) != 0) {
            flags ^= 1;
            cannon.flags ^= 1;
        }
        // Bit 8 is the immunity window set by onCollide and setPhase. After 48 ticks it ends: bits
        // 8 and 0x10 are cleared and both sprites are shown. A hero then at 0 hp enters phase 4.
        if ((flags & 8) != 0 && tick >= 48) {
            flags &= ~24;
            flags |= 1;
            cannon.flags |= 1;
            if (hp == 0) {
                phase = PHASE_DEAD;
            }
        }
        if (StageLoader.world == 1 && StageLoader.stage == StageLoader.lastStage[StageLoader.world] && GameScreen.inPlay) {
            fixedX -= StageLoader.getScroll();
        }
        // Phase 3 sets vx to twice the kind's speed, e.g. 4096 << 1 = 8192 for kind 0; vx is
        // cleared after Sprite.update below, so it is renewed here every frame.
        if (phase == PHASE_AIR) {
            vx = moveSpeeds[animState] << 1;
        }
        // Kind 0 advances its two limb layers, layer 1 first, by each limb's own age counter
        // rather than by tick.
        if (animState == 0) {
            limbLoop:
            for (int i = 1; i >= 0; i--) {
                Sprite child;
                if ((child = this.limbs[i]).animState != 0) {
                    // Loop mode 3 picks the frame from vertical speed, not from time. vy >> 10
                    // below -8 gives frame 0, -8 to 0 gives frame 1, and above 0 gives frame 2;
                    // e.g. vy = -10240 gives -10 and frame 0.
                    if (child.animState == 3) {
                        int vy = this.vy >> 10;
                        if (-8 > vy) {
                            child.animIndex = 0;
                        }
                        if (-8 <= vy && vy <= 0) {
                            child.animIndex = 1;
                        }
                        if (vy > 0) {
                            child.animIndex = 2;
                        }
                    } else {
                        // Column 3 of an animation step is its duration in frames; once age
                        // reaches it, the layer moves to the next step, wrapping to 0.
                        child.age++;
                        if (child.age >= this.animSteps[child.action][child.animIndex][3]) {
                            child.animIndex = (child.animIndex + 1) % this.animSteps[child.action].length;
                            child.age = 0;
                            // A wrap in loop mode 2 ends a one-shot animation. Limb hp 0 then lets
                            // lower-priority states replace it in trySetState, and the switch on
                            // the finished state picks what follows.
                            if (child.animIndex == 0 && child.animState == 2) {
                                child.hp = 0;
                                switch (child.action) {
                                    // Any other finished one-shot returns both layers to states 5
                                    // and 4 and selects bomb type 1.
                                    default:
                                        GameScreen.bombType = 1;
                                        this.trySetState(0, 5);
                                        this.trySetState(1, 4);
                                        break;
                                    // End of spawn state 2 from setPhase(0): sets bits 0x8001a,
                                    // which include control bit 2 and immunity bit 8, and restarts
                                    // tick, so the 48-tick window starts now.
                                    case 2:
                                        this.flags |= 0x8001a;
                                        this.tick = 0;
                                        GameScreen.bombType = 1;
                                        this.trySetState(0, 5);
                                        this.trySetState(1, 4);
                                        break;
                                    // End of bounce state 3: by hp, goes to idle or to forced
                                    // layer states 1 and 0, then calls setPhase(1); the labeled
                                    // break leaves the limb loop at once.
                                    case 3:
                                        if (this.hp <= 0) {
                                            this.trySetState(0, 5);
                                            this.trySetState(1, 4);
                                        } else {
                                            this.trySetState(2, 1);
                                            this.trySetState(3, 0);
                                        }
                                        this.setPhase(1);
                                        break limbLoop;
                                    // End of crouch state 11: in phase 0 it settles into state 12
                                    // and bomb type 0. Otherwise, on the startExit path, it enters
                                    // phase 2 and forces state 3 on layer 0, whose end case 3
                                    // handles.
                                    case 11:
                                        if (this.phase == PHASE_SPAWN) {
                                            this.trySetState(0, 12);
                                            GameScreen.bombType = 0;
                                            break;
                                        }
                                        this.phase = PHASE_BOUNCE;
                                        this.trySetState(2, 3);
                                        break;
                                    // End of hit state 16 from onCollide: restores hitboxes[1],
                                    // and with hp left also control bit 2. At 0 hp it attaches
                                    // effect 11 and sets bit 0x40000000, which lets input 512 or
                                    // 32 call startExit.
                                    case 16:
                                        this.action = 0;
                                        this.alternateHitbox = hitboxes[1];
                                        if (this.hp > 0) {
                                            this.flags |= 2;
                                        } else {
                                            GameScreen.attachEffect(this, 11, this.fixedX >> 10, this.fixedY >> 10);
                                            this.flags |= 0x40000000;
                                        }
                                        GameScreen.bombType = 1;
                                        this.trySetState(0, 5);
                                        this.trySetState(1, 4);
                                        break;
                                    // End of jump wind-up state 17: launches at -14 << 10, clears
                                    // ground contact and sets action 2 so the landing check
                                    // further down can end the jump.
                                    case 17:
                                        this.vy = -14336;
                                        this.contactFlags = 0;
                                        this.action = 2;
                                        this.trySetState(0, 10);
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        } else if (this.animMode != 0 && this.tick % this.animSteps[this.action][this.animIndex][3] == 0) {
            // Kind 1 steps its single body animation only on ticks that are multiples of the
            // step's duration. A pass in mode 2 sets animMode to 0, which halts stepping until
            // setState picks another state.
            this.animIndex = (this.animIndex + 1) % this.animSteps[this.action].length;
            if (this.animIndex == 0) {
                if (this.animMode == 2) {
                    this.animMode = 0;
                }
            }
        }

        // Sprite.update runs between the animation step and the cannon placement, so the placement
        // below uses the position after it.
        super.update();
        // A cannon with gravity was thrown off by input 256; it spins 128 per frame, two of its 16
        // frames.
        if (cannon.gravity != 0) {
            animTimer = MathUtil.wrapAngle(animTimer + 128);
            syncCannon();
        }
        if (animState == 0) {
            // While moving or with bit 0x80000, ground contact bit 1 ends a jump (action 2) with
            // forced states 5 and 4. Off the ground, any action except 4 becomes 2.
            if ((flags & 0x80000) != 0 || vx != 0) {
                if ((contactFlags & 1) != 0) {
                    if (action == 2) {
                        action = 0;
                        trySetState(2, 5);
                        trySetState(3, 4);
                        alternateHitbox = hitboxes[1];
                    }
                } else if (action != 4) {
                    action = 2;
                }
            }
            // Exit needs bit 2 or bit 0x40000000 set; input 32 counts only while canRecover is
            // true, which onCollide sets when hp reaches 0.
            if (GameScreen.isInput(512) || (GameScreen.isInput(32) && canRecover)) {
                if ((flags & 0x40000002) != 0) {
                    startExit();
                }
            }
            // In phase 4, kind 0 plays burst 2 at 0 hp and stops the loop sound, otherwise burst 3
            // sixteen units higher, then sets status -1.
            if (phase == PHASE_DEAD) {
                if (hp == 0) {
                    GameScreen.stopLoopSound();
                    canRecover = false;
                    GameScreen.spawnBurst(2, fixedX >> 10, fixedY >> 10);
                } else {
                    GameScreen.spawnBurst(3, fixedX >> 10, (fixedY >> 10) - 16);
                }
                flags &= ~0x80000;
                status = -1;
            }
            // Once bit 0x20 clears, a kind 0 hero outside phase 3 drops to 0 hp, sets status -1
            // and returns, skipping input and the soldier sync; in phase 3 it enters phase 4
            // instead.
            if ((flags & 0x20) == 0) {
                if (phase != PHASE_AIR) {
                    hp = 0;
                    status = -1;
                    return;
                }
                phase = PHASE_DEAD;
            }
            // The pinned cannon follows the first piece of layer 0's current frame: the anchor for
            // that piece id minus the frame and piece offsets, in fixed point. The subtraction
            // binds before << 10, e.g. anchor 10, frame 2 and piece 3 give (10 - 2 - 3) << 10 =
            // 5120 taken off fixedX.
            if (cannon.gravity == 0) {
                int[] frame = animSteps[limbs[0].action][limbs[0].animIndex];
                int[] box = framePieces[frame[0]][0];
                cannon.fixedX = fixedX - (anchorOffsets[animState][box[0] << 1] - frame[1] - box[1] << 10);
                cannon.fixedY = fixedY - (anchorOffsets[animState][(box[0] << 1) + 1] - frame[2] - box[2] << 10);
            }
        }
        if (animState == 1) {
            // Phase 4 lasts one frame for kind 1: burst, bits 1, 2 and 0x80000 cleared, collisions
            // off and tick restarted for phase 5.
            if (phase == PHASE_DEAD) {
                GameScreen.spawnBurst(hp > 0 ? 3 : 2, fixedX >> 10, (fixedY >> 10) - 16);
                flags &= ~0x80003;
                collisionMask = 0;
                tick = 0;
                phase = PHASE_FINISHED;
            }
            // Phase 5 waits while cutscene 1 is past step 0. At tick 32 a life is lost. At tick 40
            // init rebuilds the hero as kind 1 at screen x -40 (render adds offsetX back),
            // setPhase(0) runs, and input 8 is forced.
            if (phase == PHASE_FINISHED && (GameScreen.cutscene != 1 || GameScreen.cutsceneStep == 0)) {
                if (tick == 32) {
                    GameScreen.loseLife();
                }
                if (tick == 40) {
                    init(1, slot, 1, -40 - (StageLoader.offsetX >> 10), StageLoader.startY >> 10);
                    // The mask clears bits 1, 2, 8, 0x10, 0x80000 and 0x2000000 on whatever sprite
                    // is the player before setPhase makes it this hero.
                    GameScreen.player.flags &= 0xfdf7ffe4;
                    setPhase(PHASE_SPAWN);
                    GameScreen.forceInput(8);
                }
            } else if ((flags & 0x20) == 0) {
                // Outside phase 5 with bit 0x20 clear, a moving flyer enters phase 4 with bit 8
                // cleared; a still one only sets status -1.
                if ((flags & 0x80000) != 0 || vx != 0) {
                    phase = PHASE_DEAD;
                    flags &= ~8;
                } else {
                    status = -1;
                }
            }
            // At 0 hp kind 1 spawns effect 0 every frame at a random point inside its alternate
            // box; each sum is taken before the >> 10.
            if (hp == 0) {
                GameScreen.spawnEffect(0, fixedX + MathUtil.random(alternateHitbox[0], alternateHitbox[2]) >> 10, fixedY + MathUtil.random(alternateHitbox[1], alternateHitbox[3]) >> 10);
            }
            if (cannon.gravity == 0) {
                // Kind 1 reads the anchor pair for its current action, e.g. action 3 reads entries
                // 6 and 7.
                cannon.fixedX = fixedX + (anchorOffsets[animState][action << 1] << 10);
                cannon.fixedY = fixedY + (anchorOffsets[animState][(action << 1) + 1] << 10);
            }
        }
        // Aim bits and horizontal speed are reset every frame, so they exist only while a key is
        // held. A living flyer also loses vy here; a dead one keeps its vy.
        inputFlags = 0;
        vx = 0;
        if (animState == 1 && hp > 0) {
            vy = 0;
        }
        // Bit 2 gates all control. onCollide, startExit and input 256 clear it; setPhase(1), case
        // 2 and case 16 set it.
        if ((flags & 2) != 0) {
            if (animState == 0) {
                // Left (4): unless jumping, plays walk states 9 and 8 (or 14 when crouched) and
                // spawns a type 13 bullet at the hero. On the last stage of world 1 the aim bit is
                // mirrored to 1; elsewhere it is 4.
                if (GameScreen.isInput(4)) {
                    if (this.action != 2) {
                        if (this.action != 3) {
                            this.action = 1;
                            this.trySetState(0, 9);
                            this.trySetState(1, 8);
                        } else {
                            this.trySetState(0, 14);
                        }
                        GameScreen.spawnBullet(this, 4096, 13, this.fixedX >> 10, this.fixedY >> 10, 0, 0, 0, 0);
                    }
                    this.vx = -moveSpeeds[this.animState];
                    if (StageLoader.world == 1 && StageLoader.stage == StageLoader.lastStage[1]) {
                        this.inputFlags &= -5;
                        this.inputFlags |= 1;
                    } else {
                        this.inputFlags &= -2;
                        this.inputFlags |= 4;
                    }
                } else if (GameScreen.isInput(8)) {
                    // Right (8) mirrors the left branch with states 7 and 6 (or 13), positive
                    // speed and aim bit 1, or 4 on that stage.
                    if (this.action != 2) {
                        if (this.action != 3) {
                            this.action = 1;
                            this.trySetState(0, 7);
                            this.trySetState(1, 6);
                        } else {
                            this.trySetState(0, 13);
                        }
                        GameScreen.spawnBullet(this, 4096, 13, this.fixedX >> 10, this.fixedY >> 10, 0, 0, 0, 0);
                    }
                    this.vx = moveSpeeds[this.animState];
                    if (StageLoader.world == 1 && StageLoader.stage == StageLoader.lastStage[1]) {
                        this.inputFlags &= -2;
                        this.inputFlags |= 4;
                    } else {
                        this.inputFlags &= -5;
                        this.inputFlags |= 1;
                    }
                } else {
                    // With no sideways input, walking returns to idle states 5 and 4, and
                    // crouch-walking returns to crouch state 12.
                    if (this.action == 1) {
                        this.action = 0;
                        this.trySetState(0, 5);
                        this.trySetState(1, 4);
                        this.alternateHitbox = hitboxes[1];
                    }
                    if (this.action == 3) {
                        this.trySetState(0, 12);
                    }
                }
                // Down (16) crouches from idle or walking: the low hitboxes[2], bomb type 0 and
                // aim bit 2. Releasing it while crouched plays stand-up state 18.
                if (GameScreen.isInput(16)) {
                    if (this.action == 0 || this.action == 1) {
                        this.action = 3;
                        this.trySetState(0, 11);
                        this.trySetState(3, 0);
                        this.alternateHitbox = hitboxes[2];
                        GameScreen.bombType = 0;
                    }
                    this.inputFlags &= -9;
                    this.inputFlags |= 2;
                } else if (this.action == 3) {
                    this.action = 0;
                    this.trySetState(0, 18);
                    this.alternateHitbox = hitboxes[1];
                }
                // Up runs after down, so holding both aims up: bit 8 replaces bit 2.
                if (GameScreen.isInput(1024)) {
                    this.inputFlags &= -3;
                    this.inputFlags |= 8;
                }
                // inputFlags indexes targetAngles: 1 gives 0, 2 gives 256, 4 gives 512, 8 gives
                // 768, and combinations give diagonals, e.g. 1|2 = 3 gives 128. A gap of exactly
                // 512 flips the sign of the last step; a gap above 512 turns the other way round.
                // For example, from 64 toward 896 the step becomes -64 and passes through 0
                // instead of climbing 832.
                if (this.inputFlags != 0 && this.animTimer != targetAngles[this.inputFlags]) {
                    int diff;
                    if ((diff = MathUtil.abs(this.animTimer - targetAngles[this.inputFlags])) == 512) {
                        this.turnStep = -this.turnStep;
                    } else {
                        if (this.animTimer < targetAngles[this.inputFlags]) {
                            this.turnStep = 64;
                        }
                        if (this.animTimer > targetAngles[this.inputFlags]) {
                            this.turnStep = -64;
                        }
                        if (diff > 512) {
                            this.turnStep = -this.turnStep;
                        }
                    }
                    this.animTimer = MathUtil.wrapAngle(this.animTimer + this.turnStep);
                    this.syncCannon();
                }
                // Jump works only from the ground: forced wind-up state 17, whose end in case 17
                // applies the launch speed.
                if (GameScreen.isInput(32)) {
                    if ((this.contactFlags & 1) != 0) {
                        this.trySetState(0, 17);
                        this.trySetState(3, 0);
                    }
                }
            }
            // Kind 1 aims only by movement. Sideways turns toward 0 by the nearer side, down turns
            // +64 toward 192 and up turns -64 toward 832; with none of these, turnStep stays 0 and
            // the idle state slot + 0 is set.
            if (this.animState == 1) {
                int targetAngle = 0;
                this.turnStep = 0;
                if (GameScreen.isInput(4)) {
                    this.setState(8 + this.slot);
                    this.vx = -moveSpeeds[this.animState];
                    this.turnStep = this.animTimer < 512 ? -64 : 64;
                } else if (GameScreen.isInput(8)) {
                    this.setState(6 + this.slot);
                    this.vx = moveSpeeds[this.animState];
                    this.turnStep = this.animTimer < 512 ? -64 : 64;
                }
                if (GameScreen.isInput(16)) {
                    if (this.vx == 0) {
                        this.setState(4 + this.slot);
                    }
                    this.vy = moveSpeeds[this.animState];
                    // The alternate box edge in screen space (offsetY added) is compared with 240
                    // << 10 at the bottom and 0 at the top; at or past either edge vy is zeroed.
                    if (this.fixedY + this.alternateHitbox[3] + StageLoader.offsetY >= 240 << 10) {
                        this.vy = 0;
                    }
                    this.turnStep = 64;
                    targetAngle = 192;
                }
                if (GameScreen.isInput(1024)) {
                    if (this.vx == 0) {
                        this.setState(2 + this.slot);
                    }
                    this.vy = -moveSpeeds[this.animState];
                    if (this.fixedY + this.alternateHitbox[1] + StageLoader.offsetY <= 0) {
                        this.vy = 0;
                    }
                    this.turnStep = -64;
                    targetAngle = 832;
                }
                if (this.turnStep != 0) {
                    if (this.animTimer != targetAngle) {
                        this.animTimer = MathUtil.wrapAngle(this.animTimer + this.turnStep);
                        this.syncCannon();
                    }
                } else {
                    this.setState(0 + this.slot);
                }
            }
            // spawnCounter is the bomb cooldown. The gun below also checks it for 8, a value it
            // holds only on the frame a type 9 or 10 bomb is thrown.
            if (this.spawnCounter > 0) {
                this.spawnCounter--;
            } else if (GameScreen.isInput(128)) {
                // Bomb type 0 fires whenever stock remains; other types also need bombTimers below
                // 1, a count each throw raises by one.
                if (GameScreen.bombs[GameScreen.bombType] > 0) {
                    if (GameScreen.bombType == 0 || GameScreen.bombTimers[GameScreen.bombType] < 1) {
                        boolean fired = false;
                        if (this.animState == 0) {
                            // For kind 0, type 0 is thrown only while crouched, from 32 units up
                            // at angle 832, with no cooldown. The other type needs the hero
                            // standing, plays state 15 on layer 1 when grounded and starts at
                            // (+20, -44).
                            if (GameScreen.bombType == 0) {
                                if (this.action == 3) {
                                    GameScreen.spawnBullet(this, 4096, 0, this.fixedX >> 10, (this.fixedY >> 10) - 32, 832, 2048, 0, 0);
                                    this.spawnCounter = 0;
                                    fired = true;
                                }
                            } else if (this.action != 3) {
                                if ((this.contactFlags & 1) != 0) {
                                    this.trySetState(1, 15);
                                }
                                GameScreen.spawnBullet(this, 4096, 9, (this.fixedX >> 10) + 20, (this.fixedY >> 10) - 44, 896, 2048, 0, 0);
                                this.spawnCounter = 8;
                                fired = true;
                            }
                        } else if (this.animState == 1) {
                            GameScreen.spawnBullet(this, 4096, 10, this.fixedX >> 10, this.fixedY >> 10, 0, 2048, 0, 0);
                            this.spawnCounter = 8;
                            fired = true;
                        }
                        // Stock and the type's timer count change only when a bomb actually
                        // spawned.
                        if (fired) {
                            GameScreen.bombs[GameScreen.bombType]--;
                            GameScreen.bombTimers[GameScreen.bombType]++;
                        }
                    }
                }
            }
            // fireDelay 1 lets the gun fire at most every other frame.
            if (this.fireDelay > 0) {
                this.fireDelay--;
            } else if (this.spawnCounter != 8) {
                if (GameScreen.getForcedInput() == 0) {
                    // A shot starts on input 64, in soft-key mode, or while counter is left from
                    // an earlier shot; forced input blocks firing.
                    if (GameScreen.isInput(64) || GameScreen.softKeyMode > 0 || this.counter > 0) {
                        // Shots fan out by ((tick % 3) << 3) - 8, cycling -8, 0 and +8 around the
                        // aim; e.g. tick 5 gives 2 << 3 = 16, so animTimer + 8.
                        int shotAngle = MathUtil.wrapAngle(this.animTimer - 8 + ((this.tick % 3 << 3)));
                        // Bullet 8 starts 16 units along the aim and bullet 7 starts 24 units
                        // along it, each sum taken before >> 10. shotParams holds a start frame
                        // and transform pair per 16-step direction at index (animTimer >> 6) * 2.
                        GameScreen.spawnBullet(this, 4096, 8, this.cannon.fixedX + 16 * MathUtil.cos(this.animTimer) >> 10, this.cannon.fixedY + 16 * MathUtil.sin(this.animTimer) >> 10, shotAngle, 0, shotParams[this.animTimer >> 6 << 1], shotParams[(this.animTimer >> 6 << 1) + 1]);
                        GameScreen.spawnBullet(this, 4096, 7, this.cannon.fixedX + 24 * MathUtil.cos(this.animTimer) >> 10, this.cannon.fixedY + 24 * MathUtil.sin(this.animTimer) >> 10, 0, 0, 0, 0);
                        this.fireDelay = 1;
                        // counter turns one press into a burst. The first shot sets it to 4 and
                        // each later shot lowers it: five shots over nine frames.
                        if (this.counter == 0) {
                            this.counter = 4;
                        } else {
                            this.counter--;
                        }
                    }
                }
            }
            // Input 256 ejects: phase 3, cannon launched upward with gravity (its spin starts next
            // frame), and bits 0x8001a cleared so control, immunity and blinking stop, with the
            // hero shown.
            if (GameScreen.isInput(256)) {
                this.phase = PHASE_AIR;
                this.cannon.vy = -0x4000;
                this.cannon.gravity = 2048;
                this.cannon.maxVelocityY = 8192;
                this.flags &= ~0x8001a;
                this.flags |= 1;
                if (this.animState == 0) {
                    if (this.action != 2) {
                        this.trySetState(2, 20);
                        this.trySetState(3, 19);
                    }
                    // setPhase(1) here spawns the soldier; with phase already 3, it skips the
                    // return to phase 0.
                    this.setPhase(1);
                }
                if (this.animState == 1) {
                    this.setState(10 + this.slot);
                }
            }
        }
        // While the hero is the player, GameScreen.soldier is kept at its position.
        if (GameScreen.player == this) {
            GameScreen.soldier.fixedX = fixedX;
            GameScreen.soldier.fixedY = fixedY;
        }
    }

    /** Switches the body animation to {@code newState}. */
    public final void setState(int newState) {
        // The animation restarts only on a real change, so calling this every frame with the same
        // state keeps the current frame.
        if (this.action != newState) {
            this.action = newState;
            this.animMode = animLoopModes[newState];
            this.animIndex = 0;
        }
    }

    /** Switches one animation layer to {@code newState}; returns false if a higher-priority one is running. */
    private boolean trySetState(int layer, int newState) {
        // Layers 2 and 3 reach limbs 0 and 1 through layer & 1, but skip the priority test and
        // restart even the same state. Layers 0 and 1 yield to a running one-shot (limb hp 1) of
        // higher priority, e.g. state 18 (priority 2) blocks state 5 (priority 0) until it ends.
        Sprite limb = this.limbs[layer & 1];
        if (layer < 2 && statePriorities[newState] < statePriorities[limb.action]) {
            if (limb.hp != 0) {
                return false;
            }
        }
        if (limb.action != newState || layer >= 2) {
            limb.action = newState;
            limb.animState = animLoopModes[newState];
            limb.animIndex = 0;
            limb.age = 0;
            // On a limb, hp marks a running animation: 1 for any loop mode but 0, and update
            // clears it when a mode 2 pass ends.
            limb.hp = limb.animState == 0 ? 0 : 1;
        }
        return true;
    }

    /**
     * Draws nothing unless bit 1 is set; phase 3 selects the alternate images for type 13. Kind 0
     * draws layer 1 and then layer 0 over it, each piece at the scaled world position plus frame
     * and piece offsets; only the horizontal offsets are multiplied by scale.
     */
    public final void render() {
        if ((flags & 1) != 0) {
            boolean altImage = phase == PHASE_AIR;
            if (animState == 0) {
                for (int i = 1; i >= 0; i--) {
                    int[] frame = animSteps[limbs[i].action][limbs[i].animIndex];
                    for (int j = 0; j < framePieces[frame[0]].length; j++) {
                        int[] box = framePieces[frame[0]][j];
                        this.screenX = SpriteBank.scale(fixedX + StageLoader.offsetX >> 10) + (frame[1] + box[1]) * this.scale;
                        this.screenY = SpriteBank.scale(fixedY + StageLoader.offsetY >> 10) + frame[2] + box[2];
                        if (type == 13) {
                            SpriteBank.drawSpriteBox(type, box[0] >= 31 ? this.tileMap[box[0] - 31] : box[0], this.screenX, this.screenY, transform, anchor, altImage);
                        } else {
                            // Types other than 13 choose between two epImages: 0 for piece 40, 1
                            // for any other piece.
                            SpriteBank.drawImageMirror(SpriteBank.epImages[box[0] == 40 ? 0 : 1], this.screenX, this.screenY, transform, anchor);
                        }
                    }
                }
            }
            // Kind 1 draws the pieces of its own body action only.
            if (animState == 1) {
                int[] frame = animSteps[action][animIndex];
                for (int i = 0; i < framePieces[frame[0]].length; i++) {
                    int[] box = framePieces[frame[0]][i];
                    this.screenX = SpriteBank.scale(fixedX + StageLoader.offsetX >> 10) + (frame[1] + box[1]) * this.scale;
                    this.screenY = SpriteBank.scale(fixedY + StageLoader.offsetY >> 10) + frame[2] + box[2];
                    SpriteBank.drawSheetFrame(this.type, box[0], this.screenX, this.screenY, this.transform, this.anchor);
                }
                return;
            }
        }
    }

    /**
     * Makes this hero the player and clears the shot timers and action. Only phases 0 and 1 get
     * further setup; other values stop after the shared reset.
     */
    public final void setPhase(int phase) {
        if (this.animState == 0) {
            GameScreen.playSound(23, 0);
        }
        this.fireDelay = 0;
        this.counter = 0;
        GameScreen.player = this;
        this.action = 0;
        GameScreen.singleEffect.status = -1;
        if (phase == PHASE_SPAWN) {
            if (this.animState == 0) {
                // Bits 0x80018 start the 48-tick immune blink; the top two flag bits, including
                // 0x40000000 from case 16, are cleared.
                this.flags |= 0x80018;
                this.flags &= 0x3fffffff;
                this.tick = 0;
                this.trySetState(0, 2);
                this.trySetState(1, 0);
                this.alternateHitbox = hitboxes[1];
                // The active area depends on bit 8 of the forced input.
                this.activeArea = (GameScreen.getForcedInput() & 8) == 0 ? activeAreas[1] : activeAreas[0];
                this.collisionMask = 8222;
                // Gravity defaults to 2048 only when none is set.
                if (this.gravity == 0) {
                    this.gravity = 2048;
                }
            }
            // Kind 1 freezes the game and hovers with gravity 0; setPhase(1) unfreezes it.
            if (this.animState == 1) {
                GameScreen.setFrozen(true);
                this.gravity = 0;
                this.flags |= 0x8001a;
                this.tick = 0;
                GameScreen.bombType = 1;
                this.setState(0 + this.slot);
                this.alternateHitbox = hitboxes[1];
                this.collisionMask = 8220;
            }
        }
        if (phase == PHASE_CROUCH) {
            // Phase 1 spawns the soldier 8 units above (8192 >> 10) moving up at -16384, and
            // unfreezes the game.
            GameScreen.soldier.spawn(this.fixedX, this.fixedY - 8192, -16384);
            GameScreen.setFrozen(false);
            // this.phase is the stored phase, not the argument. From phases 0 to 2, a living hero
            // becomes visible with the tiny hitboxes[3] and returns to phase 0, and a dead one
            // goes to phase 4; phases 3 and above are left as they are.
            if (this.phase <= 2) {
                if (this.hp > 0) {
                    this.flags |= 1;
                    this.cannon.flags |= 1;
                    if (GameScreen.inPlay) {
                        GameScreen.attachEffect(this, 10, this.fixedX >> 10, this.fixedY >> 10);
                        if (StageLoader.world == 1 && StageLoader.stage == 3) {
                            this.gravity = 0;
                        }
                    }
                    this.alternateHitbox = hitboxes[3];
                    this.activeArea = activeAreas[0];
                    this.phase = PHASE_SPAWN;
                    return;
                }
                this.phase = PHASE_DEAD;
            }
        }
    }

    /**
     * Kind 1 ignores this, as does a jumping kind 0. Standing, the hero crouches (state 11, phase
     * 1), and case 11 in update continues to the bounce; already crouched, it goes straight to the
     * bounce (phase 2, state 3). Either way control, immunity and blinking are cleared and
     * collisionMask becomes 2.
     */
    public final void startExit() {
        if (animState == 1) {
            return;
        }
        if (action != STATE_JUMP) {
            if (action != STATE_CROUCH) {
                action = STATE_CROUCH;
                trySetState(2, 11);
                trySetState(3, 0);
                alternateHitbox = hitboxes[2];
                phase = PHASE_CROUCH;
            } else {
                phase = PHASE_BOUNCE;
                trySetState(2, 3);
            }
            // Resetting canRecover stops input 32 from triggering this again.
            canRecover = false;
            flags &= ~0x8001a;
            flags |= 1;
            collisionMask = 2;
        }
    }

    /** Applies damage unless bit 8 of the flags is set. */
    public final void onCollide(Sprite who, int damage) {
        // Each accepted hit restarts tick and sets bits 8 and 0x10, giving 48 ticks of blinking
        // immunity through update.
        if ((this.flags & 8) != 0) {
            return;
        }
        // hp can go below zero before the clamp: hp 3 hit for 40 gives -37 and is stored as 0; hp
        // 3 hit for 1 leaves 2.
        this.hp -= damage;
        this.tick = 0;
        this.flags |= 0x18;
        // At 0 hp, gravity 2048 and a fall cap of 8192 apply; a flyer also loses control bit 2.
        if (this.hp <= 0) {
            this.hp = 0;
            this.gravity = 2048;
            this.maxVelocityY = 8192;
            if (this.animState == 1) {
                this.flags &= -3;
            }
        }
        // Kind 0 always loses control and plays hit state 16, whose end in case 16 restores
        // control or, at 0 hp, enables the exit bit. Reaching 0 hp also starts the loop sound and
        // lets input 32 exit.
        if (this.animState == 0) {
            if (this.hp == 0) {
                GameScreen.startLoopSound();
                this.canRecover = true;
            }
            this.flags &= -3;
            this.action = 4;
            this.trySetState(0, 16);
            this.trySetState(1, 0);
        }
        GameScreen.vibrate();
    }

    /**
     * Handles contact with another sprite; it returns true only for the two cases decided on the
     * alternate box.
     */
    public final boolean overlapsAlternateBox(Sprite attacker) {
        if (super.overlapsAlternateBox(attacker)) {
            // In phase 3, contact damages the other sprite by this kind's contactDamage, 30 or 40.
            // An attacker with flag 4096 ends the charge in phase 4.
            if (this.phase == PHASE_AIR) {
                attacker.onCollide(this, contactDamage[animState]);
                if ((attacker.flags & 4096) != 0) {
                    this.phase = PHASE_DEAD;
                }
                return true;
            }
            // Mask 40960 is 0x8000 | 0x2000, so this case needs 0x2000 set and 0x8000 clear. The
            // hero loses 1 hp unless immune or the attacker is at 0 hp, and the attacker is
            // notified with 0 damage.
            if ((attacker.flags & 40960) == 8192) {
                if ((this.flags & 8) == 0) {
                    if (attacker.hp > 0) {
                        this.onCollide(attacker, 1);
                    }
                }
                attacker.onCollide(this, 0);
                return true;
            }
        }
        // An attacker with bit 0x100000 acts as a solid block: the hero is pushed out of the
        // attacker's hitbox in world coordinates, and the attacker stops horizontally.
        if ((attacker.flags & 1048576) != 0) {
            if (super.overlapsHitbox(attacker)) {
                MathUtil.resolveBlock(4, this, attacker.fixedX + attacker.hitbox[0], attacker.fixedY + attacker.hitbox[1], attacker.fixedX + attacker.hitbox[2], attacker.fixedY + attacker.hitbox[3]);
                attacker.vx = 0;
            }
        }
        // With sort key 2 and bit 128, the overlap is handed back to the attacker's own
        // overlapsHitbox.
        if (attacker.sortKey == 2 && (attacker.flags & 128) != 0) {
            if (super.overlapsHitbox(attacker)) {
                attacker.overlapsHitbox(this);
            }
        }
        return false;
    }

    /** True when finished or while bit 8 of the flags is set. */
    public final boolean isDying() {
        if (this.phase == PHASE_FINISHED) {
            return true;
        }
        // Bit 8 is the post-hit immunity window, so a hero that was just hit also counts here for
        // its 48 ticks.
        if ((this.flags & 8) != 0) {
            return true;
        }
        return false;
    }
}
