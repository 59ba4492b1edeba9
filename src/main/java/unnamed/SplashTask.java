/*
 * Each step switches to screen 3 when status is 1, otherwise sleeps 600 ms.
 */
package unnamed;

final class SplashTask extends Task {
	public final void step() {
		if (status == 1) {
			GameState  state = GameMain.gameState;
				state.screenId = 3;
			return;
		}
		try {
			Thread.sleep(600);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
}
