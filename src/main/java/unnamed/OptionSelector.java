/*
 * Horizontal option row whose LEFT and RIGHT keys move the focused index and report it to the
 * owning screen. Pointer presses are ignored, and rows paint over a blue fill.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 选项选择器组件 - 用 LEFT / RIGHT 减少或增加当前值
final class OptionSelector extends Form2 {
   protected final void onPointerPressed() {
   }

   // LEFT 使值减一，RIGHT 使值加一，并通知所有者
   protected final void onSelectKey() {
      // The pre-handler sees the key before this row does.
      if (preHandler != null) {
         preHandler.onKeyAction();
      }
      // usePress 为 true 时使用 pressAction
      int action = GameCanvas.changedAction;
      if (usePress) {
         action = GameCanvas.pressAction;
      }
      if (action == Canvas.LEFT || action == Canvas.RIGHT) {
         if (action == Canvas.LEFT) {
            --focus;
         } else {
            ++focus;
         }
         // wrapFocus runs before the owner is told, so onItemEvent receives the adjusted index.
         wrapFocus();
         owner.onItemEvent(this, focus);
      }
   }

   public final void paintRows(Graphics g) {
      // 背景色 (0x59A9DE)
      g.setColor(5876190);
      g.fillRect(left, top, width, height);
      super.paintRows(g);
   }
}
