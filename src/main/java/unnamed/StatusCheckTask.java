/*
 * Background job that loads the network config and polls every 300 ms until NetworkLoader reports
 * loaded. It then uploads the loader's score and records the outcome in loader.status: 16 when the
 * first reply element is "0", 32 for any other reply, and 8 when no session is active.
 */
package unnamed;

final class StatusCheckTask implements Runnable {
    private NetworkLoader loader;

    StatusCheckTask(NetworkLoader loader) {
        this.loader = loader;
    }

    public final void run() {
        boolean active = false;
        this.loader.loadNetConfig();

        // Interruptions of the sleep are ignored; the loop ends only once loading is done.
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
            // A pending challenge uses the challenge upload, and its id is cleared whatever the
            // reply.
            if (GameMain.isChallengePending()) {
                String[] response = GameMain.uploadChallengeScore(this.loader.score);
                GameMain.clearChallengeId();
                if ("0".equals(response[0])) {
                    this.loader.status = 16;
                } else {
                    this.loader.status = 32;
                }
            } else {
                String[] response = GameMain.uploadScore(this.loader.score, "0");
                if ("0".equals(response[0])) {
                    this.loader.status = 16;
                } else {
                    this.loader.status = 32;
                }
            }
        } else {
            this.loader.status = 8;
        }

    }
}
