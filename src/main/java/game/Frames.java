package game;

/** Source rects GameScreen cuts from its images. */
public interface Frames {
    /** Row 4 gives the size of the weapon icons, which lie at (w * (weapon - 2), 0) in the item sheet. */
    short[][] weaponIcons = EffectIds.itemFrames;

    /** Rows 0-1 of the rects of UI image 16: the page-dot strip {x, y, w, h, spacing} and the active dot. */
    short[][] pageIndicator = EffectIds.arrowRects;
}
