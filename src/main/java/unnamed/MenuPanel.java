package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The text inside a list row: lines of coloured runs, some of them links chosen with LEFT/RIGHT or a tap
public class MenuPanel extends FocusItem {
   public int margin;
   public int lineGap;
   public int itemGap;
   // set false by every caller; what true did is not known
   public boolean wrap;
   // draws the focused link highlighted
   public boolean focused;
   // all runs
   public Vector runs = new Vector();
   // the links, in the order LEFT/RIGHT walk them
   public Vector links = new Vector();
   // focused link, -1 = none
   public int focus = -1;
   // height the row makes room for
   public int textHeight;
   // height of the lines, used to centre them in the row
   public int contentHeight;
   private int lines;
   private int align;

   // a run on a new line
   public TextItem addText(String s, int color) {
      TextItem t = new TextItem(color, s, font);
      t.left = margin;
      // The line count goes up before append, so append places this run on the new line.
      lines++;
      append(t);
      return t;
   }

   // a run on the last line, right-aligned
   public void addRight(String s, int color) {
      TextItem t = new TextItem(color, s, font);
      append(t);
      // left is set after append because the right edge needs t.width. E.g. width 200, margin 5
      // and a 40 px run give left 155.
      t.left = width - margin - t.width;
   }

   // a run on the last line at its own left
   public void append(TextItem t) {
      if (lines == 0) {
         lines = 1;
      }
      // Each line takes font height + lineGap. E.g. font 12 and gap 2 give tops 0, 14, 28 for
      // three lines, and contentHeight 42.
      int lineHeight = font.getHeight() + lineGap;
      t.top = (lines - 1) * lineHeight;
      runs.addElement(t);
      contentHeight = lines * lineHeight;
      textHeight = contentHeight + itemGap;
   }

   public void setFocus(int index) {
      focus = index;
   }

   // 0 = runs at their left; otherwise each run is centred
   public void setAlignment(int alignment) {
      align = alignment;
   }

   public void setHeight(int h) {
      height = h;
   }

   public void setBounds(int x, int y, int w, int h) {
      left = x;
      top = y;
      width = w;
      height = h;
   }

   // a tap focuses the link under it, or none
   private void touch() {
      // Reset first, so a tap that misses every link leaves none focused. Where links overlap, the
      // last match wins.
      focus = -1;
      for (int i = 0; i < links.size(); i++) {
         TextItem t = (TextItem) links.elementAt(i);
         if (UiHelper.isInside(GameCanvas.pressX, GameCanvas.pressY, left + t.left, top + t.top, t.width, t.height)) {
            focus = i;
         }
      }
      // Set even when no link was hit, so any tap turns highlighting on.
      focused = true;
   }

   protected void onPointerPressed() {
      touch();
   }

   protected void onPointerReleased() {
      touch();
   }

   public void paint(Graphics g) {
      g.setFont(font);
      // setFocus stores any index. One out of range just draws no highlight.
      TextItem link = focused && focus >= 0 && focus < links.size() ? (TextItem) links.elementAt(focus) : null;
      for (int i = 0; i < runs.size(); i++) {
         TextItem t = (TextItem) runs.elementAt(i);
         // Centred runs ignore t.left, so addRight's placement only counts with alignment 0.
         int x = align == 0 ? left + t.left : left + (width - t.width) / 2;
         int y = top + t.top;
         if (t == link) {
            g.setColor(0x3296D4);
            g.fillRect(x - 1, y, t.width + 2, t.height);
            g.setColor(0xFFFFFF);
         } else {
            g.setColor(t.color);
         }
         g.drawString(t.text, x, y, Graphics.LEFT | Graphics.TOP);
      }
   }
}
