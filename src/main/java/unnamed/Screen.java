package unnamed;

import javax.microedition.lcdui.Graphics;

// What GameCanvas runs: one update and one render per frame
public abstract class Screen {
   public abstract void update();

   public abstract void render(Graphics g);
}
