/*
 * Paints a text menu item as a bar that starts at the centre of its screen, with the text centred
 * in the bar and vertically centred in the item. The focused item gets a blue bar with white text
 * when the parent is active, or a white bar under black text when it is not; other items draw
 * black text only.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class MenuItem extends TextItem {
	MenuItem(MenuScreen s, String text, Font f) {
		super(0, text, f);
		screen = s;
	}

	public final void paintItem(Graphics g) {
		if (parent.getFocused() == this) {
			if (parent.active) {
				g.setColor(0x3296D4);
				g.fillRect(screen.width / 2, top + 1, width, height - 1);
				g.setColor(0xFFFFFF);
				g.drawString(text, screen.width / 2 + width / 2, top + ((height - g.getFont().getHeight()) >> 1),
								Graphics.HCENTER | Graphics.TOP);

				// Returning here skips the black text drawn below for the non-highlighted cases.
				return;
			} else {
				g.setColor(0xFFFFFF);
				g.fillRect(screen.width / 2, top + 1, width, height - 1);
			}
		}
		
		g.setColor(0);
		g.drawString(text, screen.width / 2 + width / 2, top + ((height - g.getFont().getHeight()) >> 1),
			Graphics.HCENTER | Graphics.TOP);
	}
	
	public final void paintOverlay(Graphics g, int scrollDir) {}
	
	private MenuScreen screen;
}
