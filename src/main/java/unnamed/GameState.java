package unnamed;

// Navigation request: a ScreenLoader id, -1 when none is pending
public final class GameState {
   public int screenId = -1;
}
