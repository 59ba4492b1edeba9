/*
 * Checks that missing resources fail softly and that sound and the opening movie keep their order.
 * A missing file makes Storage.open throw, Image2.load return null, an opening movie count as
 * finished at once, and music stop within four updates. Effects queue by priority, and the opening
 * shows each frame once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

public class StorageTest {
	@Test
	public void aMissingResource() {
		try {
			Storage.open("/no/such.dat");
			fail();
		} catch (IOException expected) {
		}
		assertNull(Image2.load("/no/such.png"));
		MovieLoader loader = new MovieLoader();
		loader.open("/no/such.dat", null, null);
		assertTrue(new OpeningMovie(loader).isFinished());
	}

	@Test
	public void aMissingTuneEndsSoTheTitleMusicCanStart() {
		SoundManager.init();
		SoundManager.playMusic("/no/such.mid", false);
		for (int i = 0; i < 4; i++) {
			SoundManager.update();
		}
		assertFalse(SoundManager.isMusicPlaying());
	}

	@Test
	public void effectsAreQueuedByTheirPriority() throws Exception {
		SoundManager.init();
		SoundManager.queueEffect("/ok.wav", 0);
		SoundManager.update();
		SoundManager.queueEffect("/item.wav", 1);
		SoundManager.queueEffect("/item2.wav", 2);
		SoundManager.update();
		// effectQueue is private and static, so it is read by reflection. The test expects
		// item2.wav at the head, ok.wav behind it, and item.wav gone from the queue.
		Field queue = SoundManager.class.getDeclaredField("effectQueue");
		queue.setAccessible(true);
		Vector effects = (Vector) queue.get(null);
		assertEquals(2, effects.size());
		assertEquals("/item2.wav", ((SoundClip) effects.elementAt(0)).name);
		assertEquals("/ok.wav", ((SoundClip) effects.elementAt(1)).name);
	}

	@Test
	public void theOpeningShowsEachFrameOnceThenHoldsTheLast() {
		MovieLoader loader = new MovieLoader();
		loader.open("/op/e.dat", null, null);
		OpeningMovie movie = new OpeningMovie(loader);
		int shown = 0;
		// Counts the frames until the movie is finished. The count must equal the loader's frame
		// count, and the movie must stay on the last index, shown - 1.
		while (!movie.isFinished()) {
			shown++;
			movie.nextFrame();
		}
		assertTrue(shown > 1);
		assertEquals(loader.getFrameCount(), shown);
		assertEquals(shown - 1, movie.getFrame());
	}
}
