package unnamed;

/** Plays a MovieLoader's frames one per game frame; once finished it keeps showing the last one. */
public final class OpeningMovie {
	private MovieLoader loader;
	private int frame;
	private boolean loop;
	private boolean finished;

	public OpeningMovie(MovieLoader loader) {
		this.loader = loader;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public int getFrame() {
		return frame;
	}

	public void nextFrame() {
		if (frame + 1 < loader.getFrameCount()) {
			frame++;
		} else if (loop) {
			frame = 0;
		} else {
			finished = true;
		}
	}

	public boolean isFinished() {
		return finished || loader.getFrameCount() == 0;
	}

	public void draw(CanvasGraphics g) {
		loader.drawFrame(g, frame);
	}

	public MovieLoader getLoader() {
		return loader;
	}

	public void release() {
		loader = null;
	}
}
