/*
 * Runs on its own thread to reload the friend ranking page: it clears and refetches the screen's
 * friend records, swaps the old lists for a rebuilt friend list, leaves both lists inactive and
 * hides the waiting indicator.
 */
package unnamed;

final class FriendRankTask extends Thread {
   private RankScreen screen;

   FriendRankTask(RankScreen screen) {
      this.screen = screen;
   }

   public final void run() {
      this.screen.friendRecords = null;
      RankScreen.loadFriendData(this.screen);
      this.screen.widgets.removeElement(this.screen.overallList);
      this.screen.widgets.removeElement(this.screen.friendList);
      this.screen.buildFriendList();
      this.screen.addWidget(this.screen.friendList);
      if (this.screen.overallList != null) {
         this.screen.overallList.active = false;
      }

      this.screen.friendList.active = false;
      GameMain.hideWaiting();
   }
}
