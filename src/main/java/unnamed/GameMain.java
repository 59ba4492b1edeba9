package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Hub of the social SDK: the page and popup slots, navigation by screen id, the wait overlay,
// the text input, the way back to the game, the login and the requests (the wire format of stubs/SocialServer.java)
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

   /**
    * Built pages are shown first; then a pending screenId is cleared before its loader runs, so
    * each write opens one page, and any popup is dropped.
    */
   public final void update() {
      showBuilt();
      int id = gameState.screenId;
      if (id >= 0) {
         gameState.screenId = -1;
         screens[1] = null;
         new ScreenLoader(this, (byte) id);
      }
      // Input goes to the popup when there is one, else to the page; none while the wait overlay
      // is up.
      Widget w = screens[1] != null ? screens[1] : screens[0];
      if (waiting || w == null) {
         return;
      }
      if (GameCanvas.pointerDown) {
         w.onPointerPressed();
      }
      if (GameCanvas.pointerUp) {
         w.onPointerReleased();
      }
      w.onKeyAction();
   }

   public final void render(Graphics g) {
      // Page first, popup on top; clip and font are reset before each so one cannot leak into the
      // other.
      for (int i = 0; i < 2; i++) {
         Widget w = screens[i];
         if (w != null) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setFont(UiHelper.font);
            w.paint(g);
            w.paintWidgets(g);
         }
      }
      if (waiting) {
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         g.setFont(UiHelper.font);
         int w = UiHelper.font.stringWidth("请稍候...") + 20;
         int h = UiHelper.font.getHeight() + 16;
         // Shift binds looser than minus: (240 - 100) >> 1 = 70 centers a 100-wide box on a
         // 240-wide screen.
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
      // 15x13 ARGB; rows 1-2, 6-7 and 11-12 are white from x=1 to 13, the rest stays 0, which is
      // transparent.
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
   public final void openInput(byte state) {
      if (input == null) {
         input = new InputScreen();
      }
      // The listener is chosen again on every open, from the page current at that moment.
      input.listener = screens[0] instanceof InputListener ? (InputListener) screens[0] : null;
      input.setState(state);
   }

   public static void returnToMain() {
      gameState.screenId = 0;
   }

   public static void returnToGame() {
      screens[1] = null;
      // Display is switched only after enter has recorded the MIDlet.
      if (displayReady && gameView != null) {
         Display.getDisplay(midletInstance).setCurrent(gameView);
      }
   }

   // the server address from /net.dat (CardScreen reads it as config.url)
   public static String url;
   // after a good login: the session id, the player, and mainScreen (the navigation state, as the loaders test it)
   public static Object session;
   public static FriendInfo selfInfo;
   public static boolean isOnline;
   public static GameState mainScreen;
   // the pages the two ways in build
   public MainPage mainPage;
   public RankScreen rankPage;
   // paging result of the last list request: total pages, current page
   public static int pageCount;
   public static int currentPage;
   // the challenge sent last; while challengeId is set the next upload is its score
   public static String challengeId;
   public static String levelId;
   private static ServerResponse challenge;
   private static final String KEY = "cmsdk-standin";
   private static final String HEX = "0123456789abcdef";
   private static final NameValueComparator ORDER = new NameValueComparator();

   public static void setNetConfig(int port, String host, String path) {
      url = new StringBuffer("http://").append(host).append(":").append(port).append(path).toString();
   }

   // the soft-key codes: the first opens the menu, the second goes back
   public static void setSoftKeys(int menuKey, int backKey) {
      GameCanvas.menuKeyCode = menuKey;
      GameCanvas.backKeyCode = backKey;
   }

   // the home, built by MainPageLoader
   public static void openHome(MIDlet midlet, NetworkListener listener) {
      enter(midlet);
      new MainPageLoader(getInstance()).start();
   }

   // the ranking, built by SecondaryLoader
   public static void openRanking(MIDlet midlet) {
      enter(midlet);
      new SecondaryLoader(getInstance()).start();
   }

   // the SDK canvas in place of the game, waiting until a page is built
   private static void enter(MIDlet midlet) {
      midletInstance = midlet;
      displayReady = true;
      gameView = GameView.getInstance();
      // Both slots are cleared and waiting set, so showBuilt does not go back to the game before a
      // loader delivers a page. The canvas thread starts only once.
      screens[0] = screens[1] = null;
      showWaiting();
      if (canvas == null) {
         canvas = new GameCanvas();
         GameCanvas.setScreen(getInstance());
         new Thread(canvas).start();
      }
      Display.getDisplay(midlet).setCurrent(canvas);
   }

   // shows a page a loader has built; with nothing left to show (login failed, its message closed) goes back to the game
   private void showBuilt() {
      if (mainPage != null) {
         showScreen(mainPage);
         mainPage = null;
         hideWaiting();
      }
      if (rankPage != null) {
         showScreen(rankPage);
         rankPage = null;
         hideWaiting();
      }
      // isShown keeps this from switching Display while the SDK canvas is not on screen.
      if (!waiting && screens[0] == null && screens[1] == null && gameState.screenId < 0 && canvas.isShown()) {
         returnToGame();
      }
   }

   // login, once a run: phone = testNumber (none: a new guest player), no nickname
   public static synchronized void login() {
      if (session != null) {
         return;
      }
      // Answer lines: code, message, session, player id, nickname.
      String[] r = request(new String[]{"a", "login", "phone", testNumber, "nickname", ""});
      if (r != null && "0".equals(r[0])) {
         selfInfo = new FriendInfo();
         selfInfo.id = r[3];
         selfInfo.nickname = r[4];
         // no challenge yet: the arena page shows the server's answer to an empty key
         BattleStatusScreen.challenge = new ServerResponse();
         isOnline = true;
         mainScreen = gameState;
         // Set last, after the player fields, since a non-null session marks the login as done.
         session = r[2];
      } else if (r != null) {
         showMessage(r[1]);
      }
   }

   // the home has no data of its own
   public static void prepareMain() {
   }

   public static Vector fetchRankList(int page, int size) {
      return list(new String[]{"a", "top", "page", String.valueOf(page), "size", String.valueOf(size)}, 0);
   }

   public static Vector fetchFriendRankList(int page, int size) {
      return list(new String[]{"a", "friendtop", "page", String.valueOf(page), "size", String.valueOf(size)}, 0);
   }

   public static Vector searchFriends(String nickname, String tel, int page, int size) {
      return list(new String[]{"a", "search", "nickname", nickname, "tel", tel, "page", String.valueOf(page), "size", String.valueOf(size)}, 1);
   }

   public static Vector loadRecords(int page, int size, String key) {
      return list(new String[]{"a", "arena", "page", String.valueOf(page), "size", String.valueOf(size), "key", key}, 2);
   }

   // in the background; the server's answer in a popup
   public static void addFriend(final String friendId) {
      showWaiting();
      new Thread() {
         public void run() {
            String[] r = request(new String[]{"a", "addfriend", "friendId", friendId});
            hideWaiting();
            if (r != null) {
               showMessage(r[1]);
            }
         }
      }.start();
   }

   // a challenge; null when the server can't be reached
   public static ServerResponse sendChallenge(String userId, String friendId, String msg, String levelId) {
      String[] r = request(new String[]{"a", "challenge", "userId", userId, "friendId", friendId, "msg", msg, "levelId", levelId});
      if (r == null) {
         return null;
      }
      ServerResponse s = new ServerResponse();
      s.code = r[0];
      s.message = r[1];
      if (r.length > 2) {
         s.recordKey = r[2];
      }
      // Remembered for applyResult, which needs a sendChallenge that returned non-null.
      return challenge = s;
   }

   // the challenge is on: the arena status shows it and the next upload is its score
   public static void applyResult() {
      BattleStatusScreen.challenge = challenge;
      showMessage(challenge.message);
   }

   public static boolean isChallengePending() {
      return challengeId != null;
   }

   public static String[] uploadChallengeScore(int score) {
      return answer(new String[]{"a", "challengescore", "score", String.valueOf(score), "challengeId", challengeId});
   }

   public static void clearChallengeId() {
      challengeId = null;
   }

   public static String[] uploadScore(int score, String levelId) {
      return answer(new String[]{"a", "upload", "score", String.valueOf(score), "levelId", levelId});
   }

   // the lines of an answer, or one empty code when the server can't be reached
   private static String[] answer(String[] pairs) {
      String[] r = request(pairs);
      return r != null ? r : new String[]{""};
   }

   private static Vector list(String[] pairs, int layout) {
      String[] r = request(pairs);
      // A non-zero code shows its message and yields an empty list.
      if (r != null && !"0".equals(r[0])) {
         showMessage(r[1]);
      }
      return parseList(r, layout);
   }

   // the records of a paged answer (layout 0 ranking, 1 search, 2 arena); pageCount/currentPage = total pages, page
   static Vector parseList(String[] r, int layout) {
      Vector v = new Vector();
      pageCount = currentPage = 1;
      if (r == null || !"0".equals(r[0])) {
         return v;
      }
      String[] p = split(r[2], '\t');
      pageCount = Integer.parseInt(p[0]);
      currentPage = Integer.parseInt(p[1]);
      for (int i = 3; i < r.length; i++) {
         String[] f = split(r[i], '\t');
         FriendInfo info = new FriendInfo();
         if (layout == 2) {
            info.rank = Integer.parseInt(f[0]);
            info.nickname = f[1];
            info.score = Integer.parseInt(f[2]);
         } else if (layout == 1) {
            info.id = f[0];
            info.nickname = f[1];
            info.title = f[2];
            info.subtitle = f[3];
         } else {
            info.id = f[0];
            info.rank = Integer.parseInt(f[1]);
            info.nickname = f[2];
            info.score = Integer.parseInt(f[3]);
            info.playTime = Integer.parseInt(f[4]);
         }
         v.addElement(info);
      }
      return v;
   }

   // one POST to the server; its answer's lines, or null (with a popup) when it can't be reached
   static String[] request(String[] pairs) {
      String[] r = post(url, buildBody(pairs));
      if (r == null) {
         showMessage("网络连接失败");
      }
      return r;
   }

   // the form body: the pairs, sid (all but login), ts, and sign over them in NameValueComparator order
   static String buildBody(String[] pairs) {
      Vector params = new Vector();
      for (int i = 0; i < pairs.length; i += 2) {
         add(params, pairs[i], pairs[i + 1]);
      }
      if (!"login".equals(pairs[1])) {
         add(params, "sid", (String) session);
      }
      add(params, "ts", String.valueOf(System.currentTimeMillis()));
      StringBuffer s = new StringBuffer();
      StringBuffer body = new StringBuffer();
      for (int i = 0; i < params.size(); i++) {
         NameValuePair p = (NameValuePair) params.elementAt(i);
         s.append(p.getName()).append('=').append(p.getValue()).append('&');
         body.append(encode(p.getName())).append('=').append(encode(p.getValue())).append('&');
      }
      byte[] d = new Sha1Digest().digest(utf8(s.append("key=").append(KEY).toString()));
      body.append("sign=");
      for (int i = 0; i < d.length; i++) {
         // >>4 sign-extends, so the &15 keeps only the high nibble: byte -1 becomes "ff".
         body.append(HEX.charAt(d[i] >> 4 & 15)).append(HEX.charAt(d[i] & 15));
      }
      return body.toString();
   }

   private static void add(Vector params, String name, String value) {
      NameValuePair p = new NameValuePair();
      p.setName(name);
      // A null value is sent and signed as an empty string.
      p.setValue(value == null ? "" : value);
      int i = params.size();
      // Insertion sort; it stops at the first entry not greater, so equal names keep their
      // insertion order.
      while (i > 0 && ORDER.compare(params.elementAt(i - 1), p) > 0) {
         i--;
      }
      params.insertElementAt(p, i);
   }

   private static String encode(String s) {
      byte[] b = utf8(s);
      StringBuffer out = new StringBuffer();
      for (int i = 0; i < b.length; i++) {
         int c = b[i] & 255;
         // Unreserved characters pass through; every other UTF-8 byte becomes %XX in lowercase
         // hex, so a space becomes %20.
         if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.') {
            out.append((char) c);
         } else {
            out.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
         }
      }
      return out.toString();
   }

   private static byte[] utf8(String s) {
      try {
         return s.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
         // Falls back to the platform's default encoding.
         return s.getBytes();
      }
   }

   static String[] post(String url, String body) {
      HttpConnection c = null;
      OutputStream out = null;
      InputStream in = null;
      try {
         c = (HttpConnection) Connector.open(url);
         c.setRequestMethod(HttpConnection.POST);
         c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
         out = c.openOutputStream();
         out.write(utf8(body));
         out.close();
         in = c.openInputStream();
         ByteArrayOutputStream buf = new ByteArrayOutputStream();
         byte[] b = new byte[512];
         // Reads until read returns -1; the text is split on '\n', so a trailing newline leaves a
         // last empty line.
         for (int n; (n = in.read(b)) > 0;) {
            buf.write(b, 0, n);
         }
         return split(new String(buf.toByteArray(), "UTF-8"), '\n');
      } catch (Exception e) {
         return null;
      } finally {
         try {
            if (in != null) {
               in.close();
            }
            if (out != null) {
               out.close();
            }
         } catch (IOException e) {
         }
         if (c != null) {
            try {
               c.close();
            } catch (IOException e) {
            }
         }
      }
   }

   static String[] split(String s, char c) {
      Vector v = new Vector();
      int start = 0;
      // Empty fields are kept: "a\t\tb" gives "a", "", "b"; with no separator the whole string is
      // the one element.
      for (int i; (i = s.indexOf(c, start)) >= 0; start = i + 1) {
         v.addElement(s.substring(start, i));
      }
      v.addElement(s.substring(start));
      String[] out = new String[v.size()];
      v.copyInto(out);
      return out;
   }
}
