package unnamed;

// 在独立线程中把 nextTask 切换为当前项
final class CleanupThread extends Thread {
   private SharedData data;

   CleanupThread(SharedData data) {
      this.data = data;
   }

   public final void run() {
      SharedData.prepare(this.data);
      // 从列表中移除当前项和下一项
      this.data.widgets.removeElement(this.data.currentTask);
      if (this.data.nextTask != null) {
         this.data.widgets.removeElement(this.data.nextTask);
      }
      this.data.clearState();
      this.data.setCurrent(this.data.nextTask);
      // 焦点从旧项移到新项
      this.data.nextTask.active = true;
      if (this.data.currentTask != null) {
         this.data.currentTask.active = false;
      }
      this.data.nextTask.show();
      GameMain.hideWaiting();
   }
}
