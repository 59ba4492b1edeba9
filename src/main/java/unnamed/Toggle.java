package unnamed;

// A focusable widget placed directly on a screen
public class Toggle extends FocusItem {
   public boolean focused;
}
