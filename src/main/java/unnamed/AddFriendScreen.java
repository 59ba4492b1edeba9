/*
 * Shows a form with a phone field, a nickname field and a search button. Selecting a field opens
 * the input screen with a state code, and onResult copies the typed text back into the field that
 * matches that code. Selecting the button shows the waiting indicator and starts a
 * FriendSearchThread, which reads both fields and hides the indicator when it finishes.
 */
package unnamed;

public final class AddFriendScreen extends MenuScreen implements InputListener {

	public TextField2 phoneField;

	public TextField2 nicknameField;


	private Form2 form;

	private Button searchButton;

	public AddFriendScreen() {
		this.menuStyle = 2;
		this.title = "添加好友";
		form = new Form2();
		form.setBounds(innerLeft, innerTop, innerWidth, innerHeight);
		form.bordered = false;
		form.firstRowOffset = 6;
		form.spacing = 8;
		font = UiHelper.defaultFont;
		// Each field is four fifths of the form width: a form 200 pixels wide gives 160.
		int fieldWidth = (form.width << 2) / 5;
		
		phoneField = new TextField2("手机号码:", font, fieldWidth);
		// The input area is as wide as the sample digit string drawn in this font.
		phoneField.setInputWidth(
				font.stringWidth("12332123432"));
		
		nicknameField = new TextField2("昵称:", font, fieldWidth);
		// The nickname label reuses the phone label's width so that both input areas start at the
		// same x.
		nicknameField.setLabelWidth(phoneField.labelWidth);
		nicknameField.setInputWidth(
				font.stringWidth("12332123432"));
		
		searchButton = new Button("搜索", font);
		form.addItem(phoneField);
		form.addItem(nicknameField);
		form.addItem(searchButton);
		form.setCommandItem(searchButton);
		form.setFocus(0);
		addWidget(form);
	}

	public final void onKeyAction() {
		super.onKeyAction();
		form.update();
	}

	public final void onItemEvent(Object source, int index) {
		super.onItemEvent(source, index);
		if (source == form) {
			// Focus indexes follow the order the items were added: 0 is phone, 1 is nickname, 2 is
			// the search button.
			switch (form.focus) {
			
			case 0: 
				 // The byte passed here comes back as the state in onResult, so these values must
				 // match the checks there.
				 GameMain.getInstance().openInput((byte)3);
				break;
				
			case 1:  
				 GameMain.getInstance().openInput((byte)6);
				break;
				
			case 2:
				GameMain.showWaiting();
				(new FriendSearchThread(this)).start();
				break;
			}

		}
	}

	public final void onBack() {
		GameMain.gameState.screenId = 5;
	}

	// the text typed in InputScreen: state 3 is the phone field, 6 the nickname
	public final void onResult(InputScreen s, byte state) {
		if (state == 3) {
			phoneField.text = s.getTextField().getString();
		} else if (state == 6) {
			nicknameField.text = s.getTextField().getString();
		}
	}

}
