package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Base of the SDK screens and popups: the whole screen, its content area and its children
public class Widget extends FocusItem {
   public int innerLeft;
   public int innerTop;
   public int innerWidth;
   public int innerHeight;
   // indices into MenuScreen.softKeyLabels of the left and right soft key
   public int leftIndex;
   public int rightIndex;
   public Vector widgets = new Vector();

   /**
    * Full screen by default. A popup such as GameMenuScreen shrinks it.
    */
   public Widget() {
      width = GameCanvas.screenWidth;
      height = GameCanvas.screenHeight;
      font = UiHelper.font;
   }

   public void onKeyAction() {
   }

   // paints the children over what paint() drew
   public void paintWidgets(Graphics g) {
      for (int i = 0; i < widgets.size(); i++) {
         ((FocusItem) widgets.elementAt(i)).paint(g);
         // The clip is reset after each child, so one child's clip never cuts the next.
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }
   }
}
