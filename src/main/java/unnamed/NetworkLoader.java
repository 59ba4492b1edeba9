/*
 * Singleton that loads network settings from a bundled resource, passes them to GameMain and opens
 * the platform home or ranking screens, blocking the caller until the game view is current again.
 * Unless a session is active, loadNetConfig clears the static loaded flag and starts a ReloadTask.
 * isLoaded and setLoaded expose that flag to other tasks such as StatusCheckTask, which
 * startUpload runs on a new thread.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class NetworkLoader extends NetworkBase {
   private static NetworkLoader instance;
   private int port;
   private String host;
   private String path;
   /**
    * Static, so every task shares it; it starts false and is cleared again each time loadNetConfig
    * gets past its session check.
    */
   private static boolean loaded = false;

   private NetworkLoader() {
   }

   public static NetworkLoader getInstance() {
      if (instance == null) {
         instance = new NetworkLoader();
      }

      return instance;
   }

   protected final void startUpload() {
      (new StringBuffer("上传分数XXXX ::")).append(score).toString();

      StatusCheckTask checkTask = new StatusCheckTask(this);
      new Thread(checkTask).start();
   }

   public final void loadNetConfig() {
      if (!SessionCheck.isSessionActive()) {
         try {
            // Reads port, host and path in this order. Any exception, including a missing
            // resource, is swallowed, so the fields keep earlier values (0 and null on the first
            // call) and are still passed to GameMain.
            InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream("/net.dat");
            DataInputStream data = new DataInputStream(stream);
            port = data.readInt();
            host = data.readUTF();
            path = data.readUTF();
            data.close();
         } catch (Exception e) {
         }

         System.out.println(new StringBuffer("弱联网数据::").append(port).append("/").append(host).append("/").append(path).append("/end").toString());
         GameMain.setNetConfig(port, host, path);
         int backKey = -7;
         int menuKey = -6;
         GameMain.setSoftKeys(menuKey, backKey);

         ReloadTask reloadTask = new ReloadTask(this);
         Thread t = new Thread(reloadTask);
         loaded = false; // else StatusCheckTask may pass its wait on an earlier load's flag, before this login
         t.start();
      }
   }

   public final void showMainScreen() {
      loadNetConfig();
      NoOpListener listener = new NoOpListener(this);
      GameMain.openHome(midlet, listener);

      // wait until another screen is shown, then until the game screen is current again
      while (true) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
         Displayable currentDisplayable;
         // Only a non-null displayable other than the game view ends the outer wait. The inner
         // loop then waits for the game view to return before key state is refreshed and the view
         // is made current.
         if ((currentDisplayable = Display.getDisplay(midlet).getCurrent()) != null && currentDisplayable != GameView.getInstance()) {
            while (Display.getDisplay(midlet).getCurrent() != GameView.getInstance()) {
               try {
                  Thread.sleep(100L);
               } catch (InterruptedException e) {
               }
            }

            keyState.update();
            Display.getDisplay(midlet).setCurrent(GameView.getInstance());
            return;
         }
      }
   }

   public final void showRankingScreen() {
      loadNetConfig();
      GameMain.openRanking(midlet);

      Displayable currentDisplayable;
      // Polls without sleeping until a different displayable is current, then waits in 100 ms
      // steps for the game view to come back.
      while ((currentDisplayable = Display.getDisplay(midlet).getCurrent()) == null || currentDisplayable == GameView.getInstance()) {
      }

      while (Display.getDisplay(midlet).getCurrent() != GameView.getInstance()) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

      keyState.update();
      Display.getDisplay(midlet).setCurrent(GameView.getInstance());
   }

   static boolean isLoaded() {
      return loaded;
   }

   static void setLoaded(boolean loaded) {
      NetworkLoader.loaded = loaded;
   }
}
