package unnamed;

import javax.microedition.lcdui.Graphics;

// A Form2 that shows a scroll bar when its rows are taller than it
public class ScrollableList extends Form2 {
   public void paint(Graphics g) {
      super.paint(g);
      if (contentHeight > height) {
         int bar = height * height / contentHeight;
         int y = Math.min(scrollY, contentHeight - height) * (height - bar) / (contentHeight - height);
         g.setColor(0x3296D4);
         g.fillRect(left + width - 3, top + y, 2, bar);
      }
   }
}
