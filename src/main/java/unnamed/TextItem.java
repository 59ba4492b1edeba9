package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A row of a Form2, or a run of text in a MenuPanel
public class TextItem extends FocusItem {
   public String text;
   public int color;
   // 0 = data row, 1 = paging row
   public int type;
   public Form2 parent;

   public TextItem() {
   }

   public TextItem(int color, String text, Font f) {
      this.color = color;
      this.text = text;
      font = f;
      width = f.stringWidth(text);
      height = f.getHeight();
   }

   public void paint(Graphics g) {
      paintItem(g);
   }

   // highlight when selected in an active form, then the text centred in the item
   public void paintItem(Graphics g) {
      if (isSelected()) {
         g.setColor(0xC1D5E0);
         g.fillRect(left, top, width, height);
      }
      if (text != null) {
         g.setFont(font);
         g.setColor(color);
         g.drawString(text, left + width / 2, top + (height - font.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
      }
   }

   final boolean isSelected() {
      return parent != null && parent.active && parent.getFocused() == this;
   }
}
