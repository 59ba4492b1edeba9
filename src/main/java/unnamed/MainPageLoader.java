package unnamed;

final class MainPageLoader extends Thread {
    private GameMain midlet;

    MainPageLoader(GameMain midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        if (GameMain.mainScreen == null) {
            GameMain.initMain();
        }

        if (GameMain.mainScreen != null) {
            GameMain.prepareMain();
            UiHelper.log(new StringBuffer("before new CM_Base_Main_Page").toString());
            this.midlet.mainPage = new MainPage();
            UiHelper.log(new StringBuffer("after new CM_Base_Main_Page").toString());
        } else {
            GameMain.hideWaiting();
        }

    }
}
