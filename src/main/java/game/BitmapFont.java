/*
 * Loads a bitmap font from a stored resource and draws text with it. The constructor reads, in
 * order, the character range and charset, the ascent and descent, then per-glyph packed atlas
 * rectangles, offsets and advances, and finally an embedded image that becomes the glyph atlas.
 * drawString makes two passes over the text: the first sums the advances to measure its width, and
 * the second blits each glyph's region of the atlas. Characters that are not in the charset are
 * skipped in both passes, so they add no width and draw nothing.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import unnamed.CanvasGraphics;
import unnamed.Image2;

public final class BitmapFont {
    private final int firstChar;
    private final int lastChar;
    private final String charset;
    private int ascent;
    private int descent;
    private int lineHeight;
    private final int glyphCount;
    private final int[] glyphSources;
    private final byte[] offsetX;
    private final byte[] offsetY;
    private byte[] advances;
    private Image2 atlas;
    private final int[] charIndex;
    /**
     * Static scratch buffer for the embedded image bytes, shared by every font; it is only
     * replaced when a font's image is larger than the current buffer, and it is never smaller than
     * 2500 bytes.
     */
    private static byte[] buffer;

    public BitmapFont(String path) throws IOException {
        DataInputStream stream = new DataInputStream(unnamed.Storage.open(path));
        firstChar = stream.readUnsignedShort();
        lastChar = stream.readUnsignedShort();
        charset = stream.readUTF();
        int count = lastChar - firstChar;
        // The fast lookup table covers at most 128 codes starting at firstChar; indexOfChar falls
        // back to a charset search for any code beyond that.
        if (count > 128) count = 128;
        charIndex = new int[count];
        int i = 0;
        int code = firstChar;
        while (i < count) {
            charIndex[i] = charset.indexOf((char) code);
            i++;
            code++;
        }
        ascent = stream.readByte();
        descent = stream.readByte();
        // Ascent and descent are read as signed bytes, so ascent is normally negative; for
        // example, ascent -10 and descent 3 give a lineHeight of 13.
        lineHeight = descent - ascent;
        glyphCount = stream.readUnsignedShort();
        glyphSources = new int[glyphCount];
        for (int g = 0; g < glyphCount; g++) {
            glyphSources[g] = stream.readInt();
        }
        offsetX = new byte[glyphCount];
        stream.readFully(offsetX);
        offsetY = new byte[glyphCount];
        stream.readFully(offsetY);
        advances = new byte[glyphCount];
        stream.readFully(advances);
        for (int g = 0; g < glyphCount; g++) {
            // Two pixels of spacing are added to each advance once at load time, so measuring and
            // drawing both use the widened value.
            advances[g] += 2;
        }
        // A nonzero byte at this point rejects the whole file with IllegalArgumentException before
        // the image is read.
        if (stream.readByte() != 0) throw new IllegalArgumentException();
        int dataLength = stream.readUnsignedShort();
        if (buffer == null || buffer.length < dataLength) {
            buffer = new byte[dataLength > 2500 ? dataLength : 2500];
        }
        stream.readFully(buffer, 0, dataLength);
        atlas = Image2.createImage(new ByteArrayInputStream(buffer));
        stream.close();
    }

    private int indexOfChar(char ch) {
        int index;
        if ((index = ch - firstChar) >= 0 && index < charIndex.length) {
            return charIndex[index];
        }
        // Codes outside the table are searched from the end of charset; a result of -1 means the
        // character is absent, and drawString skips it.
        return charset.lastIndexOf(ch);
    }

    public final void drawString(CanvasGraphics graphics, String text, int x, int y, int flags) {
        int penX = x;
        int penY = y;
        int width = 0;
        int length = text.length();
        char[] chars = text.toCharArray();
        for (int idx = 0; idx < length; idx++) {
            int index;
            if ((index = indexOfChar(chars[idx])) != -1) {
                width += advances[index];
            }
        }
        // Flag 1 centres the text on x: a 50-pixel string at x=100 starts at 75. Flag 8
        // right-aligns the text so that it ends at x.
        if ((flags & 1) != 0) {
            penX -= width >> 1;
        }
        if ((flags & 8) != 0) {
            penX -= width;
        }
        // Flag 2 moves the pen down by half the line height plus one, and flag 16 moves it down by
        // the full line height.
        if ((flags & 2) != 0) {
            penY += (lineHeight >> 1) + 1;
        }
        if ((flags & 16) != 0) {
            penY += lineHeight;
        }
        for (int idx = 0; idx < length; idx++) {
            int index;
            if ((index = indexOfChar(chars[idx])) != -1) {
                // packed source rect: x (9 bits), y (9 bits), width (7 bits), height (7 bits)
                int packed = glyphSources[index];
                // Each glyph is placed at the pen plus its own signed offsets, and the pen then
                // advances by that glyph's widened advance.
                graphics.drawRegion(atlas, packed & 511, packed >> 9 & 511, packed >> 18 & 127, packed >> 25 & 127, 0, penX + offsetX[index], penY + offsetY[index], 20);
                penX += advances[index];
            }
        }
    }
}
