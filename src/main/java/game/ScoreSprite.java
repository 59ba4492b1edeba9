/*
 * Handles pickups and the floating digits they leave behind. configure chooses the frame, box and
 * blinking by type; while text is null, update runs normal sprite motion and render draws the
 * frame. When overlapsAlternateBox finds the player touching a resting pickup, it applies that
 * type's effect (health, bombs, weapon or points). Any type that sets text switches the sprite
 * into digit mode, where update moves each character separately and render draws them centred from
 * image 7 or 8. Types 10 and above are score items, indexed into scoreTable and animatedFlags by
 * type - 10.
 */
package game;

import unnamed.Image2;

public final class ScoreSprite extends Sprite {
    public ScoreSprite() {
    }

    public final void configure(int type, int x, int y) {
        this.setup(2048, 7, 65, x, y, 2048, hitboxFor(type), hitboxFor(type), null);

        if (type < 10) {
            this.frameIndex = type;
        } else {
            // Score types take frames in pairs starting at 10: type 13 gives frame 16, and with
            // action 1 update toggles the low bit between 16 and 17 every 4 ticks.
            this.frameIndex = type - 10 << 1;
            this.frameIndex = this.frameIndex + 10;
            this.action = animatedFlags[type - 10];
        }

        this.animState = type;
        this.contactFlags = 0;
        this.collisionMask = 1122;
        this.text = null;
        this.textLength = 0;
        if (StageLoader.world == 4) {
            // In world 4, pickups drift left 2 pixels per tick.
            this.vx = -2048;
        }

        this.textPending = false;
    }

    public final void update() {
        if (this.text == null) {
            if (this.action == 1) {
                if (this.age >= 4) {
                    this.frameIndex ^= 1;
                    this.age = 0;
                }
            }

            // On the last stage of world 1 during play, the pickup moves with the scroll; once it
            // is past 200 pixels and resting, it stops falling.
            if (StageLoader.world == 1 && StageLoader.stage == StageLoader.lastStage[StageLoader.world] && GameScreen.inPlay) {
                this.fixedX -= StageLoader.getScroll();
                if (this.fixedX >> 10 > 200 && (this.contactFlags & 1) != 0) {
                    this.gravity = 0;
                }
            }

            super.update();
            if ((this.flags & 32) == 0) {
                this.status = -1;
            }
        }

        if (this.text != null) {
            // each digit of the shown score is launched upwards after the one to its right
            for(int i = this.textLength - 1; i >= 0; --i) {
                // Rising phase: characters start unlaunched at Integer.MIN_VALUE, except the
                // rightmost, which starts at -16384. A character's left neighbour is launched once
                // this one's speed passes -16384 + gravity; with gravity 2048 that happens on its
                // third tick, a tick in which this character does not move.
                if (this.gravity > 0) {
                    if (i != 0 && this.charSpeed[i - 1] == -2147483648 && this.charSpeed[i] > -16384 + this.gravity) {
                        this.charSpeed[i - 1] = -16384;
                    } else {
                        // A character stops once its speed reaches 8192, which takes 12 steps of
                        // 2048 from -16384. When the leftmost one stops, gravity becomes 0 and the
                        // float phase begins.
                        if (this.charSpeed[i] >= 8192) {
                            if (i == 0) {
                                this.gravity = 0;
                            }
                            continue;
                        }

                        if (this.charSpeed[i] != -2147483648) {
                            this.charSpeed[i] += this.gravity;
                            this.charY[i] += this.charSpeed[i];
                        }
                    }
                } else {
                    // Float phase: each character rises 5 pixels per tick, and the sprite is
                    // removed once one of them is 120 pixels (122880 >> 10) above the pickup.
                    if (this.charY[i] <= this.fixedY - 122880) {
                        this.status = -1;
                        return;
                    }

                    this.charY[i] -= 5120;
                }
            }
        }

    }

    public final void render() {
        if (this.text == null) {
            super.render();
        }

        if (this.text != null) {
            // Pending text is drawn from image 7 using fixed rectangles for characters 0 to 8,
            // spaced digitAdvance apart and centred on x; with 4 characters and an advance of 11,
            // the first sits at x - 22 + 5.
            if (this.textPending) {
                Image2 digitImage = SpriteBank.image(7);

                for(int i = this.textLength - 1; i >= 0; --i) {
                    String digitText = new StringBuffer(String.valueOf(this.text.charAt(i))).toString();
                    int digit = Integer.valueOf(digitText);
                    int baseX = SpriteBank.scale(this.fixedX + StageLoader.offsetX >> 10);
                    int drawY = SpriteBank.scale(this.charY[i] + StageLoader.offsetY >> 10);
                    int drawX = baseX - (digitAdvance * this.textLength >> 1);
                    drawX += digitAdvance >> 1;
                    drawX += i * digitAdvance;
                    SpriteBank.drawRegion(digitImage, digitSourceRects[digit][0], digitSourceRects[digit][1], digitSourceRects[digit][2], digitSourceRects[digit][3], 0, drawX, drawY, this.anchor);
                }
            } else {
                Image2 comboImage = SpriteBank.image(8);
                // The combo image holds 14 cells per row in two rows; character n uses cell n + 1
                // of the top row, with characters 8 pixels apart and centred on x before scaling.
                int cellW = comboImage.getWidth() / 14;
                int cellH = comboImage.getHeight() >> 1;

                for(int iCombo = this.textLength - 1; iCombo >= 0; --iCombo) {
                    String digitText = new StringBuffer(String.valueOf(this.text.charAt(iCombo))).toString();
                    int charOffset = iCombo << 3;
                    this.screenX = (this.fixedX + StageLoader.offsetX >> 10) - (this.textLength << 3 >> 1);
                    this.screenX += charOffset;
                    this.screenX = SpriteBank.scale(this.screenX);
                    this.screenY = SpriteBank.scale(this.charY[iCombo] + StageLoader.offsetY >> 10);
                    SpriteBank.drawRegion(comboImage, cellW * (Integer.valueOf(digitText) + 1), 0, cellW, cellH, 0, this.screenX, this.screenY, this.anchor);
                }
            }
        }

    }

