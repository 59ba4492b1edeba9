/*
 * Draws a labelled input field: black label at the left, then a white box bordered blue when
 * selected and grey otherwise, showing the entered text in black when present.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A labelled input box; text is what the user entered (null until then)
public final class TextField2 extends TextItem {
   public String label;
   public int labelWidth;
   private int inputWidth;

   public TextField2(String label, Font f, int width) {
      this.label = label;
      font = f;
      this.width = width;
      // Leaves 4 px above and below the font, since the text is vertically centred.
      height = f.getHeight() + 8;
      labelWidth = f.stringWidth(label);
      // Space left for text after the label and 8 px of box padding: width 120 and label 40 give
      // 72.
      inputWidth = width - labelWidth - 8;
   }

   public final void setInputWidth(int w) {
      inputWidth = w;
   }

   public final void setLabelWidth(int w) {
      labelWidth = w;
   }

   public final void paintItem(Graphics g) {
      int y = top + (height - font.getHeight() >> 1);
      int x = left + labelWidth + 4;
      g.setFont(font);
      g.setColor(0);
      g.drawString(label, left, y, Graphics.LEFT | Graphics.TOP);
      g.setColor(0xFFFFFF);
      g.fillRect(x, top, inputWidth + 8, height - 1);
      g.setColor(isSelected() ? 0x3296D4 : 0x989898);
      g.drawRect(x, top, inputWidth + 8, height - 1);
      if (text != null) {
         g.setColor(0);
         g.drawString(text, x + 4, y, Graphics.LEFT | Graphics.TOP);
      }
   }
}
