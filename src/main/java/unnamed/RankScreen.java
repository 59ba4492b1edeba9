/*
 * Ranking screen with a two-option tab bar above a scrollable list of either the overall or the
 * friend ranking. Overall data and its page counters are static and shared by all instances, while
 * friend data is per instance; both come from GameMain, which also reports the page count and
 * current page. Reloads run in OverallRankTask or FriendRankTask behind a waiting indicator, and
 * tab switches with cached data rebuild the list on the caller's thread. Key focus moves between
 * the tab bar and whichever list is active.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class RankScreen extends MenuScreen {
   /**
    * Requested friend page, starting at 1. loadFriendData overwrites it with the page GameMain
    * reports, so previous and next steps count from the page actually shown.
    */
   private int friendPage = 1;
   private int friendPageSize = 10;
   private int friendPageCount;
   private int friendCurrentPage;
   /**
    * Static like the overall records, so the requested overall page carries over to later
    * RankScreen instances.
    */
   public static int overallPage = 1;
   private static int overallPageSize = 10;
   public static int overallPageCount;
   public static int overallCurrentPage;
   public static String userName;
   public Vector friendRecords;
   public static Vector overallRecords;
   public Form2 overallList;
   public Form2 friendList;
   private Form2 tabBar;
   public static String playerName;
   /**
    * Top edge for the lists. It starts at the screen top and is moved down by tabHeight once the
    * tab bar is placed.
    */
   private int listY = 0;
   private int tabHeight = 25;

   public RankScreen() {
      this.title = playerName;
      this.menuStyle = 3;
      this.innerTop = this.top;
      // Fetches the first overall page synchronously on the constructing thread, because
      // buildOverallList below calls overallRecords.size().
      loadOverallData();
      this.font = UiHelper.defaultFont;
      this.listY = this.top;
      // Tab option 0 is the overall ranking and option 1 the friend ranking; onItemEvent and
      // onKeyAction branch on this focus index.
      this.tabBar = this.createOptionRow("总排名", "好友排名", this.left, this.listY, this.width, this.tabHeight, 0);
      this.tabBar.owner = this;
      this.tabBar.active = true;
      this.tabBar.selectFirstRow();
      this.listY += this.tabHeight;
      this.buildOverallList();
      this.addWidget(this.overallList);
      this.overallList.owner = this;
      this.overallList.active = false;
   }

   /**
    * Rebuilds friendList from friendRecords, which must already be loaded. It also reads
    * overallList.width for each item, so overallList must exist, as the constructor ensures.
    */
   void buildFriendList() {
      this.friendList = new ScrollableList();
      this.friendList.setWidth(this.innerWidth);
      this.friendList.bounded = true;
      this.friendList.active = false;
      this.friendList.owner = this;
      // The height leaves room for the tab row plus a further 28 pixels; with a height of 320 the
      // list gets 320 - 25 - 25 - 3 = 267.
      this.friendList.setBounds(this.innerLeft, this.listY, this.innerWidth, this.height - this.tabHeight - 25 - 3);
      int count = this.friendRecords.size();

      for(int index = 0; index < count; ++index) {
         FriendInfo info = (FriendInfo)this.friendRecords.elementAt(index);
         TextAreaListItem item = new TextAreaListItem();
         UiHelper.log(new StringBuffer("++++++++++++============").append(this.friendRecords.size()).toString());
         item.width = this.overallList.width;
         MenuPanel panel = new MenuPanel();
         panel.margin = 5;
         panel.lineGap = 2;
         panel.itemGap = 2;
         panel.font = UiHelper.defaultFont;
         panel.wrap = false;
         item.layout(panel);
         // The fallback nickname is written back into the record itself, so it persists while the
         // records stay cached.
         if (info.nickname == null || info.nickname.length() == 0) {
            info.nickname = "游客";
         }

         panel.addText(new StringBuffer(String.valueOf(info.rank)).append(".").append(info.nickname).toString(), 0);
         panel.addRight(UiHelper.formatNumber(info.playTime), 0);
         panel.addText(new StringBuffer("  分数:").append(info.score).toString(), 0);
         // other players get a challenge button
         if (!info.id.equals(GameMain.selfInfo.id)) {
            panel.addText("发起挑战", 5876190);
            // Registers the challenge text just added as the row's only link, so link focus 0
            // means the challenge. The player's own row gets no links.
            panel.links.addElement(panel.runs.lastElement());
         }

         item.layout(panel);
         this.friendList.addItem(item);
         item.layout(panel);
      }

      // An empty page shows a hint instead of a paging row. The byte argument scales with screen
      // width, e.g. 240 / 40 = 6.
      if (count == 0) {
         this.friendList.addItem(UiHelper.buildEmptyHint(this.friendList.width, (byte)(this.width / 40)));
      } else {
         // The paging row is added after every record row, so a record row's list index equals its
         // index in friendRecords; onItemEvent relies on this.
         UiHelper.addPagingRow(this.friendList, this.width, this.friendPageCount, this.friendCurrentPage);
      }
   }

   /**
    * Built the same way as buildFriendList, but from the static overallRecords and the overall
    * page counters.
    */
   void buildOverallList() {
      this.overallList = new ScrollableList();
      this.overallList.setWidth(this.innerWidth);
      this.overallList.bounded = true;
      this.overallList.active = false;
      this.overallList.owner = this;
      this.overallList.setBounds(this.innerLeft, this.listY, this.innerWidth, this.height - this.tabHeight - 25 - 3);
      int count = overallRecords.size();

      for(int index = 0; index < count; ++index) {
         FriendInfo info = (FriendInfo)overallRecords.elementAt(index);
         TextAreaListItem item;
         (item = new TextAreaListItem()).width = this.overallList.width;
         MenuPanel panel = new MenuPanel();
         panel.margin = 5;
         panel.lineGap = 2;
         panel.itemGap = 2;
         panel.font = UiHelper.defaultFont;
         panel.wrap = false;
         item.layout(panel);
         if (info.nickname == null || info.nickname.length() == 0) {
            info.nickname = "游客";
         }

         panel.addText(new StringBuffer(String.valueOf(info.rank)).append(".").append(info.nickname).toString(), 0);
         panel.addRight(UiHelper.formatNumber(info.playTime), 0);
         panel.addText(new StringBuffer("  分数:").append(info.score).toString(), 0);
         // other players get a challenge button
         if (!info.id.equals(GameMain.selfInfo.id)) {
            panel.addText("发起挑战", 5876190);
            panel.links.addElement(panel.runs.lastElement());
         }

         item.layout(panel);
         this.overallList.addItem(item);
         item.layout(panel);
      }

      if (count == 0) {
         this.overallList.addItem(UiHelper.buildEmptyHint(this.overallList.width, (byte)(this.width / 40)));
      } else {
         UiHelper.addPagingRow(this.overallList, this.width, overallPageCount, overallCurrentPage);
      }
   }

   /**
    * Replaces overallRecords with the requested page and copies GameMain's page count and current
    * page. overallPage is then set to the reported page, so the next step starts from there.
    */
   static void loadOverallData() {
      overallRecords = GameMain.fetchRankList(overallPage, overallPageSize);
      overallPageCount = GameMain.pageCount;
      RankScreen.overallPage = overallCurrentPage = GameMain.currentPage;
      UiHelper.log(new StringBuffer("TOP>SIZE+++++++").append(overallRecords.size()).toString());
   }

   public final void onItemEvent(Object source, int index) {
      super.onItemEvent(source, index);
      if (source == this.tabBar) {
         if (this.tabBar.focus == 0) {
            // With no cached records the async task must fetch them; otherwise the list is rebuilt
            // from the cache on this thread.
            if (overallRecords == null) {
               this.startOverallLoad();
               return;
            }

            this.widgets.removeElement(this.friendList);
            this.widgets.removeElement(this.overallList);
            this.buildOverallList();
            this.widgets.addElement(this.overallList);
            if (this.friendList != null) {
               this.friendList.active = false;
            }

            // Both lists stay inactive with no focused row, so keys keep going to the tab bar
            // until DOWN is pressed.
            this.overallList.active = false;
            this.overallList.setFocus(-1);
            return;
         }

         if (this.tabBar.focus == 1) {
            // friendRecords starts null and only loadFriendData fills it, so the first visit to
            // the friend tab always goes through FriendRankTask.
            if (this.friendRecords == null) {
               this.startFriendLoad();
               return;
            }

            this.widgets.removeElement(this.overallList);
            this.widgets.removeElement(this.friendList);
            this.buildFriendList();
            this.widgets.addElement(this.friendList);
            this.friendList.active = false;
            if (this.overallList != null) {
               this.overallList.active = false;
            }

            this.friendList.setFocus(-1);
            return;
         }
      } else {
         TextItem focused;
         TextAreaListItem listItem;
         if (source == this.friendList) {
            switch((focused = this.friendList.getFocused()).type) {
            case 0:
               // Case 0 covers record rows. The challenge fires only when the row has a link and
               // that first link is focused, and the row's list focus indexes friendRecords
               // directly.
               if (focused instanceof TextAreaListItem && (listItem = (TextAreaListItem)focused).textArea.links.size() != 0 && listItem.textArea.focus == 0) {
                  FriendInfo target = (FriendInfo)this.friendRecords.elementAt(this.friendList.focus);
                  SearchFormScreen.mode = 12;
                  SearchFormScreen.targetId = target.id;
                  SearchFormScreen.targetName = userName;
                  GameMain.gameState.screenId = 32;
               }
               break;
            case 1:
               // page navigation row
               if (focused instanceof TextAreaListItem && (listItem = (TextAreaListItem)focused).textArea.focus != -1) {
                  // Any focused link other than the previous-page label counts as next page. The
                  // page number changes before the task reloads, and loadFriendData then replaces
                  // it with the page GameMain reports.
                  if (((TextItem)listItem.textArea.links.elementAt(listItem.textArea.focus)).text.equals("上一页")) {
                     --this.friendPage;
                     this.startFriendLoad();
                     return;
                  }

                  ++this.friendPage;
                  this.startFriendLoad();
               }
            }
         } else if (source == this.overallList) {
            switch((focused = this.overallList.getFocused()).type) {
            case 0:
               if (focused instanceof TextAreaListItem) {
                  TextAreaListItem clicked;
                  UiHelper.log(new StringBuffer("##################:").append((clicked = (TextAreaListItem)focused).textArea.focus).toString());
                  if (clicked.textArea.links.size() != 0 && clicked.textArea.focus == 0) {
                     FriendInfo target = (FriendInfo)overallRecords.elementAt(this.overallList.focus);
                     SearchFormScreen.mode = 12;
                     SearchFormScreen.targetId = target.id;
                     SearchFormScreen.targetName = userName;
                     GameMain.gameState.screenId = 32;
                  }
               }
               break;
            case 1:
               // page navigation row
               if (focused instanceof TextAreaListItem && (listItem = (TextAreaListItem)focused).textArea.focus != -1) {
                  // Same paging as the friend list, but overallPage is static and OverallRankTask
                  // clears overallRecords before fetching.
                  if (((TextItem)listItem.textArea.links.elementAt(listItem.textArea.focus)).text.equals("上一页")) {
                     --overallPage;
                     this.startOverallLoad();
                     return;
                  }

                  ++overallPage;
                  this.startOverallLoad();
               }
            }
         }
      }

   }

   /**
    * The waiting indicator is shown here and hidden by the task when it finishes, so each load
    * pairs one show with one hide.
    */
   private void startOverallLoad() {
      GameMain.showWaiting();
      (new OverallRankTask(this)).start();
   }

   private void startFriendLoad() {
      GameMain.showWaiting();
      (new FriendRankTask(this)).start();
   }

   /**
    * Routes the key action to one part only: the tab bar if it is active, else the active overall
    * list, else the active friend list.
    */
   public final void onKeyAction() {
      super.onKeyAction();
      // FriendRankTask leaves no part active after a page change: the tab bar takes the keys again
      this.updateFocus();
      if (this.tabBar.active) {
         this.tabBar.update();
         switch(GameCanvas.changedAction) {
         case Canvas.DOWN:
            if (this.tabBar.focus == 0) {
               this.tabBar.active = false;
               // DOWN hands focus to the list that matches the tab option and selects its first
               // row; the switch then falls through to an empty default.
               this.overallList.active = true;
               this.overallList.selectFirstRow();
               return;
            }

            if (this.tabBar.focus == 1) {
               this.tabBar.active = false;
               this.friendList.active = true;
               this.friendList.selectFirstRow();
            }
         default:
         }
      } else if (this.overallList != null && this.overallList.active) {
         // moving up from the first row returns focus to the tab bar
         if (GameCanvas.changedAction == Canvas.UP && this.overallList.focus == 0) {
            if (this.overallList.getFocused() instanceof TextAreaListItem) {
               TextAreaListItem focusedItem;
               (focusedItem = (TextAreaListItem)this.overallList.getFocused()).textArea.focused = false;
               focusedItem.textArea.setFocus(-1);
            }

            this.tabBar.active = true;
            this.overallList.active = false;
            this.overallList.setFocus(-1);
            return;
         }

         this.overallList.update();
      } else if (this.friendList != null && this.friendList.active) {
         if (GameCanvas.changedAction == Canvas.UP && this.friendList.focus == 0) {
            if (this.friendList.getFocused() instanceof TextAreaListItem) {
               TextAreaListItem focusedItem;
               (focusedItem = (TextAreaListItem)this.friendList.getFocused()).textArea.focused = false;
               focusedItem.textArea.setFocus(-1);
            }

            this.tabBar.active = true;
            this.friendList.active = false;
            this.friendList.setFocus(-1);
            return;
         }

         this.friendList.update();
      }

   }

   public final void onPointerPressed() {
      super.onPointerPressed();
   }

   public final void onPointerReleased() {
      super.onPointerReleased();
   }

   /**
    * Only the target screen id depends on GameMain.isOnline; cached records and page counters are
    * left as they are.
    */
   public final void onBack() {
      if (GameMain.isOnline) {
         GameMain.gameState.screenId = 1;
      } else {
         GameMain.gameState.screenId = 0;
      }

   }

   /**
    * Static helper taking the screen, called by FriendRankTask. It does the same page bookkeeping
    * as loadOverallData, but into this instance's fields.
    */
   static void loadFriendData(RankScreen screen) {
      screen.friendRecords = GameMain.fetchFriendRankList(screen.friendPage, screen.friendPageSize);
      screen.friendPageCount = GameMain.pageCount;
      screen.friendCurrentPage = GameMain.currentPage;
      screen.friendPage = screen.friendCurrentPage;
   }
}
