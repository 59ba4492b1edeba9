/*
 * Paints an option label centred in its box; when its form focuses it, the box is filled blue in
 * an active form or white otherwise, and the text turns white only when focused and active.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The left option of an option row (MenuItem is the right one)
final class OptionItem extends TextItem {
   OptionItem(MenuScreen s, String text, Font f) {
      super(0, text, f);
   }

   public final void paintItem(Graphics g) {
      if (parent.getFocused() == this) {
         g.setColor(parent.active ? 0x3296D4 : 0xFFFFFF);
         g.fillRect(left, top + 1, width, height - 1);
      }
      g.setColor(parent.getFocused() == this && parent.active ? 0xFFFFFF : 0);
      g.drawString(text, left + width / 2, top + (height - g.getFont().getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
   }
}
