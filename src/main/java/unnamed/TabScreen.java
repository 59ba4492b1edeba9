package unnamed;

// A page of three tab panels, the one shown in widgets (SwitchToSecondTab, SwitchToThirdTab); no page id builds one
public class TabScreen extends MenuScreen {
   public Form2 firstPanel;
   public Form2 secondPanel;
   public Form2 thirdPanel;

   // the panels hold no tab state to reset
   static void resetTabs(TabScreen s) {
   }

   static void prepareSecondTab(TabScreen s) {
      if (s.secondPanel == null) {
         s.secondPanel = new Form2();
      }
   }

   static void prepareThirdTab(TabScreen s) {
      if (s.thirdPanel == null) {
         s.thirdPanel = new Form2();
      }
   }

   // nothing is drawn per tab beyond its panel
   static void refreshTab() {
   }
}
