package unnamed;

final class SecondaryLoader extends Thread {
    private GameMain midlet;

    SecondaryLoader(GameMain midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        if (GameMain.mainScreen == null) {
            GameMain.initMain();
        }

        if (GameMain.mainScreen != null) {
            this.midlet.gamePage = new RankScreen();
        } else {
            GameMain.hideWaiting();
        }

    }
}
