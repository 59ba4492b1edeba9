package unnamed;

final class SwitchToThirdTab extends Thread {
   private TabScreen panel;

   SwitchToThirdTab(TabScreen panel) {
      this.panel = panel;
   }

   public final void run() {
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

      TabScreen.prepareThirdTab(this.panel);
      this.panel.addWidget(this.panel.thirdPanel);
      this.panel.thirdPanel.active = true;
      this.panel.thirdPanel.show();
      TabScreen.refreshTab();
      GameMain.hideWaiting();
   }
}
