/*
 * Drives the social screens' widgets (lists of link rows, the paging row, a two-tab option row and
 * the popup menu) the way input does. Each test sets the static input fields of GameCanvas
 * (changedAction, or pressX and pressY), calls update or the pointer handlers, and then checks
 * focus, scroll position and the source and index that reach the page's onItemEvent. The screen
 * size, the installed device and GameMain's screen slots are statics that every test shares, so
 * class setup and per-test setup put them into a known state first.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEFontManager;

// Focus, paging and list rules of the social screens, on MicroEmulator's fonts without a display
public class SocialUiTest {
   @BeforeClass
   public static void fonts() {
      // Layout code in the tests reads these sizes, so they are set even when a device is already
      // installed and the method returns early.
      GameCanvas.screenWidth = 240;
      GameCanvas.screenHeight = 320;
      // A second call in the same JVM keeps the device that is already installed instead of
      // building another.
      if (DeviceFactory.getDevice() != null) {
         return;
      }
      // Final so the anonymous context below can hand out this same font manager.
      final FontManager fm = new J2SEFontManager();
      J2SEDevice device = new J2SEDevice();
      try {
         // only the font manager is needed; init stops at the missing display after storing the context
         device.init(new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return null; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
         });
      } catch (RuntimeException expected) {
      }
      // Installed even though init threw, because the context holding fm was stored before the
      // failure.
      DeviceFactory.setDevice(device);
   }

   @Before
   public void reset() {
      // Screens, screen id, the waiting flag and the pending action are static, so a popup or
      // waiting state left by one test would otherwise change the next test's input handling.
      GameMain.screens[0] = GameMain.screens[1] = null;
      GameMain.gameState.screenId = -1;
      GameMain.hideWaiting();
      GameCanvas.changedAction = 0;
   }

   // a page that hands the keys to one form, as BattleStatusScreen does
   static class Page extends MenuScreen {
      /**
       * Holds the last widget and row passed to onItemEvent; an index of -1 means nothing has been
       * reported.
       */
      Object source;
      int index = -1;
      /**
       * The form that gets each key after MenuScreen has handled it; when null, the page passes
       * keys to no form.
       */
      Form2 keys;

      public void onKeyAction() {
         // The menu test needs the popup keys handled here first, before the form sees the same
         // action.
         super.onKeyAction();
         if (keys != null) {
            keys.update();
         }
      }

      public void onItemEvent(Object s, int i) {
         source = s;
         index = i;
      }
   }

   // a row built as RankScreen builds one: a text line and, for others, one "发起挑战" link
   static TextAreaListItem row(Form2 list, String name, boolean link) {
      TextAreaListItem item = new TextAreaListItem();
      item.width = list.width;
      MenuPanel panel = new MenuPanel();
      panel.margin = 5;
      panel.lineGap = 2;
      panel.itemGap = 2;
      panel.font = UiHelper.defaultFont;
      // Layout is run before the text goes in, again after it, and once more after addItem,
      // matching the order the screens use so that row heights and link positions match theirs.
      item.layout(panel);
      panel.addText(name, 0);
      if (link) {
         panel.addText("发起挑战", 0x59A9DE);
         // The run just added becomes the row's only focusable link.
         panel.links.addElement(panel.runs.lastElement());
      }
      item.layout(panel);
      list.addItem(item);
      item.layout(panel);
      return item;
   }

   static Form2 list(Page page, int rows, int height) {
      Form2 list = new ScrollableList();
      // The list starts 25 pixels down, below a tab row 25 pixels high, and 4 + 232 + 4 = 240
      // fills the screen width.
      list.setBounds(4, 25, 232, height);
      list.bounded = true;
      for (int i = 0; i < rows; i++) {
         // Row 0 gets no link, so the tests have a row whose panel has nothing to enter.
         row(list, "p" + i, i != 0);
      }
      page.addWidget(list);
      return list;
   }

   static void key(Form2 f, int action) {
      // The action is cleared after a single update so that a later update does not apply the same
      // key again.
      GameCanvas.changedAction = action;
      f.update();
      GameCanvas.changedAction = 0;
   }

   /**
    * Returns the last row's type followed by its link texts, each ending in ';', for example
    * "1:上一页;下一页;" for the middle page.
    */
   static String links(Form2 f) {
      TextAreaListItem last = (TextAreaListItem) f.items.lastElement();
      StringBuffer s = new StringBuffer();
      for (int i = 0; i < last.textArea.links.size(); i++) {
         s.append(((TextItem) last.textArea.links.elementAt(i)).text).append(';');
      }
      return last.type + ":" + s;
   }

   @Test
   public void pagingRowOffersOnlyTheReachablePages() {
      Page page = new Page();
      Form2 first = list(page, 2, 200);
      // Called with 3 pages and page 1, the row offers only the next page; page 2 offers both
      // links, and page 3 offers only the previous page.
      UiHelper.addPagingRow(first, 240, 3, 1);
      assertEquals("1:下一页;", links(first));
      Form2 middle = list(page, 2, 200);
      UiHelper.addPagingRow(middle, 240, 3, 2);
      assertEquals("1:上一页;下一页;", links(middle));
      Form2 last = list(page, 2, 200);
      UiHelper.addPagingRow(last, 240, 3, 3);
      assertEquals("1:上一页;", links(last));
      Form2 single = list(page, 2, 200);
      UiHelper.addPagingRow(single, 240, 1, 1);
      // With a single page no paging row is added, so the list keeps just its two rows.
      assertEquals(2, single.items.size());
   }

   @Test
   public void keysMoveRowsWithoutWrapAndEnterTheRowPanel() {
      Page page = new Page();
      Form2 list = list(page, 3, 250);
      UiHelper.addPagingRow(list, 240, 3, 2);
      list.active = true;
      list.selectFirstRow();
      // UP on row 0 leaves focus at 0, because the rows do not wrap.
      key(list, Canvas.UP);
      assertEquals(0, list.focus);
      key(list, Canvas.RIGHT);
      // Row 0 has no link, so RIGHT leaves its panel focus at -1.
      assertEquals(-1, ((TextAreaListItem) list.getFocused()).textArea.focus);
      key(list, Canvas.DOWN);
      TextAreaListItem second = (TextAreaListItem) list.getFocused();
      assertTrue(second.textArea.focused);
      assertFalse(((TextAreaListItem) list.items.elementAt(0)).textArea.focused);
      // Row 1 has one link, so RIGHT enters it at index 0.
      key(list, Canvas.RIGHT);
      assertEquals(0, second.textArea.focus);
      // Starting from row 1, the three DOWN keys go to 2, then 3 (the paging row), and then stay
      // on 3.
      key(list, Canvas.DOWN);
      key(list, Canvas.DOWN);
      key(list, Canvas.DOWN);
      assertEquals(3, list.focus);
      MenuPanel paging = ((TextAreaListItem) list.getFocused()).textArea;
      // LEFT inside the paging row lands on link 0. The two RIGHT keys then stop at link 1, the
      // last of the two links.
      key(list, Canvas.LEFT);
      assertEquals(0, paging.focus);
      key(list, Canvas.RIGHT);
      key(list, Canvas.RIGHT);
      assertEquals(1, paging.focus);
      // FIRE reports the list and row 3, the paging row, to the page.
      key(list, Canvas.FIRE);
      assertSame(list, page.source);
      assertEquals(3, page.index);
   }

   @Test
   public void fireWithoutASelectedRowReportsNothing() {
      Page page = new Page();
      Form2 list = list(page, 2, 200);
      // With focus at -1 no row is selected, so FIRE must leave source null.
      list.setFocus(-1);
      key(list, Canvas.FIRE);
      assertNull(page.source);
   }

   @Test
   public void selectingARowBelowTheListScrollsItIntoView() {
      Page page = new Page();
      // Eight rows cannot fit in a list 100 pixels high, so selecting row 7 has to scroll. The
      // test expects row 7's bottom edge on the list's bottom edge and row 0 pushed above the
      // list's top.
      Form2 list = list(page, 8, 100);
      list.selectFirstRow();
      list.setFocus(7);
      TextItem last = list.getFocused();
      assertEquals(list.top + list.height, last.top + last.height);
      assertTrue(((TextItem) list.items.elementAt(0)).top < list.top);
      // Going back to row 0 scrolls up until that row sits firstRowOffset below the list's top.
      list.setFocus(0);
      assertEquals(list.top + list.firstRowOffset, list.getFocused().top);
   }

   @Test
   public void tabRowWrapsAndReportsTheNewTab() {
      Page page = new Page();
      Form2 tabs = page.createOptionRow("总排名", "好友排名", 0, 0, 240, 25, 0);
      // DOWN does not change the tab, but RIGHT and LEFT wrap around: 0 goes to 1, 1 goes to 0,
      // and 0 goes back to 1. Each change reports the new index.
      key(tabs, Canvas.DOWN);
      assertEquals(0, tabs.focus);
      key(tabs, Canvas.RIGHT);
      assertEquals(1, tabs.focus);
      assertEquals(1, page.index);
      key(tabs, Canvas.RIGHT);
      assertEquals(0, tabs.focus);
      key(tabs, Canvas.LEFT);
      assertEquals(1, tabs.focus);
      assertSame(tabs, page.source);
   }

   @Test
   public void tapOnALinkActivatesItsListAndReportsTheRow() {
      Page page = new Page();
      Form2 tabs = page.createOptionRow("总排名", "好友排名", 0, 0, 240, 25, 0);
      Form2 list = list(page, 3, 250);
      TextAreaListItem second = (TextAreaListItem) list.items.elementAt(1);
      TextItem link = (TextItem) second.textArea.links.elementAt(0);
      // Link positions are relative to their panel, so the panel's origin is added. The extra 2
      // pixels put the press inside the link, not on its edge.
      GameCanvas.pressX = second.textArea.left + link.left + 2;
      GameCanvas.pressY = second.textArea.top + link.top + 2;
      page.onPointerPressed();
      page.onPointerReleased();
      // The tap moves activity from the tab row to the list and focuses both row 1 and its link.
      assertFalse(tabs.active);
      assertTrue(list.active);
      assertEquals(1, list.focus);
      assertEquals(0, second.textArea.focus);
      assertSame(list, page.source);
      assertEquals(1, page.index);
      // A second tap 3 pixels inside the row's right edge, at the same y, misses the link and
      // leaves the panel with no focused link.
      GameCanvas.pressX = second.left + second.width - 3;
      page.onPointerPressed();
      page.onPointerReleased();
      assertEquals(-1, second.textArea.focus);
   }

   @Test
   public void tapOnATabSwitchesIt() {
      Page page = new Page();
      Form2 tabs = page.createOptionRow("总排名", "好友排名", 0, 0, 240, 25, 0);
      // The point (200, 10) lies in the right half of the 240 by 25 tab row, where the second tab
      // is.
      GameCanvas.pressX = 200;
      GameCanvas.pressY = 10;
      page.onPointerPressed();
      page.onPointerReleased();
      assertEquals(1, tabs.focus);
      assertSame(tabs, page.source);
   }

   @Test
   public void menuKeyOpensThePopupWhichTakesTheKeysUntilClosed() {
      Page page = new Page();
      Form2 list = list(page, 3, 250);
      list.active = true;
      list.selectFirstRow();
      page.keys = list;
      GameMain.screens[0] = page;
      // Action 99 opens the popup in slot 1. While the popup is open, DOWN leaves the list's focus
      // at 0; after action 98 closes it, the same key moves the list to row 1.
      GameCanvas.changedAction = 99;
      GameMain.getInstance().update();
      assertTrue(GameMain.screens[1] instanceof GameMenuScreen);
      GameCanvas.changedAction = Canvas.DOWN;
      GameMain.getInstance().update();
      assertEquals(0, list.focus);
      GameCanvas.changedAction = 98;
      GameMain.getInstance().update();
      assertNull(GameMain.screens[1]);
      GameCanvas.changedAction = Canvas.DOWN;
      GameMain.getInstance().update();
      assertEquals(1, list.focus);
   }

   @Test
   public void tapOnTheMenuLabelOpensThePopup() {
      Page page = new Page();
      GameMain.screens[0] = page;
      // Only a release is sent, at the bottom-left corner of the 320-pixel-high screen, and that
      // alone must open the popup.
      GameCanvas.pressX = 10;
      GameCanvas.pressY = 310;
      page.onPointerReleased();
      assertTrue(GameMain.screens[1] instanceof GameMenuScreen);
   }

   @Test
   public void waitingBlocksInput() {
      Page page = new Page();
      Form2 list = list(page, 3, 250);
      list.active = true;
      list.selectFirstRow();
      GameMain.screens[0] = page;
      // While the waiting state is on, the action that opens the popup in the test above does
      // nothing. reset clears this state before the next test.
      GameMain.showWaiting();
      GameCanvas.changedAction = 99;
      GameMain.getInstance().update();
      assertNull(GameMain.screens[1]);
   }

   @Test
   public void addFriendSearchOpensTheResultsPage() throws Exception {
      AddFriendScreen screen = new AddFriendScreen();
      screen.updateFocus();
      // The spaces around the name are kept, so the search starts from this exact text.
      screen.nicknameField.text = " bob ";
      GameCanvas.changedAction = Canvas.DOWN;
      screen.onKeyAction();
      screen.onKeyAction();
      GameCanvas.changedAction = Canvas.FIRE;
      screen.onKeyAction();
      // The results page is shown through a background step, so the test polls up to 100 times
      // with 20 ms sleeps, about 2 seconds, for screen id 53.
      for (int i = 0; i < 100 && GameMain.gameState.screenId != 53; i++) {
         Thread.sleep(20);
      }
      assertEquals(53, GameMain.gameState.screenId);
   }
}
