/*
 * Worker that swaps the displayed panel in the shared data. It prepares the data, drops the old
 * and next panels from the widget list, clears state, then makes the next panel current and
 * focused.
 */
package unnamed;

// 在独立线程中把 nextPanel 切换为当前项
final class CleanupThread extends Thread {
   private SharedData data;

   CleanupThread(SharedData data) {
      this.data = data;
   }

   public final void run() {
      SharedData.prepare(this.data);
      // 从列表中移除当前项和下一项
      this.data.widgets.removeElement(this.data.currentPanel);
      if (this.data.nextPanel != null) {
         this.data.widgets.removeElement(this.data.nextPanel);
      }
      this.data.clearState();
      this.data.setCurrent(this.data.nextPanel);
      // 焦点从旧项移到新项
      this.data.nextPanel.active = true;
      if (this.data.currentPanel != null) {
         this.data.currentPanel.active = false;
      }
      this.data.nextPanel.selectFirstRow();
      // Runs last, so the waiting indicator stays up until the switch is done.
      GameMain.hideWaiting();
   }
}
