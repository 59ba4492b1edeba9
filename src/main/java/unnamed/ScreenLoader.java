/*
 * Loads a screen on its own thread. The constructor shows the waiting indicator and starts the
 * thread, so creating the object is all a caller does. run builds the screen chosen by screenId
 * and passes it to GameMain.showScreen, then hides the waiting indicator.
 */
package unnamed;

final class ScreenLoader extends Thread {
    private byte screenId;
    private GameMain gameMain;

    public ScreenLoader(GameMain gameMain, byte screenId) {
        this.gameMain = gameMain;
        this.screenId = screenId;
        GameMain.showWaiting();
        // Started here, so calling start again would throw IllegalThreadStateException.
        this.start();
    }

    public final void run() {
        try {
            // Ids 0, 1, 3 and 5 all open MainPage; an unlisted id such as 4 or 9 opens nothing but
            // still clears the waiting indicator.
            switch(this.screenId) {
                case 0:
                    GameMain.showScreen(new MainPage());
                    break;
                case 1:
                    GameMain.showScreen(new MainPage());
                    break;
                case 2:
                    GameMain.showScreen(new BattleStatusScreen());
                    break;
                case 3:
                    GameMain.showScreen(new MainPage());
                    break;
                case 5:
                    GameMain.showScreen(new MainPage());
                    break;
                case 6:
                    GameMain.showScreen(new Page6());
                    break;
                case 7:
                    GameMain.showScreen(new RankScreen());
                    break;
                case 8:
                    GameMain.showScreen(new Page8());
                    break;
                case 10:
                    GameMain.showScreen(new CardScreen());
                    break;
                case 11:
                    GameMain.showScreen(new Page11());
                    break;
                case 12:
                    GameMain.showScreen(new Page12());
                    break;
                case 32:
                    GameMain.showScreen(new SearchFormScreen());
                    break;
                case 52:
                    GameMain.showScreen(new AddFriendScreen());
                    break;
                case 53:
                    GameMain.showScreen(new SearchResultScreen());
                    break;
                case 111:
                    GameMain.showScreen(new SharedData());
                    break;
                case 112:
                    GameMain.showScreen(new Page112());
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // A failure while building or showing the screen shows a retry message instead, and
            // execution then falls through to hideWaiting.
            GameMain.showMessage("页面加载失败,请重试");
            e.printStackTrace();
        }

        GameMain.hideWaiting();
    }
}
