/*
 * Menu screen whose back action (98) returns to the main screen; every other key goes to the
 * MenuScreen handling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class GameScreen extends MenuScreen {
    public final void paint(Graphics graphics) {
        paintStyled(graphics);
        paintRightButton(graphics);
    }

    public final void onKeyAction() {
        if (GameCanvas.changedAction == 98) {
            GameMain.returnToMain();
        } else {
            super.onKeyAction();
        }
    }
}
