/*
 * Blue rounded button with a white label, 20 px wider and 8 px taller than its text; darker when
 * its active form focuses it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Button extends TextItem {
   public Button(String label, Font f) {
      super(0xFFFFFF, label, f);
      width += 20;
      height += 8;
   }

   public final void paintItem(Graphics g) {
      g.setColor(isSelected() ? 0x3296D4 : 0x59A9DE);
      g.fillRoundRect(left, top, width, height, 6, 6);
      g.setFont(font);
      g.setColor(color);
      g.drawString(text, left + width / 2, top + 4, Graphics.HCENTER | Graphics.TOP);
   }
}
