/*
 * Lists friend search results from the static nickname and phone set by FriendSearchThread; the
 * constructor fetches the first page synchronously and then builds the list. Each result row
 * offers two links, add friend and view; a paging row or an empty-results hint follows the
 * results. Selecting a link adds the friend, opens screen 111 for that friend, or changes the page
 * on a background PageLoadThread.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class SearchResultScreen extends MenuScreen {

	public Form2 form;

	private Vector results;

	private static String searchNickname;
	private static String searchPhone;

	/**
	 * The requested page starts at 1, and fetchResults replaces it with the page the server
	 * reports.
	 */
	private int pageIndex = 1;

	private int pageSize = 10;

	private int pageCount;

	private int currentPage;
	
	public static void setSearchParams(String nickname, String phone){
		searchNickname = nickname;
		searchPhone = phone;
	}

	public SearchResultScreen() {
		this.menuStyle = 2;
		this.title = "搜索结果";

		// Fetching must come first because buildList reads results, pageCount and currentPage, and
		// it creates the form that addWidget needs.
		fetchResults();
		buildList();

		addWidget(form);
		form.active = true;
		// focus the first item
		form.setFocus(0);
	}

	void buildList() {

		// form
		form = new ScrollableList();
		form.setWidth(width);
		form.bounded = true;
		form.setBounds(innerLeft, innerTop, innerWidth, innerHeight);
		for (int i = 0; i < results.size(); i++) {
			FriendInfo fi = (FriendInfo) results.elementAt(i);
			TextAreaListItem area = new TextAreaListItem();
			area.width = form.width;
			MenuPanel panel = new MenuPanel();
			panel.margin = 5;
			panel.lineGap = 2;
			panel.itemGap = 2;
			panel.font = UiHelper.defaultFont;
			panel.wrap = false;
			area.layout(panel);
			panel.addText(fi.nickname, 0);
			String title = fi.title + fi.subtitle;
			TextItem label = new TextItem(0, title,
					panel.font);
			panel.append(label);
			label.left = (form.width) / 2;
			
			// The links vector gets exactly two entries in this order: index 0 is add friend and
			// index 1 is view, which onItemEvent relies on when it checks textArea.focus.
			panel.links.addElement(panel.addText("添加好友", 0x59A9DE));
			label = new TextItem(0x59A9DE, "查看", panel.font);
			panel.append(label);
			label.left = (form.width) / 2;
			panel.links.addElement(panel.runs.lastElement());
			
			panel.focused = false;

			panel.setFocus(0);
			area.layout(panel);
			form.addItem(area);
			area.layout(panel);
		}

		// No results gives a hint row instead of the paging row.
		if (results.size() == 0) {
			form.addItem(UiHelper.buildEmptyHint(form.width,
					(byte) (width / 40)));
		} else {
			UiHelper.addPagingRow(form, width, pageCount, currentPage);
		}

	}

	private void loadPage() {
		
		GameMain.showWaiting();
		
		(new PageLoadThread(this)).start();
	}

	void fetchResults() {
		results = GameMain.searchFriends(searchNickname, searchPhone, pageIndex, pageSize);
		pageCount = GameMain.pageCount;
		currentPage = GameMain.currentPage;
		pageIndex = currentPage;
	}

	public final void onKeyAction() {
		super.onKeyAction();
		if (form.active) {
			switch (GameCanvas.pressAction) {
			case Canvas.UP:
				// Pressing UP on the first item wraps focus to the last item, which is the paging
				// row or the hint.
				if (form.focus == 0) {
					form.focus = (short) (form.items.size() - 1);
				}
				break;
				
			}
		}

		form.active = true;
		form.update();
	}

	public final void onItemEvent(Object source, int index) {
		super.onItemEvent(source, index);
		if (source == form) {
			TextItem item = form.getFocused();
			switch (item.type) {
			case 0:{
				if (((TextAreaListItem) form.getFocused()).textArea.focus == 0) {
					// form.focus indexes results directly, which holds because result rows are
					// added to the form before the paging row.
					String friendId = ((FriendInfo)results.elementAt(form.focus)).id;
					GameMain.addFriend(friendId);
				} else {
					SharedData.currentFriend = (FriendInfo)results.elementAt(form.focus);
					SharedData.sourceTitle = "好友搜索结果";
					 // Screen 111 reads the chosen friend and the source title from SharedData.
					 GameMain.gameState.screenId   = 111;
				}
			}
				break;
				
			case 1: {
				TextAreaListItem row = (TextAreaListItem) item;
				// A focus of -1 means no link in the paging row is selected.
				if (row.textArea.focus == -1) {
					return;
				}
				TextItem link = (TextItem) row.textArea.links.elementAt(row.textArea.focus);
				// Any link other than the previous-page label counts as next page.
				if (link.text.equals("上一页")) {
					pageIndex--;
					loadPage();
				} else {
					pageIndex++;
					loadPage();
				}
			}
				break;
			}
		}
	}

	public final void onBack() {
		GameMain.gameState.screenId = 52;
	}

}
