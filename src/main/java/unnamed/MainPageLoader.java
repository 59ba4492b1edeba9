/*
 * Builds the main page in the background. It logs in first if no main screen exists; if one exists
 * afterwards, it prepares it and builds a MainPage into gameMain.mainPage, otherwise it only hides
 * the waiting indicator.
 */
package unnamed;

final class MainPageLoader extends Thread {
    private GameMain gameMain;

    MainPageLoader(GameMain gameMain) {
        this.gameMain = gameMain;
    }

    public final void run() {
        if (GameMain.mainScreen == null) {
            GameMain.login();
        }

        if (GameMain.mainScreen != null) {
            GameMain.prepareMain();
            UiHelper.log(new StringBuffer("before new CM_Base_Main_Page").toString());
            this.gameMain.mainPage = new MainPage();
            UiHelper.log(new StringBuffer("after new CM_Base_Main_Page").toString());
        } else {
            GameMain.hideWaiting();
        }

    }
}
