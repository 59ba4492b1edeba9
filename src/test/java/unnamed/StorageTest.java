package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class StorageTest {
	@Test
	public void highScoresAndSettingsKeepTheirOwnRecords() throws IOException {
		final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class },
				(proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores : null));
		assertNull(Storage.load("ms3rd_s"));
		Storage.save("ms3rd_s", new byte[] { 1, 1 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 10; i > 0; i--) {
			out.writeInt(i * 10000);
		}
		Storage.save("ms3_", bytes.toByteArray());
		Storage.save("ms3rd_s", new byte[] { 3, 0 });

		assertArrayEquals(new byte[] { 3, 0 }, Storage.load("ms3rd_s"));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Storage.load("ms3_")));
		for (int i = 10; i > 0; i--) {
			assertEquals(i * 10000, in.readInt());
		}
	}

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
		assertFalse(SoundManager.isPlaying());
	}

	@Test
	public void theOpeningShowsEachFrameOnceThenHoldsTheLast() {
		MovieLoader loader = new MovieLoader();
		loader.open("/op/e.dat", null, null);
		OpeningMovie movie = new OpeningMovie(loader);
		int shown = 0;
		while (!movie.isFinished()) {
			shown++;
			movie.nextFrame();
		}
		assertTrue(shown > 1);
		assertEquals(loader.getFrameCount(), shown);
		assertEquals(shown - 1, movie.getFrame());
	}
}
