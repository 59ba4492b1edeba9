package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// What the game calls: the ways into the social part and the score upload dialog
public abstract class NetworkBase {
   protected MIDlet midlet;
   protected KeyState keyState;
   // the score to upload, as StatusCheckTask reads it
   protected int score;
   // 0 idle, 1 uploading, then StatusCheckTask's 8 no session, 16 sent, 32 failed
   volatile int status;

   protected abstract void startUpload();

   public abstract void showMainScreen();

   public abstract void showRankingScreen();

   public void start(MIDlet midlet) {
      this.midlet = midlet;
   }

   // the prompt at start-up: the home of the social part
   public void openPage() {
      showMainScreen();
   }

   // the menu's ranking: the ranking page (GameMain.openRanking)
   public void openRanking() {
      showRankingScreen();
   }

   // the menu's "more": the home of the social part
   public void openMore() {
      showMainScreen();
   }

   // called every frame of the upload dialog: starts the upload, then once it is over the confirm or back key closes it (true)
   public boolean submitScore(int score, boolean confirm, boolean back) {
      // The first call stores the score, starts the upload and keeps the dialog open.
      if (status == 0) {
         this.score = score;
         status = 1;
         startUpload();
         return false;
      }
      // The dialog stays open while uploading, and afterwards until confirm or back is pressed.
      if (status == 1 || !confirm && !back) {
         return false;
      }
      // Back to idle, so the next call starts a fresh upload.
      status = 0;
      return true;
   }

   public boolean isFinished() {
      // Idle also counts as finished.
      return status != 1;
   }

   public void paint(CanvasGraphics g) {
      // Any status other than 8, 16 or 32, idle included, shows the uploading text.
      String text = status == 8 ? "未登录,无法上传分数" : status == 16 ? "分数上传成功" : status == 32 ? "分数上传失败" : "正在上传分数...";
      g.setFont(0);
      int h = g.getFontHeight();
      g.setColor(0xFFFFFF);
      // The box spans x 20..219 from y 130, with text centred on x 120. Its height is two lines +
      // 24, e.g. 56 for a 16 px font.
      g.fillRect(20, 130, 200, h * 2 + 24);
      g.setColor(0x3296D4);
      g.drawRect(20, 130, 199, h * 2 + 23);
      g.setColor(0);
      g.drawString(text, 120, 138, Graphics.HCENTER | Graphics.TOP);
      if (status != 1) {
         g.drawString("按确认键继续", 120, 146 + h, Graphics.HCENTER | Graphics.TOP);
      }
   }
}
