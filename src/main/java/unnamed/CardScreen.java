package unnamed;

// Page id 10: two cards (first, second), one shown at a time, which LoadThread would load from the server.
// Nothing in the code describes their content or starts the load, so the page shows nothing.
public final class CardScreen extends MenuScreen {
   public Form2 first;
   public Form2 second;
   // config.url = the server address
   public GameMain config = GameMain.getInstance();
   public int timeout;
   public boolean ready;
   private int current;

   /**
    * The request carries only the action; buildBody adds sid, ts and sign.
    */
   static String buildRequest(CardScreen s) {
      return GameMain.buildBody(new String[]{"a", "card"});
   }

   static String buildHeaders(CardScreen s) {
      return "application/x-www-form-urlencoded; charset=UTF-8";
   }

   /**
    * The timeout and headers arguments are not passed on; success means the first answer line is
    * the code "0".
    */
   static boolean doLoad(String body, String url, int timeout, String headers) {
      String[] r = GameMain.post(url, body);
      return r != null && "0".equals(r[0]);
   }

   /**
    * Creates the first card if needed, shows it, and gives it keys with its first row selected.
    */
   void onLoaded() {
      prepareFirst();
      show(first);
      first.active = true;
      first.selectFirstRow();
   }

   void prepareFirst() {
      if (first == null) {
         first = new Form2();
      }
   }

   void prepareSecond() {
      if (second == null) {
         second = new Form2();
      }
   }

   void show(Form2 card) {
      addWidget(card);
   }

   static void setCurrent(CardScreen s, int card) {
      s.current = card;
   }
}
