/*
 * List item that places an icon on the left and a MenuPanel on the right, each centred vertically
 * in a row. The row's height is the taller of the two plus padding. The icon must be set before
 * the panel, because placing the panel reads the icon width. Pointer events are passed on to the
 * panel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 图标列表项组件 - 左侧图标加右侧嵌入的 MenuPanel
public final class IconItem extends TextItem {
   // 左侧图标
   public Image icon;

   // 图标右侧的内容面板
   public MenuPanel subItem;

   // 图标距项左边缘的间距
   public int iconGap = 9;

   // 图标与内容面板之间的间距
   public int textGap = 9;

   // 内容面板右侧边距
   public int rightMargin = 4;

   // 行高的上下填充量
   public int padding = 3;

   // 为 true 时在图标周围绘制边框
   public boolean highlighted;

   public IconItem() {
   }

   public IconItem(int itemTop, int itemWidth) {
      top = itemTop;
      width = itemWidth;
   }

   // 设置图标并更新高度
   public final void setIcon(Image image) {
      icon = image;
      updateHeight();
   }

   // 设置内容面板，更新高度并把面板放到图标右侧、垂直居中
   public final void setSubItem(MenuPanel menuPanel) {
      subItem = menuPanel;
      updateHeight();
      // Example: with both gaps at 9 and a 16-pixel icon, the panel starts at x = 34 and gets
      // width - 38 once the right margin is removed.
      int x = iconGap + icon.getWidth() + textGap;
      subItem.setHeight(height);
      subItem.setBounds(x, top + (height - subItem.contentHeight >> 1), width - x - rightMargin, height);
   }

   // 高度取面板文本高度与图标高度中较大者，再加上下填充
   private void updateHeight() {
      int textHeight = 0;
      int iconHeight = 0;
      if (subItem != null) {
         textHeight = subItem.textHeight;
      }
      if (icon != null) {
         iconHeight = icon.getHeight();
      }
      // Example: a text height of 20, an icon height of 16 and padding of 3 give a row height of
      // 26.
      if (textHeight > iconHeight) {
         height = textHeight + padding + padding;
      } else {
         height = iconHeight + padding + padding;
      }
   }

   public final void paint(Graphics g) {
      if (highlighted) {
         // The gray border sits 2 pixels outside the icon on every side.
         UiHelper.drawBorder(g, 0x989898, iconGap - 2, top + (height - icon.getHeight() >> 1) - 2, icon.getWidth() + 4, icon.getHeight() + 4);
      }

      super.paint(g);
      // 图标垂直居中
      g.drawImage(icon, iconGap, top + (height - icon.getHeight() >> 1), 0);
      // 面板垂直居中后绘制
      subItem.top = top + (height - subItem.contentHeight >> 1);
      subItem.paint(g);
   }

   public final void onPointerPressed() {
      subItem.onPointerPressed();
   }

   public final void onPointerReleased() {
      if (subItem != null) {
         subItem.onPointerReleased();
      }
   }
}