    public final boolean overlapsAlternateBox(Sprite player) {
        // A pickup can be taken only while resting (contact bit 1) and only by a player with flag
        // bit 2. Otherwise, a player with sortKey 2 and flag 128 that overlaps it resolves itself
        // against the pickup, and false is returned.
        if ((this.contactFlags & 1) == 0 || (player.flags & 2) == 0) {
            if (player.sortKey == 2 && (player.flags & 128) != 0 && super.overlapsAlternateBox(player)) {
                player.overlapsHitbox(this);
                return false;
            } else {
                return false;
            }
        } else {
            if (super.overlapsAlternateBox(player)) {
                // Every collected pickup sets pendingSound to 401 unless its case changes it.
                pendingSound = 401;
                switch (this.animState) {
                    case 0:
                        // Health rises by one, up to 3; a player with sortKey 1024 or full health
                        // gets 1000 points, shown as text, instead.
                        if (player.sortKey != 1024 && player.hp < 3) {
                            ++player.hp;
                        } else {
                            this.text = "1000";
                            GameScreen.addScore(1000);
                        }

                        GameScreen.playSound(22, 0);
                        pendingSound = 497;
                        break;
                    case 1:
                        GameScreen.addBombs();
                        if (StageLoader.world == 4) {
                            this.text = "0145";
                        } else if (GameScreen.bombType == 0) {
                            this.text = "0123";
                        } else {
                            this.text = "01678";
                        }

                        this.textPending = true;
                        GameScreen.playSound(22, 0);
                        break;
                    case 2:
                        GameScreen.setWeapon(GameScreen.weapon);
                        GameScreen.playSound(22, 0);
                        break;
                    case 3:
                        break;
                    default:
                        pendingSound = 0;
                        this.text = String.valueOf(scoreTable[this.animState - 10]);
                        GameScreen.addScore(scoreTable[this.animState - 10]);
                        GameScreen.playSound(31, 0);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // Types 4 to 8 map to sounds 26 to 30 and to weapons 2 to 6.
                        GameScreen.playSound(26 + (this.animState - 4), 0);
                        GameScreen.setWeapon(2 + (this.animState - 4));
                }

                // Pickups without text vanish at once; those with text turn into digits, clear
                // flag bit 64 and their collision mask.
                if (this.text == null) {
                    this.status = -1;
                }

                if (this.text != null) {
                    this.textLength = this.text.length();
                    this.charY = new int[this.textLength];
                    this.charSpeed = new int[this.textLength];

                    int j;
                    for(j = 0; j < this.textLength; ++j) {
                        this.charY[j] = this.fixedY;
                        this.charSpeed[j] = -2147483648;
                    }

                    // j equals textLength after the loop, so this launches the rightmost character
                    // first.
                    this.charSpeed[j - 1] = -16384;
                    this.gravity = 2048;
                    this.flags &= -65;
                    this.collisionMask = 0;
                    return true;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    private static int[] hitboxFor(int type) {
        // Types 4 to 8 and 22 get the medium box, types 0 to 2 the large one, and the rest the
        // small one; mediumBox, for example, spans 11 pixels either side and 20 above.
        return type >= 4 && type <= 8 || type == 22 ? mediumBox : (type <= 2 ? largeBox : smallBox);
    }

    private String text;
    private int textLength;
    private int[] charY;
    private int[] charSpeed;
    private boolean textPending = false;
    private static final int[] smallBox = new int[]{-6144, -12288, 6144, 0};
    private static final int[] mediumBox = new int[]{-11264, -20480, 11264, 0};
    private static final int[] largeBox = new int[]{-14336, -28672, 14336, 0};
    /**
     * Points per score type, indexed by type - 10.
     */
    private static final int[] scoreTable = new int[]{10000, 500, 5000, 500, 10000, 1000, 10, 1000, 1000, 500, 10, 10000, 500, 5000, 1000, 3000, 300};
    /**
     * A value of 1 makes that score type's frame blink; indexed by type - 10.
     */
    private static final int[] animatedFlags = new int[]{1, 1, 1, 1, 1, 1, 0, 0, 1, 0, 0, 1, 0, 1, 1, 1, 0};
    private static final short[][] digitSourceRects = new short[][]{{196, 74, 10, 9}, {207, 74, 10, 9}, {218, 74, 10, 9}, {229, 74, 10, 9}, {115, 74, 10, 9}, {126, 74, 10, 9}, {137, 74, 10, 9}, {148, 74, 10, 9}, {159, 74, 10, 9}};
    private static short digitAdvance;
    public static int pendingSound;

    static {
        // The advance is the digit width plus a one-pixel gap: 10 + 1 = 11.
        digitAdvance = (short) (digitSourceRects[0][2] + 1);
        pendingSound = 0;
    }
}
