/*
 * Small integer helpers: a clamp to 0..100 and an in-place array reverse.
 */
package unnamed;

import java.util.Random;

public final class MathUtils {
    static {
        new Random(System.currentTimeMillis());
    }

    // Limits value to 0..100; min and max are not used.
    public static int clamp(int value, int min, int max) {
        if (value < 0) {
            value = 0;
        }

        if (value > 100) {
            value = 100;
        }

        return value;
    }

    /**
     * Swaps mirrored pairs up to the middle, so {1,2,3} becomes {3,2,1} with the centre unchanged;
     * an empty array is left as is.
     */
    public static final void reverse(int[] values) {
        int temp = 0;

        for(int index = temp; index < values.length / 2; ++index) {
            temp = values[index];
            values[index] = values[values.length - 1 - index];
            values[values.length - 1 - index] = temp;
        }

    }
}
