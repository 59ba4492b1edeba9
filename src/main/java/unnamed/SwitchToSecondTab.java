package unnamed;

final class SwitchToSecondTab extends Thread {
   private TabScreen panel;

   SwitchToSecondTab(TabScreen panel) {
      this.panel = panel;
   }

   public final void run() {
      TabScreen.resetTabs(this.panel);
      if (this.panel.secondPanel != null) {
         this.panel.widgets.removeElement(this.panel.secondPanel);
         this.panel.secondPanel.active = false;
      }

      if (this.panel.firstPanel != null) {
         this.panel.widgets.removeElement(this.panel.firstPanel);
         this.panel.firstPanel.active = false;
      }

      if (this.panel.thirdPanel != null) {
         this.panel.widgets.removeElement(this.panel.thirdPanel);
         this.panel.thirdPanel.active = false;
      }

      TabScreen.prepareSecondTab(this.panel);
      this.panel.addWidget(this.panel.secondPanel);
      this.panel.secondPanel.active = true;
      this.panel.secondPanel.show();
      TabScreen.refreshTab();
      GameMain.hideWaiting();
   }
}
