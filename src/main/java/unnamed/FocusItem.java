package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Base of everything placed on an SDK screen: its rectangle, owner and pointer hooks
public abstract class FocusItem {
   public ItemListener owner;
   public int left;
   public int top;
   public int width;
   public int height;
   public Font font;

   // hit test: is the last pointer position inside this item
   public boolean isUnderPointer() {
      // Uses the press position also on release, in screen coordinates.
      return UiHelper.isInside(GameCanvas.pressX, GameCanvas.pressY, left, top, width, height);
   }

   // pointer pressed
   protected void onPointerPressed() {
   }

   // pointer released
   protected void onPointerReleased() {
   }

   public void paint(Graphics g) {
   }
}
