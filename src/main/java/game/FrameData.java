package game;

/** Animation data of the effects, vehicles and the homing missile. */
public interface FrameData {
    /** Effect kinds 0-11 (Walker): frame ids of sheet 9; 0 is not drawn, ids from effectFrames.length on are ep0-ep3. */
    int[][] effectSequences = {
        {1, 2, 3, 4, 5, 6}, {7, 8, 9, 10, 11, 12}, {13, 14, 15, 16, 17, 18}, {19, 20},
        {21, 22}, {23, 24}, {25, 26, 27}, {28, 29, 30},
        {7, 8, 9, 10, 11, 12}, {31, 32, 33, 34}, {35, 0}, {36, 0}
    };

    /** Draw offsets {dx, dy} of each effect frame id. */
    int[][] effectOffsets = {
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 8}, {0, 8}, {0, 8},
        {0, 8}, {0, 8}, {0, 8}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}
    };

    /** Turret mount {x, y} pairs: [0] the slug by body part id, [1] the flyer by body state. */
    int[][] anchors = {
        {
            0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30,
            0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30,
            0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30, 0, 30
        },
        {8, -2, 8, -2, 8, -2, 8, -2, 8, -2, 8, -2, 8, -2, 8, -2, 8, -2, 8, -2, 8, -2, 8, -2}
    };

    /** Homing missile frames in sheet 8: exhaust puff (also the muzzle flash of types 22/23), body, head. */
    int[] frameIds = {50, 51, 52};
}
