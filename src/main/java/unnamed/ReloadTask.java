/*
 * Logs in again, holding NetworkLoader's loaded flag false until login returns.
 */
package unnamed;

final class ReloadTask implements Runnable {
    ReloadTask(NetworkLoader loader) {
    }

    public final void run() {
        NetworkLoader.setLoaded(false);
        GameMain.login();
        NetworkLoader.setLoaded(true);
    }
}
