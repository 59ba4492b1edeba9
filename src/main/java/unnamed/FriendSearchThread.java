/*
 * Reads both search fields on a background thread and trims them, turning null into an empty
 * string. It stores them as the static search parameters, then switches to screen 53 and hides the
 * waiting indicator.
 */
package unnamed;

final class FriendSearchThread extends Thread {
	private AddFriendScreen owner;

	FriendSearchThread(AddFriendScreen owner) {
		this.owner = owner;
	}

	public final void run() {

		String userFriendNickname;
		if (owner.nicknameField.text != null) {
			userFriendNickname = owner.nicknameField.text.trim();
		} else {
			userFriendNickname = "";
		}

		if (userFriendNickname == null) {
			userFriendNickname = "";
		}

		String userFriendTel;
		if (owner.phoneField.text == null) {
			userFriendTel = "";
		} else {
			userFriendTel = owner.phoneField.text.trim();
		}

		// The parameters are stored before the screen switch because SearchResultScreen's
		// constructor fetches results with them.
		SearchResultScreen.setSearchParams(userFriendNickname, userFriendTel);

		GameMain.gameState.screenId = 53;
		GameMain.hideWaiting();
	
	}
}
