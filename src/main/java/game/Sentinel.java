/*
 * A sprite whose action field is a state machine stepped by advanceState each time an animation
 * loop ends. It waits in state 0, is triggered into state 1 and walks in state 2. When a sprite
 * with flag 2 overlaps it while walking, it is counted through GameScreen.addRescued and drops an
 * item in state 3. States 4 and 5 then settle it, and state 6 blinks it out. init must run before
 * update or render.
 */
package game;

public final class Sentinel extends Sprite {
    private static final int[] bodyBox = {-12288, -24576, 12288, 0};
    private String label;
    private int tallyItem;
    private int dropItem;
    private int reverse;

    /**
     * Starting in state 2 makes it walk left at once, mirrored and with reverse set, so it never
     * turns around. Every other start state leaves reverse at 0.
     */
    public final void init(int listKey, int state, String label, int tallyItem, int dropItem, int unused, int x, int y, int fallGravity) {
        super.setup(listKey, 10, 264769, x, y, fallGravity, bodyBox, bodyBox, null);
        this.label = label;
        this.tallyItem = tallyItem;
        this.dropItem = dropItem;
        setState(state);
        collisionMask = 20482;
        if (state == 2) {
            reverse = 1;
            transform = 1;
            scale = -1;
            vx = -1024;
            flags &= ~2048;
            collisionMask = 1122;
        } else {
            reverse = 0;
        }
        clipRects = EffectIds.prisonerFrames;
    }

    public final void update() {
        advanceState();
        // In world 4 the sprite shifts left by 2048 units (2 pixels) on every update. On the last
        // stage of world 1, while in play, it shifts left by the current scroll instead.
        if (StageLoader.world == 4) fixedX -= 2048;
        else if (StageLoader.world == 1 && StageLoader.stage == StageLoader.lastStage[StageLoader.world]
                && GameScreen.inPlay) fixedX -= StageLoader.getScroll();
        super.update();
        // Losing flag 32 removes the sprite. Otherwise gravity is switched on, once, at 2048 if it
        // is still zero.
        if ((flags & 32) == 0) status = -1;
        else if (gravity == 0) gravity = 2048;
        if (action == 6) {
            // From tick 16 the sprite toggles flag 1, which render checks, so it blinks; it is
            // removed at tick 32.
            if (tick >= 16) flags ^= 1;
            if (tick >= 32) status = -1;
        }
    }

    public final void advanceState() {
        // The fourth entry of the current animation step is its duration in updates.
        if (age >= animSteps[action][animIndex][3]) {
            animIndex = (animIndex + 1) % animSteps[action].length;
            age = 0;
            // State changes happen only when the animation wraps back to step 0.
            if (animIndex == 0) {
                if (action == 5) {
                    // State 5 holds on its last frame until gravity is nonzero, and then moves to
                    // state 6 with vx -6144.
                    if (gravity > 0) {
                        setState(6);
                        vx = -6144;
                        tick = 0;
                    } else {
                        animIndex = animSteps[action].length - 1;
                    }
                }
                if (action == 4) setState(5);
                if (action == 3) {
                    GameScreen.spawnItem(dropItem, (fixedX >> 10) + 8, (fixedY >> 10) - 8);
                    setState(4);
                }
                // A walker without reverse turns around, both its speed and its mirroring, at the
                // end of every loop.
                if (action == 2 && reverse == 0) {
                    vx = -vx;
                    transform ^= 1;
                    scale = -scale;
                }
                if (action == 1) {
                    setState(2);
                    // Walking starts at animation step 4 rather than step 0.
                    animIndex = 4;
                    vx = 1024;
                    collisionMask = 1122;
                }
            }
        }
    }

    public final void render() {
        if ((flags & 1) != 0) {
            int[] box = animSteps[action][animIndex];
            // draw every part of the current frame, each clipped from the sheet
            for (int part = 0; part < framePieces[box[0]].length; part++) {
                int[] piece = framePieces[box[0]][part];
                short[] clip = clipRects[piece[0]];
                // Step and piece x offsets are multiplied by scale so that the frame mirrors when
                // the sprite faces left.
                int drawX = SpriteBank.scale(fixedX + StageLoader.offsetX >> 10) + (box[1] + piece[1]) * scale;
                int drawY = SpriteBank.scale(fixedY + StageLoader.offsetY >> 10) + box[2] + piece[2];
                SpriteBank.drawSpriteFull(type, piece[0], drawX, drawY, clip[0], clip[1], clip[2], clip[3], transform, anchor);
            }
        }
    }

    public final boolean overlapsAlternateBox(Sprite other) {
        // While waiting, the sprite is triggered by a sprite with flag 16384 only if its own
        // alternate box lies within 0..245760 horizontally, which is 240 pixels at the 1024 scale.
        if (action == 0 && (other.flags & 16384) != 0 && super.overlapsAlternateBox(other) && fixedX + alternateHitbox[0] + StageLoader.offsetX < 245760 && fixedX + alternateHitbox[2] + StageLoader.offsetX > 0) {
            onCollide(other, 0);
            if ((other.flags & 65536) == 0) other.onCollide(this, 0);
            return true;
        }
        // While walking, overlap with a sprite with flag 2 plays sound 21, stops the sprite,
        // registers its label and tally item, and narrows its collisionMask to 2.
        if (action == 2 && (other.flags & 2) != 0 && super.overlapsAlternateBox(other)) {
            GameScreen.playSound(21, 0);
            setState(3);
            vx = 0;
            transform = 0;
            scale = 1;
            GameScreen.addRescued(label, tallyItem);
            collisionMask = 2;
            return true;
        }
        // A sort key 2 sprite with flag 128 that overlaps it gets its own overlapsHitbox call;
        // this branch still returns false.
        if (other.sortKey == 2 && (other.flags & 128) != 0 && super.overlapsAlternateBox(other)) other.overlapsHitbox(this);
        return false;
    }

    private void setState(int state) {
        action = state;
        animIndex = 0;
    }

    /**
     * Only reacts in state 0: it moves to state 1 and clears flag 2048.
     */
    public final void onCollide(Sprite other, int unused) {
        if (action == 0) {
            setState(1);
            flags &= ~2048;
        }
    }
}
