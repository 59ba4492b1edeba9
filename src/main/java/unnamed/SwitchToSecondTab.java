/*
 * Runs on its own thread to show TabScreen's second panel: it resets the tabs, removes and
 * deactivates whichever of the three panels exist, prepares the second panel, adds it active on
 * its first row, refreshes the tab and hides the waiting indicator.
 */
package unnamed;

final class SwitchToSecondTab extends Thread {
   private TabScreen screen;

   SwitchToSecondTab(TabScreen screen) {
      this.screen = screen;
   }

   public final void run() {
      TabScreen.resetTabs(this.screen);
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

      // secondPanel is read after prepareSecondTab, so the add uses whatever panel that call
      // leaves in the field.
      TabScreen.prepareSecondTab(this.screen);
      this.screen.addWidget(this.screen.secondPanel);
      this.screen.secondPanel.active = true;
      this.screen.secondPanel.selectFirstRow();
      TabScreen.refreshTab();
      GameMain.hideWaiting();
   }
}
