package game;

import java.io.DataInputStream;

import unnamed.Storage;

public final class Hero extends Sprite {

    /** Hitbox rectangles {left, top, right, bottom} in fixed point. */
    public static final int[][] spawnOffsets = {
        {-16 << 10, -24 << 10, 16 << 10, 0},
        {-24 << 10, -48 << 10, 24 << 10, 0},
        {-24 << 10, -24 << 10, 24 << 10, 0},
        {-1 << 10, -24 << 10,  1 << 10, -22 << 10},
    };

    /** Secondary boxes passed to setup and used as collision layers. */
    public static final int[][] frameOffsets = {
        {-240, 0, 7680, 320},
        { -32, 0,  240, 288},
    };

    /** Movement speed per kind. */
    private static final int[] jumpSpeeds =  {1024 << 2, 1024 << 3};

    /** Contact damage per kind while in phase 3. */
    private static final int[] bounceForces = {30, 40};

    /** Shadow offsets for each of the 16 direction steps. */
    private static final int[][] stanceFrames = {
        {7, 7}, {6, 9}, {4, 15}, {1, 19},
        {0, 20}, {-1, 19}, {-4, 15}, {-6, 9},
        {-6, 7}, {-6, 7}, {-4, 7}, {-1, 7},
        {0, 7}, {1, 7}, {4, 7}, {6, 7},
    };
    private static final int[][] angleFrames = stanceFrames;

    /** Target angle for each combination of input direction bits. */
    private static final int[] targetAngles = {
        0, 0, 256, 128, 512, 0,
        384, 0, 768, 896, 0, 0,
        640, 0, 0, 0,
    };

    /** Per-direction value pairs passed when spawning shots. */
    private static final int[] frameDurations = {
        0, 0, 1, 2, 2, 2, 3, 2, 4, 2, 3, 3, 2, 3, 1, 3,
        0, 1, 1, 1, 2, 1, 3, 1, 4, 0, 3, 0, 2, 0, 1, 0,
    };

    /** Same table as frameDurations. */
    private static final int[] frameDurationsCopy = frameDurations;

    /** Animation priorities; a lower one cannot interrupt a running higher one. */
    private static final int[] statePriorities = {
        0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 2, 0, 0,
    };

    /** Anchor offsets per kind, indexed by frame or state. */
    private static final int[][] anchorOffsets = FrameData.anchors;

    /** Body state codes. */
    private static final int STATE_IDLE    = 0;
    private static final int STATE_JUMP    = 2;
    private static final int STATE_CROUCH  = 3;

    /** Phase codes for the per-frame state machine. */
    private static final int PHASE_SPAWN    = 0;
    private static final int PHASE_CROUCH   = 1;
    private static final int PHASE_BOUNCE   = 2;
    private static final int PHASE_AIR      = 3;
    private static final int PHASE_DEAD     = 4;
    private static final int PHASE_FINISHED = 5;

    /** Replacement frames for frame ids from 31 on when drawing sprite set 13. */
    private int[] tileMap;

    private int inputFlags;       /** Direction bits from input. */
    private int turnStep;         /** Angle step per frame while turning. */

    private int phase;            /** Current PHASE_* code. */
    private boolean canRecover;   /** Lets input 32 trigger startGuard after health ran out. */
    private int slot;             /** Offset added to body state ids. */

    private int animMode;         /** Animation mode of the body state. */

    /** Two animation layers. */
    private Sprite[] limbs;

    private Sprite shadow;

    private void syncShadow() {
        shadow.offsets = angleFrames[animTimer >> 6];
        shadow.frameIndex = animTimer >> 6;
    }

    public Hero() {
    	tileMap = new int[]{7, 8, 9, 10, 4, 5, 6, 30};
        limbs = new Sprite[2];
        limbs[0] = new Sprite();
        limbs[1] = new Sprite();
        this.shadow = new Sprite();
    }

