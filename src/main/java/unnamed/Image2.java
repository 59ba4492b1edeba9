package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** The game's image: a javax Image; load gives null where the resource is missing or unreadable. */
public final class Image2 {
	private final Image image;

	private Image2(Image image) {
		this.image = image;
	}

	public static Image2 load(String path) {
		try {
			return new Image2(Image.createImage(Storage.open(path)));
		} catch (Exception e) {
			return null;
		}
	}

	/** A palette variant ships as a whole PNG under the .pal name. */
	public static Image2 loadPalette(String path) {
		return load(path);
	}

	public static Image2 create(int w, int h) {
		return new Image2(Image.createImage(w, h));
	}

	public static Image2 fromImage(Image image) {
		return new Image2(image);
	}

	public static Image2 createImage(InputStream in) throws IOException {
		return new Image2(Image.createImage(in));
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public CanvasGraphics getGraphics() {
		return new CanvasGraphics(image.getGraphics(), getWidth(), getHeight());
	}

	Image getImage() {
		return image;
	}
}
