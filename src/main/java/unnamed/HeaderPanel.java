/*
 * Style-1 screen that paints its own white panel with a 25-pixel, three-band header (12 + 11 + 2)
 * and no title or soft keys. It closes itself on confirm, on the 99/98 actions or on any pointer
 * release by clearing slot 1 of GameMain.screens, the slot MenuScreen fills with its menu overlay.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 标题面板组件 - 顶部带三层色条的白色面板
public final class HeaderPanel extends MenuScreen {
   // 使用样式 1，内部区域为面板去掉顶部 25 像素后的部分
   public HeaderPanel() {
      this.setStyle((byte) 1);
      this.innerLeft = this.left;
      // 25 equals the total height of the three header bands, so child widgets start just below
      // them.
      this.innerTop = this.top + 25;
      this.innerWidth = this.width;
      this.innerHeight = this.height - 25;
   }

   // 绘制白色背景、黑色边框和顶部色条
   public final void paint(Graphics g) {
      g.setFont(UiHelper.font);
      g.setClip(this.left, this.top, this.width, this.height);
      // 白色背景 (0xFFFFFF)
      g.setColor(16777215);
      g.fillRect(this.left, this.top, this.width, this.height);
      // 黑色边框 (0x000000)
      g.setColor(0);
      // drawRect covers width+1 by height+1 pixels, so one is subtracted from each to keep the
      // border inside the clip.
      g.drawRect(this.left, this.top, this.width - 1, this.height - 1);
      int y = this.top;
      // 第一层色条，高 12 像素 (0x59A9DE)
      g.setColor(5876190);
      g.fillRect(this.left, y, this.width, 12);
      y += 12;
      // 第二层色条，高 11 像素 (0x3296D4)
      g.setColor(3315412);
      g.fillRect(this.left, y, this.width, 11);
      y += 11;
      // 第三层色条，高 2 像素 (0x3F770A)
      g.setColor(4159242);
      g.fillRect(this.left, y, this.width, 2);
   }

   // 在 FIRE、动作 99 或 98 时关闭面板
   public final void onKeyAction() {
      // Reads pressAction, while MenuScreen reads changedAction. Because super.onKeyAction is not
      // called, MenuScreen's menu and back handling never runs here.
      if (GameCanvas.pressAction == Canvas.FIRE || GameCanvas.pressAction == 99 || GameCanvas.pressAction == 98) {
         GameMain.screens[1] = null;
      }
   }

   // 关闭面板
   public final void onPointerReleased() {
      GameMain.screens[1] = null;
   }

   public final void paintWidgets(Graphics g) {
      super.paintWidgets(g);
   }
}
