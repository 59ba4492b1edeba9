package unnamed;

public final class AddFriendScreen extends MenuScreen {

	public TextField2 phoneField;

	public TextField2 nicknameField;


	private Form2 form;

	private Button searchButton;

	public AddFriendScreen() {
		this.menuStyle = 2;
		this.title = "添加好友";
		form = new Form2();
		form.setBounds(contentX, contentY, contentWidth, contentHeight);
		form.bordered = false;
		form.layoutMode = 6;
		form.spacing = 8;
		font = UiHelper.defaultFont;
		int fieldWidth = (form.width << 2) / 5;
		
		phoneField = new TextField2("手机号码:", font, fieldWidth);
		phoneField.setInputWidth(
				font.stringWidth("12332123432"));
		
		nicknameField = new TextField2("昵称:", font, fieldWidth);
		nicknameField.setLabelWidth(phoneField.labelWidth);
		nicknameField.setInputWidth(
				font.stringWidth("12332123432"));
		
		searchButton = new Button("搜索", font);
		form.add(phoneField);
		form.add(nicknameField);
		form.add(searchButton);
		form.setCommandItem(searchButton);
		form.select(0);
		addWidget(form);
	}

	public final void onKeyAction() {
		super.onKeyAction();
		form.handleKeys();
	}

	public final void onItemEvent(Object source, int eventType) {
		super.onItemEvent(source, eventType);
		if (source == form) {
			switch (form.selectedIndex) {
			
			case 0: 
				 GameMain.getInstance().changeState((byte)3);
				break;
				
			case 1:  
				 GameMain.getInstance().changeState((byte)6);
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

}
