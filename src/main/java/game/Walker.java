/*
 * Short-lived effect sprite whose kind, 0 to 11, indexes parallel tables for hitbox, flags,
 * anchor, damage, frame timing and loop mode. setup applies the kind's table values and gives
 * kinds 3 to 5 a random launch velocity. update advances the frames and counts down the loops
 * until the sprite removes itself, and render draws either a frame from sheet 9 or a mirrored
 * extra image.
 */
package game;

public final class Walker extends Sprite {
    private static final int[][] hitboxes = {
        null, null, new int[] {-24576, -49152, 24576, 8192}, null, null, null, null, null,
        new int[] {-24576, -24576, 24576, 24576},
        new int[] {-49152, -49152, 49152, 49152},
        null, null
    };
    /**
     * These tables each hold 12 entries, one per kind, and are indexed by animState.
     */
    private static final int[] flagsByKind = {1, 1, 16385, 1, 1, 1, 1, 1, 16384, 16384, 1, 1};
    private static final int[] anchors = {3, 3, 33, 3, 3, 3, 3, 3, 3, 3, 33, 33};
    private static final int[] damages = {0, 0, 10, 0, 0, 0, 0, 0, 3, 3, 0, 0};
    private static final int[] loopModes = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1};
    private static final int[] frameLimits = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 8, 2};
    private static final int[][] frameSeq = FrameData.effectSequences;
    private static final int[][] drawOffsets = FrameData.effectOffsets;
    /**
     * Kinds 10 and 11 sit 32 and 60 pixels above their anchor point (-32768/1024 and -61440/1024).
     */
    private static final int[] yOffsets = {-32768, -61440};
    private int remainingLoops;

    static {
        byte[][] frameBytes = {
            {34, 0, 10, 16},
            {44, 0, 10, 16},
            {0, 0, 15, 15},
            {15, 0, 19, 12}
        };
    }

    public final void setup(int kind, int x, int y) {
        super.setup(16384, 9, flagsByKind[kind], x, y, 0, hitboxes[kind], hitboxes[kind], null);
        animState = kind;
        remainingLoops = 1;
        hp = damages[kind];
        offsets = drawOffsets[frameSeq[kind][animIndex]];
        anchor = anchors[kind];
        // Kinds 3 to 5 are launched at a random speed of 8..16 along a random angle in 640..896
        // out of 1024. They fall under gravity and play three loops.
        if (kind == 3 || kind == 4 || kind == 5) {
            int dist = MathUtil.random(8, 16);
            int angle = MathUtil.random(640, 896);
            vx = dist * MathUtil.cos(angle);
            vy = dist * MathUtil.sin(angle);
            gravity = 2048;
            remainingLoops = 3;
        }
        if (kind == 2) {
            // Kind 2 starts with no alternate box; update enables it only on animation step 1.
            alternateHitbox = null;
            GameScreen.playSound(18, 0);
        }
        if (kind == 10 || kind == 11) {
            activeArea = Hero.activeAreas[0];
            fixedY += yOffsets[kind - 10];
        }
        // Kinds with nonzero damage (2, 8 and 9) get vx and vy set to 1.
        if (hp != 0) {
            vy = vx = 1;
        }
    }

    public final void update() {
        // Once remainingLoops reaches 0, the frames stop advancing.
        if (remainingLoops > 0)
            if (age >= frameLimits[animState]) {
                animIndex = (animIndex + 1) % frameSeq[animState].length;
                age = 0;
                // Only loop mode 2 counts loops and ends the sprite, so kinds 10 and 11, which use
                // mode 1, keep looping.
                if (loopModes[animState] == 2 && animIndex == 0) {
                    if (--remainingLoops == 0) {
                        status = -1;
                    }
                }
                if (animState == 2) alternateHitbox = animIndex != 1 ? null : hitboxes[animState];
                offsets = drawOffsets[frameSeq[animState][animIndex]];
            }
        super.update();
        // Kinds 10 and 11 are pinned to their owner, with the kind's y offset, while the owner is
        // GameScreen.slug.
        if ((animState == 10 || animState == 11) && owner == GameScreen.slug) {
            fixedX = owner.fixedX;
            fixedY = owner.fixedY + yOffsets[animState - 10];
        }
        if ((flags & 32) == 0) status = -1;
    }

    public final void render() {
        // Frame 0 draws nothing.
        if (frameSeq[animState][animIndex] != 0) {
            int frame = frameSeq[animState][animIndex];
            int spriteCount = SpriteBank.getSpriteTable(9).length;
            screenX = SpriteBank.scale(fixedX + StageLoader.offsetX >> 10) + offsets[0] * scale;
            screenY = SpriteBank.scale(fixedY + StageLoader.offsetY >> 10) + offsets[1];
            // Frame numbers at or past the sheet's sprite count select from epImages instead of
            // the sheet.
            if (frame >= spriteCount) {
                SpriteBank.drawImageMirror(SpriteBank.epImages[frame - spriteCount], screenX, screenY, transform, anchor);
            } else {
                SpriteBank.drawSheetFrame(9, frame, screenX, screenY, transform, anchor);
            }
        }
    }
}
