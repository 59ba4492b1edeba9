package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class NetworkLoader extends NetworkBase {
   private static NetworkLoader instance;
   private int port;
   private String host;
   private String path;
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
            InputStream stream = Runtime.getRuntime().getClass().getResourceAsStream("/net.dat");
            DataInputStream data = new DataInputStream(stream);
            port = data.readInt();
            host = data.readUTF();
            path = data.readUTF();
            data.close();
         } catch (Exception e) {
         }

         System.out.println(new StringBuffer("弱联网数据::").append(port).append("/").append(host).append("/").append(path).append("/end").toString());
         int _port = port;
         String _host = host;
         String _path = path;
         String h = _host;
         int rx = _port;
         GameMain.setNetConfig(_port, h, _path);
         int nx = -7;
         int ny = -6;
         GameMain.setNetPorts(ny, nx);

         ReloadTask reloadTask = new ReloadTask(this);
         Thread t = new Thread(reloadTask);
         loaded = false; // else StatusCheckTask may pass its wait on an earlier load's flag, before this login
         t.start();
      }
   }

   public final void showMainScreen() {
      loadNetConfig();
      NoOpListener noOpListener = new NoOpListener(this);
      MIDlet _midlet = midlet;
      NoOpListener listener = noOpListener;
      MIDlet boundMidlet = _midlet;
      GameMain.bindListener(_midlet, listener);

      // wait until another screen is shown, then until the game screen is current again
      while (true) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
         Displayable currentDisplayable;
         if ((currentDisplayable = Display.getDisplay(midlet).getCurrent()) != null && currentDisplayable != GameView.getInstance()) {
            while (Display.getDisplay(midlet).getCurrent() != GameView.getInstance()) {
               try {
                  Thread.sleep(100L);
               } catch (InterruptedException e) {
               }
            }

            keyState.update();
            Display.getDisplay(midlet).setCurrent((Displayable)GameView.getInstance());
            return;
         }
      }
   }

   public final void waitAndShowScreen() {
      loadNetConfig();
      MIDlet _midlet = midlet;
      GameMain.setMidlet(_midlet);

      Displayable currentDisplayable;
      while ((currentDisplayable = Display.getDisplay(midlet).getCurrent()) == null || currentDisplayable == GameView.getInstance()) {
      }

      while (Display.getDisplay(midlet).getCurrent() != GameView.getInstance()) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
            InterruptedException cause = e;
            e.printStackTrace();
         }
      }

      keyState.update();
      Display.getDisplay(midlet).setCurrent((Displayable)GameView.getInstance());
   }

   static boolean isLoaded() {
      return loaded;
   }

   static void setLoaded(boolean loaded) {
      NetworkLoader.loaded = loaded;
   }
}
