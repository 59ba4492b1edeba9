package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UiHelper {
   // titles, soft keys, popups
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   // list rows and form fields
   public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   // option rows (tabs)
   public static Font altFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

   public static void log(String s) {
      System.out.println(s);
   }

   public static void pause(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }

   // true while the pointer has moved less than 5 pixels from where it was pressed
   public static boolean isSmallDrag(int x, int y, int px, int py) {
      // Both axes must move under 5 px: a move of (4, 4) is still a tap, (5, 0) is not.
      return Math.abs(x - px) < 5 && Math.abs(y - py) < 5;
   }

   public static boolean isInside(int px, int py, int x, int y, int w, int h) {
      // The right and bottom edges are exclusive: a box 10 wide at x 0 holds x 0..9.
      return px >= x && px < x + w && py >= y && py < y + h;
   }

   public static void drawBorder(Graphics g, int color, int x, int y, int w, int h) {
      g.setColor(color);
      // w - 1 and h - 1 because drawRect covers width + 1 pixels.
      g.drawRect(x, y, w - 1, h - 1);
   }

   public static String formatNumber(int n) {
      return String.valueOf(n);
   }

   // the row shown in place of an empty list
   public static TextItem buildEmptyHint(int width, byte pad) {
      TextItem t = new TextItem(0, "暂无数据", defaultFont);
      t.width = width;
      // The padding is added both above and below.
      t.height += pad + pad;
      return t;
   }

   // paging row (type 1): links "上一页" unless on the first page, "下一页" unless on the last
   public static void addPagingRow(Form2 form, int width, int total, int current) {
      // A single page (current 1 of total 1 or less) gets no paging row.
      if (current <= 1 && current >= total) {
         return;
      }
      TextAreaListItem row = new TextAreaListItem();
      row.type = 1;
      row.width = form.width;
      MenuPanel panel = new MenuPanel();
      panel.margin = 5;
      panel.lineGap = 2;
      panel.itemGap = 2;
      panel.font = defaultFont;
      row.layout(panel);
      if (current > 1) {
         panel.links.addElement(panel.addText("上一页", 0x59A9DE));
      }
      if (current < total) {
         // Appended to the line of 上一页 rather than a new one, so both links share a line.
         TextItem next = new TextItem(0x59A9DE, "下一页", defaultFont);
         panel.append(next);
         // Set after append, which sets only top. The link starts at half the row width.
         next.left = width / 2;
         panel.links.addElement(next);
      }
      row.layout(panel);
      form.addItem(row);
      row.layout(panel);
   }
}
