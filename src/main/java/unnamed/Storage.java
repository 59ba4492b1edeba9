/*
 * open reads a jar resource fully into memory and returns a stream over the copy, throwing
 * IOException when it is missing. load and save keep one byte array per record store in record 1.
 * load returns null on any failure, including a store never saved, and save ignores failures.
 * Vibration goes through the display of MFMain's instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import com.calvotor.mobile.framework.MFMain;

/** Resources from the jar, record stores (record 1 of each) and vibration. */
public final class Storage {
	public static InputStream open(String path) throws IOException {
		InputStream in = Storage.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		// The whole resource is copied and the jar stream closed before returning, so callers only
		// ever hold an in-memory stream.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int count;
		while ((count = in.read(buf)) != -1) {
			out.write(buf, 0, count);
		}
		in.close();
		return new ByteArrayInputStream(out.toByteArray());
	}

	public static byte[] load(String name) {
		try {
			// The store is not created here; a missing one throws and gives null.
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				return rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void save(String name, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				// The first record added to a new store gets id 1; later saves overwrite it.
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static void vibrateOn() {
		// Vibrates for 1000 ms; a duration of 0 stops vibration.
		Display.getDisplay(MFMain.getInstance()).vibrate(1000);
	}

	public static void vibrateOff() {
		Display.getDisplay(MFMain.getInstance()).vibrate(0);
	}
}
