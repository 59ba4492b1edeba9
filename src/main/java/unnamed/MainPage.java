package unnamed;

// Home of the social part (CM_Base_Main_Page): the ranking, the arena status and finding a friend; the right soft key goes back to the game
public final class MainPage extends MenuScreen {
   private static final String[] LINKS = {"排行榜", "擂台战况", "添加好友"};
   /**
    * Screen ids paired with LINKS by position. Both arrays must keep the same length and order.
    */
   private static final int[] PAGES = {7, 2, 52};
   private Form2 list = new Form2();

   public MainPage() {
      menuStyle = 2;
      title = "首页";
      softKeyLabels[1] = "返回游戏";
      list.setBounds(innerLeft, innerTop, innerWidth, innerHeight);
      list.bordered = false;
      for (int i = 0; i < LINKS.length; i++) {
         TextItem item = new TextItem(0, LINKS[i], font);
         item.width = list.width;
         item.height = font.getHeight() + 8;
         list.addItem(item);
      }
      addWidget(list);
   }

   public final void onKeyAction() {
      super.onKeyAction();
      list.update();
   }

   public final void onItemEvent(Object source, int index) {
      // Only screenId changes. index is the row picked in list, so it names a LINKS entry.
      GameMain.gameState.screenId = PAGES[index];
   }
}
