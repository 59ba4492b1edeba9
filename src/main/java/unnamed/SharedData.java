package unnamed;

// Friend detail (page id 111): currentFriend, opened from the page named sourceTitle; CleanupThread puts its panel in place
public final class SharedData extends MenuScreen {
   public static FriendInfo currentFriend;
   public static String sourceTitle;
   // the panel shown, and the one CleanupThread shows next
   Form2 currentPanel;
   Form2 nextPanel;

   public SharedData() {
      menuStyle = 2;
      // sourceTitle is read only here, so set it before the page is built.
      title = sourceTitle;
      GameMain.showWaiting();
      // The constructor only starts CleanupThread. The panel is put in place by that thread.
      new CleanupThread(this).start();
   }

   // the next panel: the friend's nickname, id and score
   static void prepare(SharedData s) {
      // The previous next panel becomes current before a new one is built, so each call moves one
      // step forward.
      s.currentPanel = s.nextPanel;
      Form2 f = new Form2();
      f.setBounds(s.innerLeft, s.innerTop, s.innerWidth, s.innerHeight);
      f.bordered = false;
      // Needs currentFriend set. A null friend throws here.
      String[] lines = {"昵称:" + currentFriend.nickname, "ID:" + currentFriend.id, currentFriend.title + currentFriend.subtitle};
      for (int i = 0; i < lines.length; i++) {
         TextItem item = new TextItem(0, lines[i], UiHelper.defaultFont);
         item.width = f.width;
         // Adds 8 px to the height TextItem measured, as row padding.
         item.height += 8;
         f.addItem(item);
      }
      s.nextPanel = f;
   }

   // a panel keeps no state of its own to clear
   void clearState() {
   }

   void setCurrent(Form2 panel) {
      addWidget(panel);
   }

   public final void onBack() {
      GameMain.gameState.screenId = 53;
   }
}
