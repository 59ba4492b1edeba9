package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A vertical list of rows with one selected row; the selected row's MenuPanel takes LEFT/RIGHT
public class Form2 extends FocusItem {
   public Vector items = new Vector();
   // selected row, -1 = none
   public int focus = -1;
   // receives the keys and draws the selection
   public boolean active;
   // clip to the bounds and scroll to the selected row
   public boolean bounded;
   public boolean bordered = true;
   // 0 = list, 1 = option row (LEFT/RIGHT handled by onSelectKey)
   public int kind;
   // offset of the first row
   public int firstRowOffset;
   // gap between rows
   public int spacing;
   public Font titleFont;
   public Widget preHandler;
   public boolean usePress;
   int contentHeight;
   int scrollY;

   public void setBounds(int x, int y, int w, int h) {
      left = x;
      top = y;
      width = w;
      height = h;
   }

   public void setWidth(int w) {
      width = w;
   }

   public void addItem(TextItem item) {
      item.parent = this;
      item.left = left;
      // Placed below the rows so far, shifted by the current scroll; with offset 4, spacing 2 and
      // 20-high rows, rows start at top+4 and top+26.
      item.top = top + firstRowOffset + contentHeight - scrollY;
      contentHeight += item.height + spacing;
      items.addElement(item);
   }

   // the second item of the last row, to its right
   public void addItemRight(TextItem item) {
      // Needs at least one row. It does not grow contentHeight, but it is its own entry in items,
      // so it has its own focus index.
      TextItem prev = (TextItem) items.lastElement();
      item.parent = this;
      item.top = prev.top;
      item.left = prev.left + prev.width;
      items.addElement(item);
   }

   public void setCommandItem(Button button) {
      button.left = left + (width - button.width) / 2;
   }

   public TextItem getFocused() {
      return focus >= 0 && focus < items.size() ? (TextItem) items.elementAt(focus) : null;
   }

   // select that row (-1 = none); only its panel is focused; a bounded form scrolls it into view
   public void setFocus(int row) {
      // Every panel is unfocused first so at most one is focused.
      for (int k = 0; k < items.size(); k++) {
         MenuPanel p = panelOf((TextItem) items.elementAt(k));
         if (p != null) {
            p.focused = false;
         }
      }
      focus = row;
      TextItem t = getFocused();
      if (t == null) {
         return;
      }
      MenuPanel p = panelOf(t);
      if (p != null) {
         p.focused = true;
      }
      if (bounded) {
         // With top=100, height=80, a row at 170 of height 20 ends at 190 > 180, so everything
         // scrolls by -10.
         if (t.top < top) {
            scrollBy(top - t.top);
         } else if (t.top + t.height > top + height) {
            scrollBy(top + height - t.top - t.height);
         }
      }
   }

   // select the first row
   public void selectFirstRow() {
      setFocus(items.size() > 0 ? 0 : -1);
   }

   // wrap focus into 0..n-1
   public void wrapFocus() {
      int n = items.size();
      if (n == 0) {
         return;
      }
      if (focus < 0) {
         focus = n - 1;
      } else if (focus >= n) {
         focus = 0;
      }
   }

   // one frame of keys: UP/DOWN move the row (no wrap), LEFT/RIGHT the link in its panel, FIRE reports it
   public void update() {
      if (kind == 0) {
         int action = GameCanvas.changedAction;
         if (action == Canvas.UP) {
            if (focus > 0) {
               setFocus(focus - 1);
            }
         } else if (action == Canvas.DOWN) {
            if (focus < items.size() - 1) {
               setFocus(focus + 1);
            }
         } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            MenuPanel p = panelOf(getFocused());
            if (p != null && p.links.size() > 0) {
               // The link index is clamped at both ends, with no wrap.
               int f = p.focus + (action == Canvas.RIGHT ? 1 : -1);
               p.setFocus(f < 0 ? 0 : f >= p.links.size() ? p.links.size() - 1 : f);
            }
         } else if (action == Canvas.FIRE && getFocused() != null && owner != null) {
            owner.onItemEvent(this, focus);
         }
      }
      // Runs every frame whatever the kind; kind 1 forms take their keys here.
      onSelectKey();
   }

   protected void onSelectKey() {
   }

   private int rowAt() {
      // A bounded form ignores pointers outside its rect, so rows scrolled out of view cannot be
      // hit.
      if (bounded && !isUnderPointer()) {
         return -1;
      }
      for (int i = 0; i < items.size(); i++) {
         if (((TextItem) items.elementAt(i)).isUnderPointer()) {
            return i;
         }
      }
      return -1;
   }

   protected void onPointerPressed() {
      int i = rowAt();
      if (i >= 0) {
         setFocus(i);
         ((TextItem) items.elementAt(i)).onPointerPressed();
      }
   }

   // a release on a row selects it and reports it
   protected void onPointerReleased() {
      int i = rowAt();
      if (i >= 0) {
         // A release reports the row even when it was already selected.
         if (i != focus) {
            setFocus(i);
         }
         ((TextItem) items.elementAt(i)).onPointerReleased();
         if (owner != null) {
            owner.onItemEvent(this, focus);
         }
      }
   }

   public void paint(Graphics g) {
      if (bounded) {
         // The clip is left set; GameMain.render resets it before each slot.
         g.setClip(left, top, width, height);
      }
      paintRows(g);
      if (bordered) {
         g.setColor(0xC1D5E0);
         g.drawRect(left, top, width - 1, height - 1);
      }
   }

   // the rows
   public void paintRows(Graphics g) {
      if (titleFont != null) {
         g.setFont(titleFont);
      }
      for (int i = 0; i < items.size(); i++) {
         TextItem t = (TextItem) items.elementAt(i);
         // A bounded form paints only rows overlapping its rect.
         if (!bounded || t.top + t.height > top && t.top < top + height) {
            t.paint(g);
         }
      }
   }

   private void scrollBy(int dy) {
      // scrollY moves opposite to the rows; every row top shifts by dy.
      scrollY -= dy;
      for (int i = 0; i < items.size(); i++) {
         ((TextItem) items.elementAt(i)).top += dy;
      }
   }

   /**
    * Only TextAreaListItem and IconItem rows have a panel.
    */
   static MenuPanel panelOf(TextItem t) {
      if (t instanceof TextAreaListItem) {
         return ((TextAreaListItem) t).textArea;
      }
      return t instanceof IconItem ? ((IconItem) t).subItem : null;
   }
}