    public final void init(int kind, int slot, int spriteSet, int posX, int posY) {
        inputFlags |= 1;
        animTimer = 0;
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
            super.setup(32, 13, spriteSet, posX, posY, 0x800, spawnOffsets[0], spawnOffsets[3], frameOffsets[0]);
            limbs[0].setup(-1, 13, 1, posX, posY, 0, null, null, null);
            limbs[1].setup(-1, 13, 1, posX, posY, 0, null, null, null);
            if (StageLoader.world != 5) {
                GameScreen.attachEffect(this, 10, posX, posY);
            }
            collisionMask = 2;
            dragX = STATE_IDLE;
            trySetState(0, 1);
            trySetState(1, 0);
        }
        if (kind == 1) {
            try {
                DataInputStream stream = new DataInputStream(Storage.open("/system/anime/flyer.ani"));
                readCollisionData(stream);
                stream.close();
            } catch (Exception e) {}
            super.setup(64, 14, spriteSet, posX, posY, 0, spawnOffsets[0], spawnOffsets[3], frameOffsets[0]);
            collisionMask = 8220;
            dragX = -1;
            setState(this.slot + 0);
        }
        animState = kind;
        dragY = 3;
        this.shadow.setup(128, 15, 1, posX, posY, 0, null, null, null);
        this.shadow.owner = this;
        syncShadow();
        update();
    }

    public final void unlink() {
        super.unlink();
        if (this.attackBoxes != null) {
            for (int i = 0; i < this.attackBoxes.length; i++) {
                for (int j = 0; j < this.attackBoxes[i].length; j++) {
                    this.attackBoxes[i][j] = null;
                }
                this.attackBoxes[i] = null;
            }
            this.attackBoxes = null;
        }
        if (this.hurtBoxes != null) {
            for (int i = 0; i < this.hurtBoxes.length; i++) {
                for (int j = 0; j < this.hurtBoxes[i].length; j++) {
                    this.hurtBoxes[i][j] = null;
                }
                this.hurtBoxes[i] = null;
            }
            this.hurtBoxes = null;
            return;
        }
    }

    public final void update() {
        if ((flags & 0x10) != 0) {
            flags ^= 1;
            shadow.flags ^= 1;
        }
        if ((flags & 8) != 0 && tick >= 48) {
            flags &= ~24;
            flags |= 1;
            shadow.flags |= 1;
            if (dragY == 0) {
                phase = PHASE_DEAD;
            }
        }
        if (StageLoader.world == 1 && StageLoader.stage == StageLoader.lastStage[StageLoader.world] && GameScreen.inPlay) {
            fixedX -= StageLoader.getScroll();
        }
        if (phase == PHASE_AIR) {
            vx = jumpSpeeds[animState] << 1;
        }
        Hero self = this;
        if (animState == 0) {
            limbLoop:
            for (int i = 1; i >= 0; i--) {
                Sprite child;
                if ((child = self.limbs[i]).animState != 0) {
                    if (child.animState == 3) {
                        int vy = self.vy >> 10;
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
                        child.age++;
                        if (child.age >= self.hurtBoxes[child.dragX][child.animIndex][3]) {
                            child.animIndex = (child.animIndex + 1) % self.hurtBoxes[child.dragX].length;
                            child.age = 0;
                            if (child.animIndex == 0 && child.animState == 2) {
                                child.dragY = 0;
                                switch (child.dragX) {
                                    default:
                                        GameScreen.bombType = 1;
                                        self.trySetState(0, 5);
                                        self.trySetState(1, 4);
                                        break;
                                    case 2:
                                        self.flags |= 0x8001a;
                                        self.tick = 0;
                                        GameScreen.bombType = 1;
                                        self.trySetState(0, 5);
                                        self.trySetState(1, 4);
                                        break;
                                    case 3:
                                        if (self.dragY <= 0) {
                                            self.trySetState(0, 5);
                                            self.trySetState(1, 4);
                                        } else {
                                            self.trySetState(2, 1);
                                            self.trySetState(3, 0);
                                        }
                                        self.setPhase(1);
                                        break limbLoop;
                                    case 11:
                                        if (self.phase == PHASE_SPAWN) {
                                            self.trySetState(0, 12);
                                            GameScreen.bombType = 0;
                                            break;
                                        }
                                        self.phase = PHASE_BOUNCE;
                                        self.trySetState(2, 3);
                                        break;
                                    case 16:
                                        self.dragX = 0;
                                        self.alternateHitbox = spawnOffsets[1];
                                        if (self.dragY > 0) {
                                            self.flags |= 2;
                                        } else {
                                            GameScreen.attachEffect(self, 11, self.fixedX >> 10, self.fixedY >> 10);
                                            self.flags |= 0x40000000;
                                        }
                                        GameScreen.bombType = 1;
                                        self.trySetState(0, 5);
                                        self.trySetState(1, 4);
                                        break;
                                    case 17:
                                        self.vy = -14336;
                                        self.pendingUpdates = 0;
                                        self.dragX = 2;
                                        self.trySetState(0, 10);
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        } else if (self.animMode != 0 && self.tick % self.hurtBoxes[self.dragX][self.animIndex][3] == 0) {
            self.animIndex = (self.animIndex + 1) % self.hurtBoxes[self.dragX].length;
            if (self.animIndex == 0) {
                if (self.animMode == 2) {
                    self.animMode = 0;
                }
            }
        }

        super.update();
        if (shadow.gravity != 0) {
            animTimer = MathUtil.wrapAngle(animTimer + 128);
            syncShadow();
        }
        if (animState == 0) {
            if ((flags & 0x80000) != 0 || vx != 0) {
                if ((pendingUpdates & 1) != 0) {
                    if (dragX == 2) {
                        dragX = 0;
                        trySetState(2, 5);
                        trySetState(3, 4);
                        alternateHitbox = spawnOffsets[1];
                    }
                } else if (dragX != 4) {
                    dragX = 2;
                }
            }
            if (GameScreen.isInput(512) || (GameScreen.isInput(32) && canRecover)) {
                if ((flags & 0x40000002) != 0) {
                    startGuard();
                }
            }
            if (phase == PHASE_DEAD) {
                if (dragY == 0) {
                    GameScreen.stopLoopSound();
                    canRecover = false;
                    GameScreen.spawnBurst(2, fixedX >> 10, fixedY >> 10);
                } else {
                    GameScreen.spawnBurst(3, fixedX >> 10, (fixedY >> 10) - 16);
                }
                flags &= ~0x80000;
                status = -1;
            }
            if ((flags & 0x20) == 0) {
                if (phase != PHASE_AIR) {
                    dragY = 0;
                    status = -1;
                    return;
                }
                phase = PHASE_DEAD;
            }
            if (shadow.gravity == 0) {
                int[] frame = hurtBoxes[limbs[0].dragX][limbs[0].animIndex];
                int[] box = attackBoxes[frame[0]][0];
                shadow.fixedX = fixedX - (anchorOffsets[animState][box[0] << 1] - frame[1] - box[1] << 10);
                shadow.fixedY = fixedY - (anchorOffsets[animState][(box[0] << 1) + 1] - frame[2] - box[2] << 10);
            }
        }
        if (animState == 1) {
            if (phase == PHASE_DEAD) {
                GameScreen.spawnBurst(dragY > 0 ? 3 : 2, fixedX >> 10, (fixedY >> 10) - 16);
                flags &= ~0x80003;
                collisionMask = 0;
                tick = 0;
                phase = PHASE_FINISHED;
            }
            if (phase == PHASE_FINISHED && (GameScreen.cutscene != 1 || GameScreen.cutsceneStep == 0)) {
                if (tick == 32) {
                    GameScreen.loseLife();
                }
                if (tick == 40) {
                    init(1, slot, 1, -40 - (StageLoader.offsetX >> 10), StageLoader.tileScale >> 10);
                    GameScreen.player.flags &= 0xfdf7ffe4;
                    setPhase(PHASE_SPAWN);
                    GameScreen.forceInput(8);
                }
            } else if ((flags & 0x20) == 0) {
                if ((flags & 0x80000) != 0 || vx != 0) {
                    phase = PHASE_DEAD;
                    flags &= ~8;
                } else {
                    status = -1;
                }
            }
            if (dragY == 0) {
                GameScreen.spawnEffect(0, fixedX + MathUtil.random(alternateHitbox[0], alternateHitbox[2]) >> 10, fixedY + MathUtil.random(alternateHitbox[1], alternateHitbox[3]) >> 10);
            }
            if (shadow.gravity == 0) {
                shadow.fixedX = fixedX + (anchorOffsets[animState][dragX << 1] << 10);
                shadow.fixedY = fixedY + (anchorOffsets[animState][(dragX << 1) + 1] << 10);
            }
        }
        inputFlags = 0;
        vx = 0;
        if (animState == 1 && dragY > 0) {
            vy = 0;
        }
        if ((flags & 2) != 0) {
            if (animState == 0) {
                if (GameScreen.isInput(4)) {
                    if (self.dragX != 2) {
                        if (self.dragX != 3) {
                            self.dragX = 1;
                            self.trySetState(0, 9);
                            self.trySetState(1, 8);
                        } else {
                            self.trySetState(0, 14);
                        }
                        GameScreen.spawnBullet(self, 4096, 13, self.fixedX >> 10, self.fixedY >> 10, 0, 0, 0, 0);
                    }
                    self.vx = -jumpSpeeds[self.animState];
                    if (StageLoader.world == 1 && StageLoader.stage == StageLoader.lastStage[1]) {
                        self.inputFlags &= -5;
                        self.inputFlags |= 1;
                    } else {
                        self.inputFlags &= -2;
                        self.inputFlags |= 4;
                    }
                } else if (GameScreen.isInput(8)) {
                    if (self.dragX != 2) {
                        if (self.dragX != 3) {
                            self.dragX = 1;
                            self.trySetState(0, 7);
                            self.trySetState(1, 6);
                        } else {
                            self.trySetState(0, 13);
                        }
                        GameScreen.spawnBullet(self, 4096, 13, self.fixedX >> 10, self.fixedY >> 10, 0, 0, 0, 0);
                    }
                    self.vx = jumpSpeeds[self.animState];
                    if (StageLoader.world == 1 && StageLoader.stage == StageLoader.lastStage[1]) {
                        self.inputFlags &= -2;
                        self.inputFlags |= 4;
                    } else {
                        self.inputFlags &= -5;
                        self.inputFlags |= 1;
                    }
                } else {
                    if (self.dragX == 1) {
                        self.dragX = 0;
                        self.trySetState(0, 5);
                        self.trySetState(1, 4);
                        self.alternateHitbox = spawnOffsets[1];
                    }
                    if (self.dragX == 3) {
                        self.trySetState(0, 12);
                    }
                }
                if (GameScreen.isInput(16)) {
                    if (self.dragX == 0 || self.dragX == 1) {
                        self.dragX = 3;
                        self.trySetState(0, 11);
                        self.trySetState(3, 0);
                        self.alternateHitbox = spawnOffsets[2];
                        GameScreen.bombType = 0;
                    }
                    self.inputFlags &= -9;
                    self.inputFlags |= 2;
                } else if (self.dragX == 3) {
                    self.dragX = 0;
                    self.trySetState(0, 18);
                    self.alternateHitbox = spawnOffsets[1];
                }
                if (GameScreen.isInput(1024)) {
                    self.inputFlags &= -3;
                    self.inputFlags |= 8;
                }
                if (self.inputFlags != 0 && self.animTimer != targetAngles[self.inputFlags]) {
                    int diff;
                    if ((diff = MathUtil.abs(self.animTimer - targetAngles[self.inputFlags])) == 512) {
                        self.turnStep = -self.turnStep;
                    } else {
                        if (self.animTimer < targetAngles[self.inputFlags]) {
                            self.turnStep = 64;
                        }
                        if (self.animTimer > targetAngles[self.inputFlags]) {
                            self.turnStep = -64;
                        }
                        if (diff > 512) {
                            self.turnStep = -self.turnStep;
                        }
                    }
                    self.animTimer = MathUtil.wrapAngle(self.animTimer + self.turnStep);
                    self.syncShadow();
                }
                if (GameScreen.isInput(32)) {
                    if ((self.pendingUpdates & 1) != 0) {
                        self.trySetState(0, 17);
                        self.trySetState(3, 0);
                    }
                }
            }
            if (self.animState == 1) {
                int targetAngle = 0;
                self.turnStep = 0;
                if (GameScreen.isInput(4)) {
                    self.setState(8 + self.slot);
                    self.vx = -jumpSpeeds[self.animState];
                    self.turnStep = self.animTimer < 512 ? -64 : 64;
                } else if (GameScreen.isInput(8)) {
                    self.setState(6 + self.slot);
                    self.vx = jumpSpeeds[self.animState];
                    self.turnStep = self.animTimer < 512 ? -64 : 64;
                }
                if (GameScreen.isInput(16)) {
                    if (self.vx == 0) {
                        self.setState(4 + self.slot);
                    }
                    self.vy = jumpSpeeds[self.animState];
                    if (self.fixedY + self.alternateHitbox[3] + StageLoader.offsetY >= 240 << 10) {
                        self.vy = 0;
                    }
                    self.turnStep = 64;
                    targetAngle = 192;
                }
                if (GameScreen.isInput(1024)) {
                    if (self.vx == 0) {
                        self.setState(2 + self.slot);
                    }
                    self.vy = -jumpSpeeds[self.animState];
                    if (self.fixedY + self.alternateHitbox[1] + StageLoader.offsetY <= 0) {
                        self.vy = 0;
                    }
                    self.turnStep = -64;
                    targetAngle = 832;
                }
                if (self.turnStep != 0) {
                    if (self.animTimer != targetAngle) {
                        self.animTimer = MathUtil.wrapAngle(self.animTimer + self.turnStep);
                        self.syncShadow();
                    }
                } else {
                    self.setState(0 + self.slot);
                }
            }
            if (self.spawnCounter > 0) {
                self.spawnCounter--;
            } else if (GameScreen.isInput(128)) {
                if (GameScreen.bombs[GameScreen.bombType] > 0) {
                    if (GameScreen.bombType == 0 || GameScreen.bombTimers[GameScreen.bombType] < 1) {
                        boolean flag = false;
                        if (self.animState == 0) {
                            if (GameScreen.bombType == 0) {
                                if (self.dragX == 3) {
                                    GameScreen.spawnBullet(self, 4096, 0, self.fixedX >> 10, (self.fixedY >> 10) - 32, 832, 2048, 0, 0);
                                    self.spawnCounter = 0;
                                    flag = true;
                                }
                            } else if (self.dragX != 3) {
                                if ((self.pendingUpdates & 1) != 0) {
                                    self.trySetState(1, 15);
                                }
                                GameScreen.spawnBullet(self, 4096, 9, (self.fixedX >> 10) + 20, (self.fixedY >> 10) - 44, 896, 2048, 0, 0);
                                self.spawnCounter = 8;
                                flag = true;
                            }
                        } else if (self.animState == 1) {
                            GameScreen.spawnBullet(self, 4096, 10, self.fixedX >> 10, self.fixedY >> 10, 0, 2048, 0, 0);
                            self.spawnCounter = 8;
                            flag = true;
                        }
                        if (flag) {
                            GameScreen.bombs[GameScreen.bombType]--;
                            GameScreen.bombTimers[GameScreen.bombType]++;
                        }
                    }
                }
            }
            if (self.fireDelay > 0) {
                self.fireDelay--;
            } else if (self.spawnCounter != 8) {
                if (GameScreen.getForcedInput() == 0) {
                    if (GameScreen.isInput(64) || GameScreen.softKeyMode > 0 || self.counter > 0) {
                        int angle;
                        int angle2 = MathUtil.wrapAngle((angle = self.animTimer) - 8 + ((self.tick % 3 << 3)));
                        GameScreen.spawnBullet(self, 4096, 8, self.shadow.fixedX + 16 * MathUtil.cos(angle) >> 10, self.shadow.fixedY + 16 * MathUtil.sin(angle) >> 10, angle2, 0, frameDurationsCopy[self.animTimer >> 6 << 1], frameDurationsCopy[(self.animTimer >> 6 << 1) + 1]);
                        GameScreen.spawnBullet(self, 4096, 7, self.shadow.fixedX + 24 * MathUtil.cos(self.animTimer) >> 10, self.shadow.fixedY + 24 * MathUtil.sin(self.animTimer) >> 10, 0, 0, 0, 0);
                        self.fireDelay = 1;
                        if (self.counter == 0) {
                            self.counter = 4;
                        } else {
                            self.counter--;
                        }
                    }
                }
            }
            if (GameScreen.isInput(256)) {
                self.phase = PHASE_AIR;
                self.shadow.vy = -0x4000;
                self.shadow.gravity = 2048;
                self.shadow.maxVelocityY = 8192;
                self.flags &= ~0x8001a;
                self.flags |= 1;
                if (self.animState == 0) {
                    if (self.dragX != 2) {
                        self.trySetState(2, 20);
                        self.trySetState(3, 19);
                    }
                    self.setPhase(1);
                }
                if (self.animState == 1) {
                    self.setState(10 + self.slot);
                }
            }
        }
        if (GameScreen.player == this) {
            GameScreen.soldier.fixedX = fixedX;
            GameScreen.soldier.fixedY = fixedY;
        }
    }

    /** Switches the body animation to {@code newState}. */
    public final void setState(int newState) {
        Hero self = this;
        if (self.dragX != newState) {
            self.dragX = newState;
            self.animMode = hurtBoxCounts[newState];
            self.animIndex = 0;
        }
    }

    /** Switches one animation layer to {@code newState}; returns false if a higher-priority one is running. */
    private boolean trySetState(int layer, int newState) {
        Sprite limb = this.limbs[layer & 1];
        if (layer < 2 && statePriorities[newState] < statePriorities[limb.dragX]) {
            if (limb.dragY != 0) {
                return false;
            }
        }
        if (limb.dragX != newState || layer >= 2) {
            limb.dragX = newState;
            limb.animState = hurtBoxCounts[newState];
            limb.animIndex = 0;
            limb.age = 0;
            limb.dragY = limb.animState == 0 ? 0 : 1;
        }
        return true;
    }

    public final void render() {
        if ((flags & 1) != 0) {
            boolean flag = phase == PHASE_AIR;
            if (animState == 0) {
                for (int i = 1; i >= 0; i--) {
                    int[] frame = hurtBoxes[limbs[i].dragX][limbs[i].animIndex];
                    for (int j = 0; j < attackBoxes[frame[0]].length; j++) {
                        int[] box = attackBoxes[frame[0]][j];
                        this.screenX = SpriteBank.identityC(fixedX + StageLoader.offsetX >> 10) + (frame[1] + box[1]) * this.scale;
                        this.screenY = SpriteBank.identityC(fixedY + StageLoader.offsetY >> 10) + frame[2] + box[2];
                        if (type == 13) {
                            SpriteBank.drawSpriteBox(type, box[0] >= 31 ? this.tileMap[box[0] - 31] : box[0], this.screenX, this.screenY, paletteIndex, alpha, flag);
                        } else {
                            SpriteBank.drawImageMirror(SpriteBank.epImages[box[0] == 40 ? 0 : 1], this.screenX, this.screenY, paletteIndex, alpha);
                        }
                    }
                }
            }
            if (animState == 1) {
                int[] frame = hurtBoxes[dragX][animIndex];
                for (int i = 0; i < attackBoxes[frame[0]].length; i++) {
                    int[] box = attackBoxes[frame[0]][i];
                    this.screenX = SpriteBank.identityC(fixedX + StageLoader.offsetX >> 10) + (frame[1] + box[1]) * this.scale;
                    this.screenY = SpriteBank.identityC(fixedY + StageLoader.offsetY >> 10) + frame[2] + box[2];
                    SpriteBank.drawSpriteScaled(this.type, box[0], this.screenX, this.screenY, this.paletteIndex, this.alpha);
                }
                return;
            }
        }
    }

    public final void setPhase(int phase) {
        Hero self = this;
        if (self.animState == 0) {
            GameScreen.playSound(23, 0);
        }
        self.fireDelay = 0;
        self.counter = 0;
        GameScreen.player = self;
        self.dragX = 0;
        GameScreen.singleEffect.status = -1;
        if (phase == PHASE_SPAWN) {
            if (self.animState == 0) {
                self.flags |= 0x80018;
                self.flags &= 0x3fffffff;
                self.tick = 0;
                self.trySetState(0, 2);
                self.trySetState(1, 0);
                self.alternateHitbox = spawnOffsets[1];
                self.collisionLayers = (GameScreen.getForcedInput() & 8) == 0 ? frameOffsets[1] : frameOffsets[0];
                self.collisionMask = 8222;
                if (self.gravity == 0) {
                    self.gravity = 2048;
                }
            }
            if (self.animState == 1) {
                GameScreen.setFrozen(true);
                self.gravity = 0;
                self.flags |= 0x8001a;
                self.tick = 0;
                GameScreen.bombType = 1;
                self.setState(0 + self.slot);
                self.alternateHitbox = spawnOffsets[1];
                self.collisionMask = 8220;
            }
        }
        if (phase == PHASE_CROUCH) {
            GameScreen.soldier.spawn(self.fixedX, self.fixedY - 8192, -16384);
            GameScreen.setFrozen(false);
            if (self.phase <= 2) {
                if (self.dragY > 0) {
                    self.flags |= 1;
                    self.shadow.flags |= 1;
                    if (GameScreen.inPlay) {
                        GameScreen.attachEffect(self, 10, self.fixedX >> 10, self.fixedY >> 10);
                        if (StageLoader.world == 1 && StageLoader.stage == 3) {
                            self.gravity = 0;
                        }
                    }
                    self.alternateHitbox = spawnOffsets[3];
                    self.collisionLayers = frameOffsets[0];
                    self.phase = PHASE_SPAWN;
                    return;
                }
                self.phase = PHASE_DEAD;
            }
        }
    }

    public final void startGuard() {
        if (animState == 1) {
            return;
        }
        if (dragX != STATE_JUMP) {
            if (dragX != STATE_CROUCH) {
                dragX = STATE_CROUCH;
                trySetState(2, 11);
                trySetState(3, 0);
                alternateHitbox = spawnOffsets[2];
                phase = PHASE_CROUCH;
            } else {
                phase = PHASE_BOUNCE;
                trySetState(2, 3);
            }
            canRecover = false;
            flags &= ~0x8001a;
            flags |= 1;
            collisionMask = 2;
        }
    }

    /** Applies damage unless bit 8 of the flags is set. */
    public final void onCollide(Sprite who, int stunAmount) {
        Hero self = this;
        if ((self.flags & 8) != 0) {
            return;
        }
        self.dragY -= stunAmount;
        self.tick = 0;
        self.flags |= 0x18;
        if (self.dragY <= 0) {
            self.dragY = 0;
            self.gravity = 2048;
            self.maxVelocityY = 8192;
            if (self.animState == 1) {
                self.flags &= -3;
            }
        }
        if (self.animState == 0) {
            if (self.dragY == 0) {
                GameScreen.startLoopSound();
                self.canRecover = true;
            }
            self.flags &= -3;
            self.dragX = 4;
            self.trySetState(0, 16);
            self.trySetState(1, 0);
        }
        GameScreen.vibrate();
    }

    public final boolean overlapsAlternateBox(Sprite attacker) {
        if (super.overlapsAlternateBox(attacker)) {
            Hero self = this;
            if (self.phase == PHASE_AIR) {
                attacker.onCollide(self, bounceForces[animState]);
                if ((attacker.flags & 4096) != 0) {
                    self.phase = PHASE_DEAD;
                }
                return true;
            }
            if ((attacker.flags & 40960) == 8192) {
                if ((self.flags & 8) == 0) {
                    if (attacker.dragY > 0) {
                        self.onCollide(attacker, 1);
                    }
                }
                attacker.onCollide(self, 0);
                return true;
            }
        }
        if ((attacker.flags & 1048576) != 0) {
            if (super.overlapsHitbox(attacker)) {
                MathUtil.resolveBlock(4, this, attacker.fixedX + attacker.hitbox[0], attacker.fixedY + attacker.hitbox[1], attacker.fixedX + attacker.hitbox[2], attacker.fixedY + attacker.hitbox[3]);
                attacker.vx = 0;
            }
        }
        if (attacker.sortKey == 2 && (attacker.flags & 128) != 0) {
            if (super.overlapsHitbox(attacker)) {
                attacker.overlapsHitbox(this);
            }
        }
        return false;
    }

    /** True when finished or while bit 8 of the flags is set. */
    public final boolean isDying() {
        Hero self = this;
        if (self.phase == PHASE_FINISHED) {
            return true;
        }
        if ((self.flags & 8) != 0) {
            return true;
        }
        return false;
    }
}
