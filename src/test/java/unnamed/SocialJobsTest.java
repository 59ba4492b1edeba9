/*
 * Drives the social screens and network jobs end to end against a local server process run from
 * stubs/SocialServer.java, then checks request signing and answer parsing directly. Setup writes
 * the server's data file, starts it, reads the port it prints, keeps draining its output, points
 * GameMain at it and runs ReloadTask, so the session is active before the first test. Before each
 * test the shown screens and any pending challenge are cleared. Screens are built through
 * ScreenLoader, and keys are fed by setting GameCanvas.changedAction and calling update once per
 * action. Some jobs finish on other threads, so tests poll with short sleeps.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

// The social part's jobs through GameMain against the stand-in server (stubs/SocialServer.java), plus its request signing and answer parsing
public class SocialJobsTest {
   static Process server;

   @BeforeClass
   public static void startServer() throws Exception {
      // Fonts and an empty 15 x 13 menu icon must exist before any screen is built.
      SocialUiTest.fonts();
      GameMain.menuIcon = new J2SEMutableImage(15, 13);
      // 13 ranked players (two pages of 10), and "Me" (phone 13900000000) with all but 3 as friends (two pages)
      StringBuffer data = new StringBuffer("user\t14\t13900000000\tMe\t0\t0\n");
      // Scores fall by 1000 per id, from 99000 for id 1 to 87000 for id 13, so ranks follow the
      // ids. Every user except id 3 becomes a friend of id 14, which gives 12 friends.
      for (int i = 1; i <= 13; i++) {
         data.append("user\t" + i + "\t1380000" + (1000 + i) + "\tP" + i + (i == 3 ? "Carol" : "") + "\t" + (100000 - i * 1000) + "\t1\n");
         data.append(i == 3 ? "" : "friend\t14\t" + i + "\n");
      }
      File file = File.createTempFile("social", ".txt");
      file.deleteOnExit();
      FileOutputStream out = new FileOutputStream(file);
      out.write(data.toString().getBytes("UTF-8"));
      out.close();
      // Port 0 lets the server pick a free port. Its first output line carries a URL ending in
      // :port/cmsdk, and the digits are cut out of it.
      server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SocialServer.java", "0", file.getPath()).redirectErrorStream(true).start();
      String line = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8")).readLine();
      int port = Integer.parseInt(line.replaceAll(".*:(\\d+)/cmsdk.*", "$1"));
      // The rest of the server's output is read and dropped on a background thread, so the process
      // does not stall writing to a full pipe.
      new Thread() {
         public void run() {
            try {
               while (server.getInputStream().read() >= 0) {
               }
            } catch (Exception e) {
            }
         }
      }.start();
      GameMain.setNetConfig(port, "127.0.0.1", "/cmsdk");
      GameMain.testNumber = "13900000000";
      new ReloadTask(null).run();
   }

   @AfterClass
   public static void stopServer() {
      server.destroy();
   }

   @Before
   public void reset() {
      // Screens, the screen id and the challenge id are static, so each test starts with nothing
      // shown and no challenge pending.
      GameMain.screens[0] = GameMain.screens[1] = null;
      GameMain.gameState.screenId = -1;
      GameMain.clearChallengeId();
   }

   // the page ScreenLoader builds for that id
   static MenuScreen open(int id) throws Exception {
      // join waits for the loader thread, so the page is complete when this returns.
      new ScreenLoader(GameMain.getInstance(), (byte) id).join();
      return (MenuScreen) GameMain.screens[0];
   }

   static String popup() {
      // screens[1] holds the popup panel, and the first widget's text is its message; null means
      // no popup is open.
      HeaderPanel p = (HeaderPanel) GameMain.screens[1];
      return p == null ? null : ((TextItem) p.widgets.elementAt(0)).text;
   }

   /**
    * Focuses the row and sends one FIRE through update. changedAction is then reset, so no later
    * update sees the key again.
    */
   static void fire(Form2 f, int row) {
      f.active = true;
      f.setFocus(row);
      GameCanvas.changedAction = Canvas.FIRE;
      f.update();
      GameCanvas.changedAction = 0;
   }

   static Form2 form(MenuScreen s) {
      // The list form is taken to be the last widget of the screen.
      return (Form2) s.widgets.elementAt(s.widgets.size() - 1);
   }

   // the first text of a list row
   static String row(Form2 f, int i) {
      return ((TextItem) ((TextAreaListItem) f.items.elementAt(i)).textArea.runs.elementAt(0)).text;
   }

   static String names(Vector v) {
      StringBuffer s = new StringBuffer();
      for (int i = 0; i < v.size(); i++) {
         s.append(((FriendInfo) v.elementAt(i)).nickname).append(' ');
      }
      return s.toString().trim();
   }

   @Test
   public void homeAfterLoginLeadsToRankingArenaAndFindAFriendAndBackToTheGame() throws Exception {
      assertTrue(SessionCheck.isSessionActive());
      assertEquals("14", GameMain.selfInfo.id);
      new MainPageLoader(GameMain.getInstance()).run();
      GameMain.getInstance().update();
      MainPage home = (MainPage) GameMain.screens[0];
      assertEquals("返回游戏", home.softKeyLabels[home.rightIndex]);
      // Home rows 0, 1 and 2 open screen ids 7, 2 and 52, the same ids open() is given for the
      // ranking and the arena status.
      int[] pages = {7, 2, 52};
      for (int i = 0; i < pages.length; i++) {
         fire(form(home), i);
         assertEquals(pages[i], GameMain.gameState.screenId);
      }
   }

   @Test
   public void rankingPagesOverallAndFriends() throws Exception {
      RankScreen.overallPage = 1;
      // Page 1 holds ranks 1 to 10 of the 13 users and reports two pages, and page 2 starts at
      // rank 11.
      RankScreen rank = (RankScreen) open(7);
      assertEquals(10, RankScreen.overallRecords.size());
      assertTrue(names(RankScreen.overallRecords).startsWith("P1 P2 P3Carol P4 "));
      assertEquals(2, GameMain.pageCount);
      RankScreen.overallPage = 2;
      new OverallRankTask(rank).run();
      assertEquals("P11 P12 P13", names(RankScreen.overallRecords).substring(0, 11));
      assertEquals(11, ((FriendInfo) RankScreen.overallRecords.elementAt(0)).rank);
      new FriendRankTask(rank).run();
      assertTrue(names(rank.friendRecords).startsWith("P1 P2"));
      assertEquals(1, GameMain.currentPage);
   }

   static void press(int... actions) {
      for (int a : actions) {
         GameCanvas.changedAction = a;
         GameMain.getInstance().update();
      }
      GameCanvas.changedAction = 0;
   }

   @Test
   public void friendsRankingPagedByKeysKeepsTheFocus() throws Exception {
      RankScreen rank = (RankScreen) open(7);
      new FriendRankTask(rank).run();
      int d = Canvas.DOWN;
      // The sequence ends on FIRE, which must bring up the friends list's second page. That list
      // is rebuilt on another thread, so the loop keeps pressing DOWN until a new, active list
      // replaces page1.
      press(Canvas.RIGHT, d, d, d, d, d, d, d, d, d, d, d, Canvas.RIGHT, Canvas.FIRE);
      Form2 page1 = rank.friendList;
      for (int i = 0; i < 100 && (rank.friendList == page1 || !rank.friendList.active); i++) {
         Thread.sleep(50);
         press(d);
      }
      assertTrue(rank.friendList.active);
      assertTrue(row(rank.friendList, 0).startsWith("11."));
   }

   @Test
   public void overallTabWhileItsRecordsReloadIsBuiltWhenTheyCome() throws Exception {
      RankScreen.overallPage = 1;
      RankScreen rank = (RankScreen) open(7);
      new FriendRankTask(rank).run();
      press(Canvas.RIGHT);
      // Dropping overallRecords between leaving the overall tab and coming back means the tab can
      // only be built once reloaded records arrive, which the loop waits for.
      RankScreen.overallRecords = null;
      press(Canvas.LEFT);
      for (int i = 0; i < 100 && !rank.overallList.active; i++) {
         Thread.sleep(50);
      }
      assertEquals("1.P1", row(rank.overallList, 0));
   }

   // a challenge as RankScreen's "发起挑战" opens it
   static SearchFormScreen challenge(String targetId) throws Exception {
      // mode and targetId are static inputs that ScreenLoader reads when it builds screen 32; the
      // request job then runs on this thread.
      SearchFormScreen.mode = 12;
      SearchFormScreen.targetId = targetId;
      SearchFormScreen form = (SearchFormScreen) open(32);
      assertEquals(targetId, form.opponentField.text);
      new AddFriendRequestThread(form).run();
      return form;
   }

   @Test
   public void challengeAPlayer() throws Exception {
      SearchFormScreen form = challenge("5");
      assertTrue(GameMain.isChallengePending());
      assertEquals(GameMain.challengeId, BattleStatusScreen.challenge.recordKey);
      assertEquals("挑战已发出", popup());
      assertNull(form.error);
   }

   @Test
   public void challengeOfAnUnknownPlayerShowsTheErrorOnTheForm() throws Exception {
      // Id 999 is not in the data file, so the error stays on the form and no popup opens.
      SearchFormScreen form = challenge("999");
      assertFalse(GameMain.isChallengePending());
      assertNull(popup());
      assertEquals("用户不存在", form.error);
   }

   static int upload(int score) throws Exception {
      // With the last flag true, submitScore starts an upload and returns false. The status is
      // taken after polling for up to about five seconds, and a repeat call with the last flag
      // false must then return true.
      NetworkLoader loader = NetworkLoader.getInstance();
      assertFalse(loader.submitScore(score, true, true));
      for (int i = 0; i < 100 && !loader.isFinished(); i++) {
         Thread.sleep(50);
      }
      int status = loader.status;
      assertTrue(loader.submitScore(score, true, false));
      return status;
   }

   @Test
   public void arenaStatusShowsTheChallengeScore() throws Exception {
      challenge("6");
      // Uploading while a challenge is pending settles it, after which the arena lists only the
      // player's own entry.
      assertEquals(16, upload(4242));
      assertFalse(GameMain.isChallengePending());
      Form2 list = form((BattleStatusScreen) open(2));
      assertEquals("1. Me", row(list, 0));
      assertEquals(1, list.items.size());
   }

   @Test
   public void findAFriendByPhoneOrNicknameAddAndViewIt() throws Exception {
      SearchResultScreen.setSearchParams("", "13800001007");
      SearchResultScreen results = (SearchResultScreen) open(53);
      assertEquals("P7", row(results.form, 0));
      // A part of user 3's nickname finds the one user who is not yet a friend, so firing that row
      // adds the friend.
      SearchResultScreen.setSearchParams("Car", "");
      results = (SearchResultScreen) open(53);
      fire(results.form, 0);
      for (int i = 0; i < 100 && popup() == null; i++) {
         Thread.sleep(50);
      }
      assertEquals("已添加好友", popup());
      assertTrue(names(GameMain.fetchFriendRankList(1, 10)).indexOf("P3Carol") >= 0);
      // Focusing the row's second link and sending the item event must open detail screen 111.
      MenuPanel links = ((TextAreaListItem) results.form.getFocused()).textArea;
      links.setFocus(1);
      results.onItemEvent(results.form, 0);
      assertEquals(111, GameMain.gameState.screenId);
      SharedData detail = (SharedData) open(111);
      // The detail page fills its widgets on another thread, hence the poll.
      for (int i = 0; i < 100 && detail.widgets.isEmpty(); i++) {
         Thread.sleep(50);
      }
      assertEquals("好友搜索结果", detail.title);
      assertEquals("昵称:P3Carol", ((TextItem) detail.nextPanel.items.elementAt(0)).text);
   }

   @Test
   public void uploadedScoreIsInTheRanking() throws Exception {
      // 95500 falls between P4's 96000 and P5's 95000, so the player ranks fifth.
      assertEquals(16, upload(95500));
      Vector top = GameMain.fetchRankList(1, 10);
      FriendInfo me = (FriendInfo) top.elementAt(4);
      assertEquals("Me", me.nickname);
      assertEquals(95500, me.score);
      assertEquals(5, me.rank);
   }

   @Test
   public void requestIsSignedOverTheSortedRawValues() throws Exception {
      // buildBody takes name and value pairs. The nickname holds a space, an ampersand and
      // non-ASCII text, so URL encoding must round-trip them.
      String body = GameMain.buildBody(new String[]{"a", "search", "nickname", "张 三&x", "tel", "", "page", "1", "size", "10"});
      Map<String, String> p = new TreeMap<String, String>();
      for (String kv : body.split("&")) {
         // A limit of -1 keeps the empty tel value, which a plain split would drop.
         String[] f = kv.split("=", -1);
         p.put(URLDecoder.decode(f[0], "UTF-8"), URLDecoder.decode(f[1], "UTF-8"));
      }
      assertEquals("张 三&x", p.get("nickname"));
      assertEquals(GameMain.session, p.get("sid"));
      // The sign value must be lowercase hex SHA-1 over every other parameter, sorted by name and
      // taken as decoded raw values in name=value& form, followed by the key part. sid and ts come
      // from buildBody itself, as the final key list shows.
      String sign = p.remove("sign");
      StringBuffer s = new StringBuffer();
      for (Map.Entry<String, String> e : p.entrySet()) {
         s.append(e.getKey()).append('=').append(e.getValue()).append('&');
      }
      StringBuffer hex = new StringBuffer();
      for (byte b : MessageDigest.getInstance("SHA-1").digest((s + "key=cmsdk-standin").getBytes("UTF-8"))) {
         hex.append(String.format("%02x", b));
      }
      assertEquals(hex.toString(), sign);
      assertEquals("a,nickname,page,sid,size,tel,ts", String.join(",", p.keySet()));
   }

   @Test
   public void answersAreParsedByLayoutAndErrorsGiveAnEmptyPage() {
      // An answer is a status line, a blank line, a page count with the current page, then
      // tab-separated rows laid out by the layout number. Layout 0 reads id, rank, nickname, score
      // and play time; layout 1 reads id, nickname, title and subtitle; layout 2 reads rank,
      // nickname and score.
      Vector v = GameMain.parseList(GameMain.split("0\n\n3\t2\n7\t11\tAnn\t900\t4", '\n'), 0);
      FriendInfo f = (FriendInfo) v.elementAt(0);
      assertEquals("7/11/Ann/900/4", f.id + "/" + f.rank + "/" + f.nickname + "/" + f.score + "/" + f.playTime);
      assertEquals(3, GameMain.pageCount);
      assertEquals(2, GameMain.currentPage);
      f = (FriendInfo) GameMain.parseList(GameMain.split("0\n\n1\t1\n8\tBo\t分数:\t12", '\n'), 1).elementAt(0);
      assertEquals("8/Bo/分数:12", f.id + "/" + f.nickname + "/" + f.title + f.subtitle);
      f = (FriendInfo) GameMain.parseList(GameMain.split("0\n\n1\t1\n2\tCy\t30", '\n'), 2).elementAt(0);
      assertEquals("2/Cy/30", f.rank + "/" + f.nickname + "/" + f.score);
      // A non-zero status gives an empty list and resets pageCount to 1, and a null answer also
      // gives an empty list.
      assertEquals(0, GameMain.parseList(GameMain.split("1002\n请重新登录", '\n'), 0).size());
      assertEquals(1, GameMain.pageCount);
      assertEquals(0, GameMain.parseList(null, 0).size());
   }
}
