package unnamed;

final class AddFriendRequestThread extends Thread {
	private SearchFormScreen screen;

	AddFriendRequestThread(SearchFormScreen s) {
		screen = s;
	}

	public final void run() {
		
		String userId = SearchFormScreen.getUserId(screen);
		String friendId = screen.friendField.text.trim();
		
		final String levelId = "0";
		String msg = SearchFormScreen.message;
		ServerResponse ss = GameMain.sendFriendRequest(userId, friendId, msg, levelId);
		GameMain.hideWaiting();
		if (ss != null) {
			if ("0".equals(ss.code)) {
				GameMain.lastResult = ss.result;
				GameMain.applyResult();
				GameMain.levelId = levelId;
				UiHelper.log("....................levelId:" + levelId);
			} else if("3001".equals(ss.code)){
				SearchFormScreen.showError(screen, ss.message);
				return;
			} else {
				GameMain.showMessage(ss.message);
			}
		}
	}
}
