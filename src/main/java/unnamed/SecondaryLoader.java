/*
 * Works like the main-page loader, but after an optional login it builds a RankScreen into
 * gameMain.rankPage, hiding the waiting indicator only when no main screen exists.
 */
package unnamed;

final class SecondaryLoader extends Thread {
    private GameMain gameMain;

    SecondaryLoader(GameMain gameMain) {
        this.gameMain = gameMain;
    }

    public final void run() {
        if (GameMain.mainScreen == null) {
            GameMain.login();
        }

        if (GameMain.mainScreen != null) {
            this.gameMain.rankPage = new RankScreen();
        } else {
            GameMain.hideWaiting();
        }

    }
}
