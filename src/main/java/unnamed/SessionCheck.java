/*
 * Reports whether GameMain currently holds a session object.
 */
package unnamed;

public final class SessionCheck {
   // 返回全局会话对象是否已存在
   public static boolean isSessionActive() {
      return GameMain.session != null;
   }
}
