/*
 * Switches a CardScreen back to its first page on its own thread. It removes and deactivates both
 * current widgets, prepares and shows the first widget, activates it with its top row selected,
 * records index 0 as current and hides the waiting indicator.
 */
package unnamed;

final class BackwardSwapThread extends Thread {
    private CardScreen screen;

    BackwardSwapThread(CardScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        // Either widget may still be null, for example before any page has been built.
        if (this.screen.first != null) {
            this.screen.widgets.removeElement(this.screen.first);
            this.screen.first.active = false;
        }

        if (this.screen.second != null) {
            this.screen.widgets.removeElement(this.screen.second);
            this.screen.second.active = false;
        }

        this.screen.prepareFirst();
        this.screen.show(this.screen.first);
        this.screen.first.active = true;
        this.screen.first.selectFirstRow();
        CardScreen.setCurrent(this.screen, 0);
        GameMain.hideWaiting();
    }
}
