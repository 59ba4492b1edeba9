/*
 * Ends the running MIDlet via destroyApp then notifyDestroyed, or asks the platform to open a URL.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import com.calvotor.mobile.framework.MFMain;

/** Application-level controls on the running MIDlet. */
public final class MainApp {
	public static void quit() {
		MFMain midlet = MFMain.getInstance();
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	public static void openUrl(String url, boolean exitAfter) {
		try {
			MFMain.getInstance().platformRequest(url);
		} catch (ConnectionNotFoundException e) {
		}
		// Quits even when the URL could not be opened.
		if (exitAfter) {
			quit();
		}
	}
}
