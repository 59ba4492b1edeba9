/*
 * Fixed-point math and collision helpers. Angles run from 0 to 1023 for a full turn, and positions
 * are scaled by 1024. loadTables reads a quarter-wave sine table and an arctangent table from a
 * stream, then expands the quarter-wave table into full sin and cos tables. sin, cos and atan2 all
 * depend on these tables, so loadTables must run first. The class also provides a linear
 * congruential random generator, an integer square root, a quicksort, quadratic curve evaluation,
 * and routines that push a Sprite out of blocks or 8x8 tile masks.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

public final class MathUtil {
    /**
     * The seed is forced odd by the OR with 1 so that it never starts at zero.
     */
    private static int seed = (int) System.currentTimeMillis() | 1;
    private static int[] quarterSin;
    private static int[] atanTable;
    private static int[] sinTable = new int[1024];
    private static int[] cosTable = new int[1024];

    private MathUtil() {
    }

    public static void loadTables(DataInputStream stream) throws IOException {
        quarterSin = new int[stream.readInt()];
        for (int i = 0; i < quarterSin.length; i++) {
            quarterSin[i] = stream.readInt();
        }

        atanTable = new int[stream.readInt()];
        for (int i = 0; i < atanTable.length; i++) {
            atanTable[i] = stream.readInt();
        }

        // Each angle is folded into the first quarter of the table: 600 gives -quarterSin[88], and
        // 300 gives quarterSin[212]. Angle 256 reads index 256, so quarterSin needs at least 257
        // entries.
        for (int i = 1023; i >= 0; i--) {
            int angle = i;
            if (i < 0) angle += 1024;
            if (angle > 1024) angle -= 1024;
            if (angle > 768) sinTable[i] = -quarterSin[1024 - angle];
            else if (angle > 512) sinTable[i] = -quarterSin[angle - 512];
            else if (angle > 256) sinTable[i] = quarterSin[512 - angle];
            else sinTable[i] = quarterSin[angle];
        }

        for (int i = 1023; i >= 0; i--) {
            // Cosine is sine shifted by a quarter turn, and the mask wraps the index; for example,
            // cos(900) equals sin(132).
            cosTable[i] = sinTable[i + 256 & 1023];
        }
    }

    /**
     * Returns a value in min..max inclusive. A negative min is shifted to 0 and added back
     * afterwards: random(-5,5) draws from 0..10 and then adds -5. The seed is kept to 31 bits, so
     * seed>>10 and the modulo are non-negative.
     */
    public static int random(int min, int max) {
        int offset = 0;
        if (min < 0) {
            max -= min;
            offset = min;
            min = 0;
        }
        seed = seed * 48828125 + 19 & 0x7fffffff;
        return min + (seed >> 10) % (max - min + 1) + offset;
    }

    /**
     * Doubles x and halves y until they cross, which gives a starting guess at or above the root.
     * Newton steps then run until the guess stops falling, and the result is the floor of the
     * root. For 10, the guess starts at 4, then drops to 3, then stays at 3.
     */
    public static int sqrt(int value) {
        if (value <= 0) return 0;
        int x = 1;
        int y = value;
        while (x < y) {
            x <<= 1;
            y >>= 1;
        }
        int prev;
        do {
            prev = x;
        } while ((x = value / x + x >> 1) < prev);
        return prev;
    }

    public static int abs(int value) {
        if (value < 0) return -value;
        return value;
    }

    /**
     * Returns 0 for the zero vector. For a negative dx, both components are negated and a half
     * turn (512) is added, and the result is wrapped to the 0..1023 range.
     */
    public static int atan2(int dy, int dx) {
        if ((dy | dx) == 0) return 0;
        if (dx < 0) return atanQuadrant(-dy, -dx) + 512 & 1023;
        return atanQuadrant(dy, dx) & 1023;
    }

    private static int atanQuadrant(int dy, int dx) {
        if (dy < 0) return atanRatio(dx, -dy) + 256;
        return atanRatio(dy, dx);
    }

    /**
     * Equal components give an eighth of a turn (128). Otherwise the table is indexed by (smaller
     * << 9) / larger, which is 0..511, and it is mirrored about 256 when num is the smaller
     * component.
     */
    private static int atanRatio(int num, int den) {
        if (num == den) return 128;
        if (num < den) return 256 - atanLookup(den, num);
        return atanLookup(num, den);
    }

    private static int atanLookup(int divisor, int value) {
        if (divisor == 0) return 0;
        return atanTable[(value << 9) / divisor];
    }

    public static int wrapAngle(int value) {
        return value & 1023;
    }

    public static int sin(int angle) {
        return sinTable[angle];
    }

    public static int cos(int angle) {
        return cosTable[angle];
    }

    /**
     * Hoare-style partition around the middle element, with inclusive bounds, that moves larger
     * values toward lo. For example, [1,3,2] becomes [3,2,1].
     */
    public static void sortInts(int[] values, int lo, int hi) {
        if (lo < hi) {
            int pivot = values[lo + hi >> 1];
            int left = lo - 1;
            int right = hi + 1;
            while (true) {
                left++;
                if (values[left] <= pivot) {
                    do {
                        right--;
                    }
                    while (values[right] < pivot);
                    if (left < right) {
                        int tmp = values[left];
                        values[left] = values[right];
                        values[right] = tmp;
                    } else break;
                }
            }
            sortInts(values, lo, left - 1);
            sortInts(values, right + 1, hi);
        }
    }

    /**
     * Quadratic curve with t from 0 to 1024, where (x2,y2) is the control point and (x1,y1) is the
     * end point. The weights sum to 2^20: at t=512 the output is (x0 + 2·x2 + x1) / 4. Coordinates
     * must stay below 2048 in magnitude so the products fit in an int.
     */
    public static void interpolate(int[] out, int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        int w0 = (1024 - t) * (1024 - t);
        int w1 = (t << 1) * (1024 - t);
        int w2 = t * t;
        out[0] = w0 * x0 + w1 * x2 + w2 * x1 >> 20;
        out[1] = w0 * y0 + w1 * y2 + w2 * y1 >> 20;
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping.
     */
    public static boolean rectOverlaps(int ax0, int ay0, int ax1, int ay1, int bx0, int by0, int bx1, int by1) {
        if (ax0 <= bx1 && bx0 <= ax1 && ay0 <= by1 && by0 <= ay1) return true;
        return false;
    }

    /**
     * Bit 1 of flags tests the top face, bit 2 the bottom face and bit 4 the sides, and the return
     * value reports which face was hit. A landing snaps the sprite's feet onto top only if they
     * passed it by no more than one step of vy. A falling sprite that was already below top both
     * before and after the move is let through.
     */
    public static int resolveBlock(int flags, Sprite sprite, int left, int top, int right, int bottom) {
        if ((flags & 1) != 0 && sprite.vy > 0 && sprite.fixedY + sprite.hitbox[3] - top <= sprite.vy) {
            if (sprite.gravity > 0 && sprite.prevFixedY > top && sprite.fixedY > top) return 0;
            sprite.fixedY = top - sprite.hitbox[3];
            sprite.vy = 0;
            return 1;
        }
        if ((flags & 2) != 0 && sprite.vy < 0 && sprite.fixedY + sprite.hitbox[1] - bottom >= sprite.vy) {
            sprite.fixedY = bottom - sprite.hitbox[1];
            sprite.vy = 0;
            return 2;
        }
        // The else belongs to the inner if: a sprite moving right is pushed out to the left edge,
        // and otherwise a sprite moving left is pushed out to the right edge.
        if ((flags & 4) != 0) if (sprite.vx >= 0 && sprite.fixedX < right) {
            sprite.fixedX = left - sprite.hitbox[2];
            return 4;
        }
        else if (sprite.vx <= 0 && sprite.fixedX > left) {
            sprite.fixedX = right - sprite.hitbox[0];
            return 4;
        }
        return 0;
    }

    /**
     * The mask is an 8x8 grid of tiles, each 2048 units square. Bit 10 is column 2, row 1, which
     * gives tileX = originX + 4096 and tileY = originY + 2048. The first overlapping tile decides
     * the result: 8 means rising or without contact bit 1, and 9 means the sprite landed on the
     * tile top.
     */
    public static int resolveTiles(boolean fromAbove, Sprite sprite, long mask, int originX, int originY) {
        for (int bit = 0; bit < 64; bit++) {
            if ((mask >> bit & 1L) != 0L) {
                int tileX = originX + ((bit & 7) << 1 << 10);
                int tileY = originY + (bit >> 3 << 1 << 10);
                if (rectOverlaps(sprite.fixedX + sprite.hitbox[0], sprite.fixedY + sprite.hitbox[1], sprite.fixedX + sprite.hitbox[2], sprite.fixedY + sprite.hitbox[3], tileX, tileY, tileX + 2048, tileY + 2048)) {
                    if (fromAbove && sprite.prevFixedY <= sprite.fixedY && sprite.prevFixedY > tileY && sprite.fixedY >= tileY) return 0;
                    if (sprite.vy <= 0 && (sprite.contactFlags & 1) == 0) return 8;
                    sprite.fixedY = tileY - sprite.hitbox[3];
                    sprite.vy = 0;
                    return 9;
                }
            }
        }
        return 0;
    }

    /**
     * The box is laid out as left, top, right, bottom, and all its edges are inclusive.
     */
    public static boolean containsPoint(int[] box, int x, int y) {
        if (box[0] <= x && box[2] >= x && box[1] <= y && box[3] >= y) return true;
        return false;
    }
}
