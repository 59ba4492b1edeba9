/*
 * Sends a challenge on a background thread from the current user to the trimmed id in the screen's
 * opponent field, at level "0" with the shared message. It then hides the waiting indicator and
 * handles the server reply.
 */
package unnamed;

final class AddFriendRequestThread extends Thread {
	private SearchFormScreen screen;

	AddFriendRequestThread(SearchFormScreen s) {
		screen = s;
	}

	public final void run() {
		
		String userId = SearchFormScreen.getUserId(screen);
		String friendId = screen.opponentField.text.trim();
		
		final String levelId = "0";
		String msg = SearchFormScreen.message;
		ServerResponse response = GameMain.sendChallenge(userId, friendId, msg, levelId);
		GameMain.hideWaiting();
		// A null response hides the waiting indicator and shows nothing else.
		if (response != null) {
			if ("0".equals(response.code)) {
				// The record key becomes the challenge id before applyResult runs, and the level
				// is stored afterwards.
				GameMain.challengeId = response.recordKey;
				GameMain.applyResult();
				GameMain.levelId = levelId;
				UiHelper.log("....................levelId:" + levelId);
			} else if("3001".equals(response.code)){
				// Code "3001" shows its message on the search screen itself instead of the global
				// message box.
				SearchFormScreen.showError(screen, response.message);
				return;
			} else {
				GameMain.showMessage(response.message);
			}
		}
	}
}
