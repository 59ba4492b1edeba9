/*
 * A two-row popup ("首页", "返回游戏") sized from the font and placed 25 px above the bottom of the
 * screen; paint draws its white box and blue border, and the child Form2 handles the row
 * highlight. The popup closes by clearing GameMain.screens[1]. That happens on changed action 99
 * or 98, on a pointer release outside the list, or when a row is chosen. Row 0 returns to the main
 * page and any other row returns to the game.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Popup of the left soft key "菜单": home or back to the game; the soft keys or a tap outside close it
final class GameMenuScreen extends Widget implements ItemListener {
   private Form2 list = new Form2();

   GameMenuScreen() {
      String[] labels = new String[]{"首页", "返回游戏"};
      // Each row is the font height plus 8 px, and the box adds 4 px for the 2 px inset on each
      // side used below; with a 16 px font the rows are 24 px and the box is 52 px tall.
      int rowHeight = font.getHeight() + 8;
      width = font.stringWidth("返回游戏") + 40;
      height = rowHeight * labels.length + 4;
      top = GameCanvas.screenHeight - 25 - height;
      list.setBounds(left + 2, top + 2, width - 4, height - 4);
      list.bordered = false;
      for (int i = 0; i < labels.length; i++) {
         TextItem item = new TextItem(0, labels[i], font);
         item.width = list.width;
         item.height = rowHeight;
         list.addItem(item);
      }
      // The list reports a chosen row to this popup's onItemEvent; making it active and selecting
      // its first row lets keys move the highlight at once.
      list.owner = this;
      list.active = true;
      list.selectFirstRow();
      widgets.addElement(list);
   }

   public void paint(Graphics g) {
      g.setColor(0xFFFFFF);
      g.fillRect(left, top, width, height);
      g.setColor(0x3296D4);
      g.drawRect(left, top, width - 1, height - 1);
   }

   public void onKeyAction() {
      // Dropping the popup from slot 1 closes it; any other action is passed on to the list.
      if (GameCanvas.changedAction == 99 || GameCanvas.changedAction == 98) {
         GameMain.screens[1] = null;
      } else {
         list.update();
      }
   }

   protected void onPointerPressed() {
      if (list.isUnderPointer()) {
         list.onPointerPressed();
      }
   }

   protected void onPointerReleased() {
      if (list.isUnderPointer()) {
         list.onPointerReleased();
      } else {
         // Only a release outside the list closes the popup, since a press outside does nothing.
         GameMain.screens[1] = null;
      }
   }

   public void onItemEvent(Object source, int index) {
      // The popup is cleared before navigating, whichever row was chosen.
      GameMain.screens[1] = null;
      if (index == 0) {
         GameMain.returnToMain();
      } else {
         GameMain.returnToGame();
      }
   }
}
