/*
 * Paged arena standings screen, built entirely in its constructor. It loads one page of records
 * for the static challenge key and turns each record into a two-line text item: rank and name,
 * then score. The items go into a scrollable list, followed by either a paging row or an empty
 * hint. The list is the only widget, and it gets focus at once.
 */
package unnamed;

import java.util.Vector;

// 擂台战况屏幕 - 列出每条记录的名次、名称和分数
public final class BattleStatusScreen extends MenuScreen {
   // 加载记录时使用的查询来源
   public static ServerResponse challenge;

   // 已加载的记录
   private Vector records;

   // 查询的页码，加载后被设为 currentPage
   private int pageIndex = 1;

   // 每页的记录数
   private int pageSize = 10;

   /**
    * Total page count, read from GameMain right after loading and passed to the paging row.
    */
   private int pageCount;

   /**
    * Page number read from GameMain right after loading; it also replaces pageIndex.
    */
   private int currentPage;

   // 显示记录的列表面板
   private Form2 listPanel;

   public BattleStatusScreen() {
      this.title = "\u64c2\u53f0\u6218\u51b5";
      menuStyle = 2;
      // challenge must be set before construction, or this dereference throws. The page fields
      // below are read only after this call returns.
      this.records = GameMain.loadRecords(pageIndex, pageSize, challenge.recordKey);
      this.pageCount = GameMain.pageCount;
      this.currentPage = GameMain.currentPage;
      this.pageIndex = this.currentPage;
      this.listPanel = new ScrollableList();
      this.listPanel.setWidth(this.innerWidth);
      this.listPanel.bounded = true;
      this.listPanel.setBounds(this.innerLeft, this.innerTop, this.innerWidth, this.innerHeight);
      final int count = records.size();
      for (int i = 0; i < count; i++) {
         // Each loaded element must be a FriendInfo, or the cast fails.
         FriendInfo record = (FriendInfo) records.elementAt(i);
         TextAreaListItem item = new TextAreaListItem();
         item.width = listPanel.width;
         MenuPanel panel = new MenuPanel();
         panel.margin = 5;
         panel.lineGap = 2;
         panel.itemGap = 2;
         panel.font = UiHelper.font;
         panel.wrap = false;
         item.layout(panel);
         panel.addText(new StringBuffer(String.valueOf(record.rank)).append(". ").append(record.nickname).toString(), 0);
         panel.addText(new StringBuffer("\u5206\u6570:").append(record.score).toString(), 0);
         panel.focused = false;
         panel.setAlignment(0);
         item.layout(panel);
         listPanel.addItem(item);
         item.layout(panel);
      }

      // 无记录时显示空项，否则布局列表
      if (records.size() == 0) {
         // The hint size is the screen width divided by 40 and cast to a byte; for example, a
         // width of 240 gives 6.
         listPanel.addItem(UiHelper.buildEmptyHint(listPanel.width, (byte) (width / 40)));
      } else {
         UiHelper.addPagingRow(listPanel, width, pageCount, currentPage);
      }
      addWidget(listPanel);
      listPanel.active = true;
      listPanel.selectFirstRow();
   }

   public final void onKeyAction() {
      super.onKeyAction();

      if (this.listPanel.active) {

         this.listPanel.update();
      }

   }

   public final void onItemEvent(Object source, int index) {
      super.onItemEvent(source, index);
   }

   // 返回时把主屏幕阶段设为 3
   public final void onBack() {
      GameMain.gameState.screenId = 3;
   }
}
