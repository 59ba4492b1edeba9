/*
 * Runs a CardScreen network load off the UI thread. The outcome is stored in screen.ready, the
 * waiting indicator is hidden either way, and onLoaded runs only on success.
 */
package unnamed;

final class LoadThread extends Thread {
    private CardScreen screen;

    LoadThread(CardScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        this.screen.ready = CardScreen.doLoad(CardScreen.buildRequest(this.screen), this.screen.config.url, this.screen.timeout, CardScreen.buildHeaders(this.screen));
        GameMain.hideWaiting();
        if (this.screen.ready) {
            this.screen.onLoaded();
        }

    }
}
