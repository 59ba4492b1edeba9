package unnamed;

import java.io.DataInputStream;

/**
 * Movie data: u16 frame count, then per frame u8 image slot (255 = none), s16 x, s16 y (the image's
 * centre). Pictures are supplied by slot with setImage. A missing file gives a movie of no frames.
 */
public final class MovieLoader {
	private byte[] slots;
	private short[] xs;
	private short[] ys;
	private final Image2[] images = new Image2[256];

	/**
	 * The second and third arguments are never read.
	 */
	public void open(String path, Object unused1, Object unused2) {
		try {
			DataInputStream in = new DataInputStream(Storage.open(path));
			int frameCount = in.readUnsignedShort();
			slots = new byte[frameCount];
			xs = new short[frameCount];
			ys = new short[frameCount];
			for (int i = 0; i < frameCount; i++) {
				slots[i] = in.readByte();
				xs[i] = in.readShort();
				ys[i] = in.readShort();
			}
			in.close();
		} catch (Exception e) {
			// A failed or partial read leaves no frames, whatever xs and ys hold.
			slots = new byte[0];
		}
	}

	public void setImage(int slot, Image2 image) {
		images[slot] = image;
	}

	public void close() {
		slots = new byte[0];
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}

	int getFrameCount() {
		return slots.length;
	}

	void drawFrame(CanvasGraphics g, int frame) {
		// Frames past the end draw nothing. After a failed open, that is every frame.
		if (frame < slots.length) {
			// Read back unsigned, so the byte -1 becomes slot 255.
			g.drawImage(images[slots[frame] & 0xff], xs[frame], ys[frame], 3);
		}
	}
}
