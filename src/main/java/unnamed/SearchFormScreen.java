/*
 * A challenge form with two text fields and a send button. Choosing a field opens an InputScreen
 * in state mode or 13, and onResult writes the result back into the field matching the returned
 * state. Send clears the error, shows the waiting indicator and starts AddFriendRequestThread.
 * That thread reaches the user id through getUserId and an error through showError, and paint
 * draws the error in red under the form. targetId, targetName and message are static, so the
 * message typed survives leaving and reopening the form.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// The challenge form (page id 32): the player to challenge (from the ranking) and a message, sent by AddFriendRequestThread
public final class SearchFormScreen extends MenuScreen implements InputListener {
   // InputScreen state of the player field (12: numeric); the message is edited in state 13 ("信息编辑")
   public static int mode;
   public static String targetId;
   public static String targetName;
   public static String message = "";
   public TextField2 opponentField;
   private TextField2 messageField;
   private Form2 form;
   String error;

   public SearchFormScreen() {
      menuStyle = 2;
      title = "发起挑战";
      form = new Form2();
      form.setBounds(innerLeft, innerTop, innerWidth, innerHeight);
      form.bordered = false;
      form.firstRowOffset = 6;
      form.spacing = 8;
      font = UiHelper.defaultFont;
      // Fields take four fifths of the form width; a 200 px form gives 160 px fields.
      int fieldWidth = (form.width << 2) / 5;
      opponentField = new TextField2("对手:", font, fieldWidth);
      // targetId must be set before the form is built; it is read only here.
      opponentField.text = targetId;
      messageField = new TextField2("留言:", font, fieldWidth);
      messageField.text = message;
      Button send = new Button("发送", font);
      form.addItem(opponentField);
      form.addItem(messageField);
      form.addItem(send);
      form.setCommandItem(send);
      form.setFocus(0);
      addWidget(form);
   }

   // the inline error (code 3001) under the form
   public final void paint(Graphics g) {
      super.paint(g);
      if (error != null) {
         g.setFont(font);
         g.setColor(0xFF0000);
         // The error sits just below the last row: form top, plus the first-row offset, plus the
         // height of the rows.
         g.drawString(error, width / 2, form.top + form.firstRowOffset + form.contentHeight, Graphics.HCENTER | Graphics.TOP);
      }
   }

   public final void onKeyAction() {
      super.onKeyAction();
      form.update();
   }

   public final void onItemEvent(Object source, int index) {
      // Indices follow addItem order: 0 the opponent field, 1 the message field, 2 the send
      // button.
      if (index == 0) {
         GameMain.getInstance().openInput((byte) mode);
      } else if (index == 1) {
         // Only the message editor is preloaded with the current text.
         InputScreen.pendingText = message;
         GameMain.getInstance().openInput((byte) 13);
      } else {
         error = null;
         GameMain.showWaiting();
         new AddFriendRequestThread(this).start();
      }
   }

   public final void onResult(InputScreen s, byte state) {
      // A returned state equal to mode means the opponent field; any other state is taken as the
      // message editor.
      if (state == mode) {
         opponentField.text = s.getTextField().getString();
      } else {
         // The static message is kept in step, so a later form starts with it.
         message = messageField.text = s.getTextBox().getString();
      }
   }

   public final void onBack() {
      GameMain.gameState.screenId = 7;
   }

   static String getUserId(SearchFormScreen s) {
      // The screen argument is ignored; the id comes from the signed-in player.
      return GameMain.selfInfo.id;
   }

   static void showError(SearchFormScreen s, String message) {
      s.error = message;
   }
}
