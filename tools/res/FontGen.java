/*
 * Renders each character of a list with a system TrueType font, packs the glyphs into one atlas
 * and writes a binary font file. main loads the font and passes the output path, size and UTF-8
 * characters to font. For each char, font crops the drawn ink into a mask with a one-pixel border
 * and places it in rows. It then paints ink white and bordering pixels black before png encodes
 * the atlas.
 */
import java.awt.*;
import java.awt.image.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/** The game's /font.bmf (layout: game.BitmapFont) from a font of this machine (wqy-microhei): white glyphs,
 *  black rim. Run by tools/res/ui.py: java tools/res/FontGen.java OUT.bmf SIZE CHARSFILE */
public class FontGen {
    static Font base;

    public static void main(String[] a) throws Exception {
        // Uses the first face of the font collection at this fixed path.
        base = Font.createFonts(new File("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc"))[0];
        font(a[0], Integer.parseInt(a[1]), new String(Files.readAllBytes(Paths.get(a[2])), StandardCharsets.UTF_8));
    }

    /** Writes img as an indexed-colour PNG (palette of its colours; alpha 0 = transparent entry). */
    static byte[] png(BufferedImage img) throws IOException {
        LinkedHashMap<Integer, Integer> pal = new LinkedHashMap<Integer, Integer>();
        int w = img.getWidth(), h = img.getHeight();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        for (int k = 0; k < px.length; k++) {
            // Every fully transparent pixel becomes 0, so they all share one palette entry;
            // indices follow first appearance.
            if (px[k] >>> 24 == 0) px[k] = 0;
            if (!pal.containsKey(px[k])) pal.put(px[k], pal.size());
        }
        // Bit depth fits the palette count: black, white and transparent give n = 3 and 2 bits; at
        // least 2 entries are kept.
        int n = Math.max(2, pal.size()), bits = n <= 2 ? 1 : n <= 4 ? 2 : n <= 16 ? 4 : 8;
        int[] cmap = new int[n];
        for (Map.Entry<Integer, Integer> e : pal.entrySet()) cmap[e.getValue()] = e.getKey();
        IndexColorModel cm = new IndexColorModel(bits, n, cmap, 0, true, -1, DataBuffer.TYPE_BYTE);
        BufferedImage out = new BufferedImage(w, h, bits == 8 ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_BYTE_BINARY, cm);
        WritableRaster r = out.getRaster();
        for (int k = 0; k < px.length; k++) r.setSample(k % w, k / w, 0, pal.get(px[k]));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(out, "png", b);
        return b.toByteArray();
    }

    /** One glyph per char, packed in rows of an atlas of at most 504 px wide; glyph = ink + 1 px black rim. */
    static void font(String path, int size, String chars) throws IOException {
        Font f = base.deriveFont((float) size);
        BufferedImage scratch = new BufferedImage(4 * size, 4 * size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg = scratch.createGraphics();
        sg.setFont(f);
        FontMetrics m = sg.getFontMetrics();
        int n = chars.length(), o = size; // pen at (o, 2 * o) in the scratch image
        int[][] ink = new int[n][];
        int[][] rects = new int[n][];
        boolean[][][] masks = new boolean[n][][];
        int x = 0, y = 0, rowH = 0, atlasW = 504;
        for (int c = 0; c < n; c++) {
            // Clear the scratch image to transparent before each char so no earlier glyph leaks
            // into the bounding box.
            sg.setComposite(AlphaComposite.Clear);
            sg.fillRect(0, 0, scratch.getWidth(), scratch.getHeight());
            sg.setComposite(AlphaComposite.SrcOver);
            sg.setColor(Color.WHITE);
            sg.drawString(String.valueOf(chars.charAt(c)), o, 2 * o);
            int x0 = 999, y0 = 999, x1 = -1, y1 = -1;
            for (int j = 0; j < scratch.getHeight(); j++)
                for (int k = 0; k < scratch.getWidth(); k++)
                    if (scratch.getRGB(k, j) >>> 24 != 0) {
                        x0 = Math.min(x0, k); y0 = Math.min(y0, j); x1 = Math.max(x1, k); y1 = Math.max(y1, j);
                    }
            // A char with no ink, such as a space, gets an empty 3x3 glyph at the pen.
            if (x1 < 0) { x0 = x1 = o; y0 = y1 = 2 * o; }
            // Ink size plus a 1 px rim on each side: ink 5 px wide gives gw = 7.
            int gw = x1 - x0 + 3, gh = y1 - y0 + 3;
            masks[c] = new boolean[gh][gw];
            for (int j = 0; j < gh - 2; j++)
                for (int k = 0; k < gw - 2; k++)
                    masks[c][j + 1][k + 1] = scratch.getRGB(x0 + k, y0 + j) >>> 24 != 0;
            // Start a new row when the glyph would pass 504 px: x 500 and gw 7 wrap to x 0, below
            // the tallest glyph of the row.
            if (x + gw > atlasW) { x = 0; y += rowH; rowH = 0; }
            rects[c] = new int[] {x, y, gw, gh};
            // Offsets of the glyph box from the pen on the baseline, less the rim, and the advance
            // minus one.
            ink[c] = new int[] {x0 - o - 1, y0 - 2 * o - 1, m.charWidth(chars.charAt(c)) - 1};
            x += gw;
            rowH = Math.max(rowH, gh);
        }
        BufferedImage atlas = new BufferedImage(atlasW, y + rowH, BufferedImage.TYPE_INT_ARGB);
        for (int c = 0; c < n; c++)
            for (int j = 0; j < rects[c][3]; j++)
                for (int k = 0; k < rects[c][2]; k++) {
                    boolean on = masks[c][j][k], rim = false;
                    // A pixel is rim when any of its eight neighbours is ink; ink pixels skip the
                    // search.
                    for (int dj = -1; dj <= 1 && !on; dj++)
                        for (int dk = -1; dk <= 1; dk++) {
                            int jj = j + dj, kk = k + dk;
                            rim |= jj >= 0 && kk >= 0 && jj < rects[c][3] && kk < rects[c][2] && masks[c][jj][kk];
                        }
                    if (on || rim) atlas.setRGB(rects[c][0] + k, rects[c][1] + j, on ? 0xffffffff : 0xff000000);
                }
        byte[] png = png(atlas);
        DataOutputStream d = new DataOutputStream(new FileOutputStream(path));
        d.writeShort(0x20);
        d.writeShort(0x7f);
        d.writeUTF(chars);
        d.writeByte(-m.getAscent());
        d.writeByte(m.getDescent());
        d.writeShort(n);
        // Packs x and y in 9 bits each and width and height in 7, so the 504 px atlas fits but y
        // must stay under 512.
        for (int c = 0; c < n; c++) d.writeInt(rects[c][0] | rects[c][1] << 9 | rects[c][2] << 18 | rects[c][3] << 25);
        // Three byte tables of n entries: x offsets, then y offsets, then advances.
        for (int k = 0; k < 3; k++)
            for (int c = 0; c < n; c++) d.writeByte(ink[c][k]);
        d.writeByte(0);
        d.writeShort(png.length);
        d.write(png);
        d.close();
        System.out.println(path + ": " + n + " glyphs, atlas " + atlasW + "x" + atlas.getHeight() + ", " + png.length + " B png");
    }
}
