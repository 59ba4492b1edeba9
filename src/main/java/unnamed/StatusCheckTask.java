package unnamed;

final class StatusCheckTask implements Runnable {
    private NetworkLoader screen;

    StatusCheckTask(NetworkLoader loader) {
        this.screen = loader;
    }

    public final void run() {
        boolean active = false;
        this.screen.loadNetConfig();

        while(!NetworkLoader.isLoaded()) {
            try {
                Thread.sleep(300L);
            } catch (Exception ignored) {
            }
        }

        if (SessionCheck.isSessionActive()) {
            active = true;
        }

        if (active) {
            if (GameMain.isReady()) {
                int sessionCount = this.screen.sessionId;
                String[] response = GameMain.queryStatus(sessionCount);
                GameMain.resetStatus();
                if ("0".equals(response[0])) {
                    this.screen.status = 16;
                } else {
                    this.screen.status = 32;
                }
            } else {
                String[] response = GameMain.requestStatus(this.screen.sessionId, "0");
                if ("0".equals(response[0])) {
                    this.screen.status = 16;
                } else {
                    this.screen.status = 32;
                }
            }
        } else {
            this.screen.status = 8;
        }

    }
}
