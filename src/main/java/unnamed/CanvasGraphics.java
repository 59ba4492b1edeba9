/*
 * Wraps a fixed-size MIDP Graphics and adds a global alpha, which MIDP Graphics lacks. It keeps
 * the current color and alpha itself. When alpha is below 255, fillRect and drawRegion draw
 * through translucent RGB images they build; otherwise they draw directly. save() and restore()
 * cover only color and alpha, not translation or clip.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The game's drawing surface: a javax Graphics with int font sizes and a global alpha. */
public final class CanvasGraphics {
	private final Graphics g;
	private final int width;
	private final int height;
	private int color;
	/**
	 * 255 means opaque; only then do fills and region draws take the direct path.
	 */
	private int alpha = 255;
	private int savedColor;
	private int savedAlpha = 255;

	public CanvasGraphics(Graphics g, int width, int height) {
		this.g = g;
		this.width = width;
		this.height = height;
		setFont(Font.SIZE_MEDIUM);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setColor(int rgb) {
		// The top byte is dropped, so translucency comes only from setAlpha.
		color = rgb & 0xffffff;
		g.setColor(color);
	}

	public void setAlpha(int a) {
		// Clamped to 0..255, e.g. 300 becomes 255 and -5 becomes 0.
		alpha = a < 0 ? 0 : a > 255 ? 255 : a;
	}

	/**
	 * There is one slot, so a second save overwrites the first.
	 */
	public void save() {
		savedColor = color;
		savedAlpha = alpha;
	}

	public void restore() {
		setColor(savedColor);
		alpha = savedAlpha;
	}

	public void translate(int x, int y) {
		g.translate(x, y);
	}

	public int getTranslateX() {
		return g.getTranslateX();
	}

	public int getTranslateY() {
		return g.getTranslateY();
	}

	public void setClip(int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public int getClipX() {
		return g.getClipX();
	}

	public int getClipY() {
		return g.getClipY();
	}

	public int getClipWidth() {
		return g.getClipWidth();
	}

	public int getClipHeight() {
		return g.getClipHeight();
	}

	public void fillRect(int x, int y, int w, int h) {
		if (alpha == 255) {
			g.fillRect(x, y, w, h);
		} else if (w > 0 && h > 0) {
			// A translucent fill builds one 1-pixel-high ARGB row and stamps it h times; w or h of
			// 0 or less draws nothing.
			int[] row = new int[w];
			for (int i = 0; i < w; i++) {
				row[i] = alpha << 24 | color;
			}
			Image line = Image.createRGBImage(row, w, 1, true);
			for (int j = 0; j < h; j++) {
				g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public void drawRect(int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	/** Font size as Font.SIZE_* (0 = medium), system face, plain. */
	public void setFont(int size) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size));
	}

	public int getFontHeight() {
		return g.getFont().getHeight();
	}

	public int stringWidth(String s) {
		return g.getFont().stringWidth(s);
	}

	/** MIDP anchors, plus VCENTER (2): the text's middle at y. */
	public void drawString(String s, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			// MIDP drawString rejects VCENTER, so it becomes TOP raised by half the font height:
			// with a 16-pixel font, y 100 draws from 92.
			y -= getFontHeight() / 2;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		// MIDP needs one horizontal and one vertical flag, so a missing one defaults to LEFT or
		// TOP.
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
			anchor |= Graphics.LEFT;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		g.drawString(s, x, y, anchor);
	}

	public void drawImage(Image2 img, int x, int y, int anchor) {
		if (img != null) {
			drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
		}
	}

	/** Graphics.drawRegion with the source clamped to the image; null images are skipped. */
	public void drawRegion(Image2 img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		if (img == null) {
			return;
		}
		Image src = img.getImage();
		// A negative origin is cut off, not shifted: sx -3 with w 10 becomes sx 0, w 7, drawn at
		// the same x.
		if (sx < 0) {
			w += sx;
			sx = 0;
		}
		if (sy < 0) {
			h += sy;
			sy = 0;
		}
		w = Math.min(w, src.getWidth() - sx);
		h = Math.min(h, src.getHeight() - sy);
		if (w <= 0 || h <= 0) {
			return;
		}
		// Transforms 4 to 7 turn the region a quarter turn, so its drawn width and height swap.
		int dw = transform >= 4 ? h : w;
		int dh = transform >= 4 ? w : h;
		// The anchor is resolved here and TOP|LEFT is passed on, so the alpha copy below lands in
		// the same place.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= dw / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= dw;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= dh / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= dh;
		}
		if (alpha < 255) {
			int[] rgb = new int[w * h];
			src.getRGB(rgb, 0, w, sx, sy, w, h);
			for (int i = 0; i < rgb.length; i++) {
				// Each pixel's own alpha is scaled: 255 under global alpha 128 gives 128, and
				// clear pixels stay 0.
				rgb[i] = ((rgb[i] >>> 24) * alpha / 255) << 24 | rgb[i] & 0xffffff;
			}
			src = Image.createRGBImage(rgb, w, h, true);
			// The copy holds only the region, so the source origin resets to 0,0.
			sx = 0;
			sy = 0;
		}
		g.drawRegion(src, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
