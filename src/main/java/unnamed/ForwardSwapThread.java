/*
 * Switches a CardScreen forward to its second page on its own thread. It removes and deactivates
 * both current widgets, prepares and shows the second widget, activates it with its top row
 * selected, records index 1 as current and hides the waiting indicator.
 */
package unnamed;

final class ForwardSwapThread extends Thread {
    private CardScreen screen;

    ForwardSwapThread(CardScreen screen) {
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

        this.screen.prepareSecond();
        this.screen.show(this.screen.second);
        this.screen.second.active = true;
        this.screen.second.selectFirstRow();
        CardScreen.setCurrent(this.screen, 1);
        GameMain.hideWaiting();
    }
}
