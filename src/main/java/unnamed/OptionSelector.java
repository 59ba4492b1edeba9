package unnamed;

import javax.microedition.lcdui.Graphics;

// 选项选择器组件 - 用动作 2 / 5 减少或增加当前值
final class OptionSelector extends Form2 {
   protected final void moveFocusPrev() {
   }

   // 动作 2 使值减一，动作 5 使值加一，并通知所有者
   protected final void onSelectKey() {
      if (preHandler != null) {
         preHandler.onKeyAction();
      }
      // usePress 为 true 时使用 pressAction
      int action = GameCanvas.changedAction;
      if (usePress) {
         action = GameCanvas.pressAction;
      }
      if (action == 2 || action == 5) {
         if (action == 2) {
            --focus;
         } else {
            ++focus;
         }
         refresh();
         owner.onItemEvent(this, focus);
      }
   }

   public final void paintSelected(Graphics g) {
      // 背景色 (0x59A9DE)
      g.setColor(5876190);
      g.fillRect(left, top, width, height);
      super.paintSelected(g);
   }
}
