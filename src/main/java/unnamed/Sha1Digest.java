/*
 * Computes a SHA-1 hash. digest pads the input to whole 64-byte blocks with a 0x80 marker, zeros
 * and the bit length. It then runs 80 steps per block over a schedule expanded from 16 words to 80
 * and adds each block's result into the running state. The five state words are written out
 * big-endian as 20 bytes. The state and schedule are instance fields that each call resets, so
 * calls on one instance run one after another, and concurrent calls would share them.
 */
package unnamed;

public final class Sha1Digest {
    /**
     * The standard SHA-1 starting values, copied into hashState at the start of each digest.
     */
    private final int[] initialState = new int[]{1732584193, -271733879, -1732584194, 271733878, -1009589776};
    private int[] hashState = new int[5];
    private int[] wordBuffer = new int[80];

    private static int rotateLeft(int value, int shift) {
        // Circular left shift: the unsigned >>> brings the high bits back in at the bottom.
        return value << shift | value >>> 32 - shift;
    }

    public final byte[] digest(byte[] input) {
        System.arraycopy(this.initialState, 0, this.hashState, 0, this.initialState.length);
        int length;
        int remainder;
        int padding;
        int totalLength;
        // Pad to whole 64-byte blocks, leaving room for the 8-byte bit length
        if ((remainder = (length = input.length) % 64) < 56) {
            // For example, with length 3 the marker goes at byte 3, 52 zeros fill bytes 4 to 55
            // and the length fills bytes 56 to 63, giving one 64-byte block.
            padding = 55 - remainder;
            totalLength = length - remainder + 64;
        } else if (remainder == 56) {
            // For example, with length 56 there is no room for the length, so a second block is
            // added: marker at byte 56, zeros in bytes 57 to 119, length in bytes 120 to 127, 128
            // bytes in total.
            padding = 63;
            totalLength = length + 8 + 64;
        } else {
            // For example, with length 60 the marker goes at byte 60, 59 zeros fill bytes 61 to
            // 119 and the length fills bytes 120 to 127, 128 bytes in total.
            padding = 63 - remainder + 56;
            totalLength = length + 64 - remainder + 64;
        }

        byte[] paddedData = new byte[totalLength];
        System.arraycopy(input, 0, paddedData, 0, length);
        int index = length;
        ++index;
        // The 0x80 marker byte, which is -128 as a signed byte, directly follows the message.
        paddedData[length] = -128;

        for(int padIndex = 0; padIndex < padding; ++padIndex) {
            paddedData[index++] = 0;
        }

        long bitLength;
        // The bit length is the byte length times 8, computed as a long so large inputs do not
        // overflow, and stored big-endian in the last 8 bytes.
        byte byte0 = (byte)((int)((bitLength = (long)length << 3) & 255L));
        byte byte1 = (byte)((int)(bitLength >> 8 & 255L));
        byte byte2 = (byte)((int)(bitLength >> 16 & 255L));
        byte byte3 = (byte)((int)(bitLength >> 24 & 255L));
        byte byte4 = (byte)((int)(bitLength >> 32 & 255L));
        byte byte5 = (byte)((int)(bitLength >> 40 & 255L));
        byte byte6 = (byte)((int)(bitLength >> 48 & 255L));
        paddedData[index++] = (byte)((int)(bitLength >> 56));
        paddedData[index++] = byte6;
        paddedData[index++] = byte5;
        paddedData[index++] = byte4;
        paddedData[index++] = byte3;
        paddedData[index++] = byte2;
        paddedData[index++] = byte1;
        paddedData[index] = byte0;

        int blockCount = paddedData.length / 64;

        for(int block = 0; block < blockCount; ++block) {
            for(int word = 0; word < 16; ++word) {
                // Word w of a block takes bytes block*64+w*4 to +3, most significant first;
                // masking with 255 stops the signed bytes from sign-extending.
                int offset = (block << 6) + (word << 2);
                this.wordBuffer[word] = (paddedData[offset] & 255) << 24 | (paddedData[offset + 1] & 255) << 16 | (paddedData[offset + 2] & 255) << 8 | paddedData[offset + 3] & 255;
            }

            int t;
            for(t = 16; t <= 79; ++t) {
                // Expands the 16 words to 80 using the SHA-1 schedule rule.
                this.wordBuffer[t] = rotateLeft(this.wordBuffer[t - 3] ^ this.wordBuffer[t - 8] ^ this.wordBuffer[t - 14] ^ this.wordBuffer[t - 16], 1);
            }

            // Working copy, so hashState changes only after all 80 steps.
            int[] work = new int[5];

            for(t = 0; t < work.length; ++t) {
                work[t] = this.hashState[t];
            }

            // Four stages of 20 steps, each with its own mixing function and SHA-1 round constant;
            // int addition wraps modulo 2^32 as the algorithm needs.
            for(t = 0; t <= 19; ++t) {
                int temp = rotateLeft(work[0], 5) + (work[1] & work[2] | ~work[1] & work[3]) + work[4] + this.wordBuffer[t] + 1518500249;
                work[4] = work[3];
                work[3] = work[2];
                work[2] = rotateLeft(work[1], 30);
                work[1] = work[0];
                work[0] = temp;
            }

            for(t = 20; t <= 39; ++t) {
                int temp = rotateLeft(work[0], 5) + (work[1] ^ work[2] ^ work[3]) + work[4] + this.wordBuffer[t] + 1859775393;
                work[4] = work[3];
                work[3] = work[2];
                work[2] = rotateLeft(work[1], 30);
                work[1] = work[0];
                work[0] = temp;
            }

            for(t = 40; t <= 59; ++t) {
                int b = work[1];
                int c = work[2];
                int d = work[3];
                // Majority function: a bit is set when at least two of b, c and d have it;
                // subtracting the number adds a constant whose int form is negative.
                int temp = rotateLeft(work[0], 5) + (b & c | b & d | c & d) + work[4] + this.wordBuffer[t] - 1894007588;
                work[4] = work[3];
                work[3] = work[2];
                work[2] = rotateLeft(work[1], 30);
                work[1] = work[0];
                work[0] = temp;
            }

            for(t = 60; t <= 79; ++t) {
                int temp = rotateLeft(work[0], 5) + (work[1] ^ work[2] ^ work[3]) + work[4] + this.wordBuffer[t] - 899497514;
                work[4] = work[3];
                work[3] = work[2];
                work[2] = rotateLeft(work[1], 30);
                work[1] = work[0];
                work[0] = temp;
            }

            for(t = 0; t < work.length; ++t) {
                // Adds the block's result into the running state, which chains the blocks
                // together.
                this.hashState[t] += work[t];
            }

            for(t = 0; t < this.wordBuffer.length; ++t) {
                this.wordBuffer[t] = 0;
            }
        }

        byte[] data = new byte[20];

        for(int i = 0; i < this.hashState.length; ++i) {
            int value = this.hashState[i];
            int offset = i << 2;
            // Each state word is written big-endian; for example, word 1 fills bytes 4 to 7.
            data[offset] = (byte)(value >> 24);
            data[offset + 1] = (byte)(value >>> 16);
            data[offset + 2] = (byte)(value >>> 8);
            data[offset + 3] = (byte)value;
        }

        return data;
    }
}
