/*
 * Runs on its own thread to swap TabScreen to its third panel: it removes and deactivates any
 * existing panels, prepares the third panel, adds it active on its first row, refreshes the tab
 * and hides the waiting indicator. Unlike SwitchToSecondTab, it does not call resetTabs first.
 */
package unnamed;

final class SwitchToThirdTab extends Thread {
   private TabScreen screen;

   SwitchToThirdTab(TabScreen screen) {
      this.screen = screen;
   }

   public final void run() {
      if (this.screen.secondPanel != null) {
         this.screen.widgets.removeElement(this.screen.secondPanel);
         this.screen.secondPanel.active = false;
      }

      if (this.screen.firstPanel != null) {
         this.screen.widgets.removeElement(this.screen.firstPanel);
         this.screen.firstPanel.active = false;
      }

      if (this.screen.thirdPanel != null) {
         this.screen.widgets.removeElement(this.screen.thirdPanel);
         this.screen.thirdPanel.active = false;
      }

      TabScreen.prepareThirdTab(this.screen);
      this.screen.addWidget(this.screen.thirdPanel);
      this.screen.thirdPanel.active = true;
      this.screen.thirdPanel.selectFirstRow();
      TabScreen.refreshTab();
      GameMain.hideWaiting();
   }
}
