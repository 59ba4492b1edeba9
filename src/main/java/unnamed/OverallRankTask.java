/*
 * Runs on its own thread to reload the overall ranking page: it clears and refetches the static
 * records, swaps in a rebuilt overall list, makes it active on its first row and hides the waiting
 * indicator.
 */
package unnamed;

final class OverallRankTask extends Thread {
   private RankScreen screen;

   OverallRankTask(RankScreen screen) {
      this.screen = screen;
   }

   public final void run() {
      RankScreen.overallRecords = null;
      RankScreen.loadOverallData();
      this.screen.widgets.removeElement(this.screen.friendList);
      this.screen.widgets.removeElement(this.screen.overallList);
      this.screen.buildOverallList();
      this.screen.addWidget(this.screen.overallList);
      if (this.screen.friendList != null) {
         this.screen.friendList.active = false;
      }

      this.screen.overallList.active = true;
      this.screen.overallList.selectFirstRow();
      GameMain.hideWaiting();
   }
}
