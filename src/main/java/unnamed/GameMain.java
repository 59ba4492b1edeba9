package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Hub of the social SDK: the page and popup slots, navigation by screen id, the wait overlay,
// the text input and the way back to the game
public final class GameMain extends Screen {
   // [0] = the page, [1] = a popup over it (null = none)
   public static Widget[] screens = new Widget[2];
   // writing screenId opens that ScreenLoader page on the next frame
   public static GameState gameState = new GameState();
   public static Image menuIcon;
   public static String testNumber;
   // the SDK canvas, the MIDlet, and whether Display may be switched
   public static GameCanvas canvas;
   public static MIDlet midletInstance;
   public static boolean displayReady;
   // what was current before the SDK was entered
   public static Displayable gameView;
   private static boolean waiting;
   private static GameMain instance;
   private InputScreen input;

   public static GameMain getInstance() {
      if (instance == null) {
         instance = new GameMain();
      }
      return instance;
   }

   public final void update() {
      int id = gameState.screenId;
      if (id >= 0) {
         gameState.screenId = -1;
         screens[1] = null;
         new ScreenLoader(this, (byte) id);
      }
      Widget w = screens[1] != null ? screens[1] : screens[0];
      if (waiting || w == null) {
         return;
      }
      if (GameCanvas.pointerDown) {
         w.moveFocusPrev();
      }
      if (GameCanvas.pointerUp) {
         w.moveFocusNext();
      }
      w.onKeyAction();
   }

   public final void render(Graphics g) {
      for (int i = 0; i < 2; i++) {
         Widget w = screens[i];
         if (w != null) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setFont(UiHelper.font);
            w.paint(g);
            w.paintBase(g);
         }
      }
      if (waiting) {
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         g.setFont(UiHelper.font);
         int w = UiHelper.font.stringWidth("请稍候...") + 20;
         int h = UiHelper.font.getHeight() + 16;
         int x = GameCanvas.screenWidth - w >> 1;
         int y = GameCanvas.screenHeight - h >> 1;
         g.setColor(0x3296D4);
         g.fillRect(x, y, w, h);
         g.setColor(0xFFFFFF);
         g.drawString("请稍候...", x + 10, y + 8, Graphics.LEFT | Graphics.TOP);
      }
   }

   // makes s the page
   public static void showScreen(MenuScreen s) {
      if (menuIcon == null) {
         menuIcon = createMenuIcon();
      }
      s.updateFocus();
      screens[0] = s;
   }

   // three white bars on a clear ground
   private static Image createMenuIcon() {
      int[] argb = new int[15 * 13];
      for (int y = 1; y < 13; y += 5) {
         for (int x = 1; x < 14; x++) {
            argb[y * 15 + x] = 0xFFFFFFFF;
            argb[(y + 1) * 15 + x] = 0xFFFFFFFF;
         }
      }
      return Image.createRGBImage(argb, 15, 13, true);
   }

   public static void showWaiting() {
      waiting = true;
   }

   public static void hideWaiting() {
      waiting = false;
   }

   // a popup with the message; any key or tap closes it
   public static void showMessage(String message) {
      HeaderPanel panel = new HeaderPanel();
      TextItem text = new TextItem(0, message, UiHelper.font);
      text.left = panel.innerLeft;
      text.top = panel.innerTop;
      text.width = panel.innerWidth;
      text.height = panel.innerHeight;
      panel.addWidget(text);
      screens[1] = panel;
   }

   // opens the text input in that InputScreen state; the page gets the text if it is an InputListener
   public final void changeState(byte state) {
      if (input == null) {
         input = new InputScreen();
      }
      input.listener = screens[0] instanceof InputListener ? (InputListener) screens[0] : null;
      input.setState(state);
   }

   public static void returnToMain() {
      gameState.screenId = 0;
   }

   public static void returnToGame() {
      screens[1] = null;
      if (displayReady && gameView != null) {
         Display.getDisplay(midletInstance).setCurrent(gameView);
      }
   }

   // issue 10: login state and the network requests; these declarations only let the screens compile
   public static Object session;
   public static FriendInfo selfInfo;
   public static boolean isOnline;
   // paging result of the last list request: total pages, current page
   public static int resultX;
   public static int resultY;

   public static Vector fetchRankList(int page, int size) {
      return new Vector(); // issue 10
   }

   public static Vector fetchFriendRankList(int page, int size) {
      return new Vector(); // issue 10
   }

   public static Vector searchFriends(String nickname, String tel, int page, int size) {
      return new Vector(); // issue 10
   }

   public static Vector loadRecords(int page, int size, String key) {
      return new Vector(); // issue 10
   }

   public static void addFriend(String friendId) {
      // issue 10
   }
}
