/*
 * Shows native LCDUI input screens over the game canvas and reports the result. setState uses the
 * state code to pick either a form holding one text field with a size and constraint, or a full
 * text box. It makes that screen current when GameMain.displayReady is set. OK returns to the
 * canvas in full-screen mode and passes this object and the state to the listener; Cancel only
 * returns to the canvas. The form, text box, text field and alert are created on first use and
 * reused afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class InputScreen implements CommandListener, ItemCommandListener {
    /**
     * Called only after OK is accepted; when it is null, the result goes nowhere.
     */
    public InputListener listener;
    /**
     * The last code passed to setState; it is handed back to the listener so requests can be told
     * apart.
     */
    private byte state;
    private Command backCommand = new Command("返回", Command.BACK, 0);
    private Command okCommand = new Command("确定", Command.OK, 0);
    private Command cancelCommand = new Command("取消", Command.CANCEL, 0);
    private Form form;
    private TextBox textBox;
    private TextField textField;
    private Alert alert;
    /**
     * When non-null, it preloads the text box in states 9, 11, 13 and 14; setState never changes
     * it.
     */
    public static String pendingText = null;

    /**
     * Created once with this object as command listener, so OK and Cancel on the form reach
     * commandAction.
     */
    private Form getForm() {
        if (this.form == null) {
            this.form = new Form(null);
            this.form.setCommandListener(this);
        }

        return this.form;
    }

    public final TextBox getTextBox() {
        if (this.textBox == null) {
            this.textBox = new TextBox(null, null, 100, TextField.ANY);
            this.textBox.setCommandListener(this);
        }

        return this.textBox;
    }

    public final TextField getTextField() {
        if (this.textField == null) {
            this.textField = new TextField(null, null, 16, TextField.ANY);
        }

        return this.textField;
    }

    private Alert getAlert() {
        if (this.alert == null) {
            this.alert = new Alert(null);
        }

        return this.alert;
    }

    public final void setState(byte state) {
        this.state = state;
        // States 1, 4, 5 and 6 give 16-character free text; 3, 10 and 12 give a 16-character phone
        // number; 9, 11, 13 and 14 give a titled text box of up to 50 characters; 90 to 93 give
        // 100-character free text. Any other state, including 2, 7 and 8, keeps the form as it was
        // last set up.
        switch(state) {
            case 1:
            case 4:
            case 5:
            case 6:
                this.configureInput(null, 16, TextField.ANY);
                break;
            case 2:
            case 7:
            case 8:
            default:
                break;
            case 3:
            case 10:
            case 12:
                this.configureInput(null, 16, TextField.PHONENUMBER); // PHONENUMBER: MicroEmulator keeps NUMERIC within int range (no 11-digit phone)
                break;
            case 9:
            case 11:
            case 13:
            case 14:
                String title = "信息编辑";
                TextBox box = this.getTextBox();
                String initialText = "";
                box.setString(initialText);
                box.removeCommand(this.okCommand);
                box.removeCommand(this.backCommand);
                // The text is cleared before setMaxSize(50), so old text from an earlier session
                // is not carried over.
                this.textBox.setString("");
                this.textBox.setTitle(title);
                this.textBox.setMaxSize(50);
                if (pendingText != null) {
                    this.textBox.setString(pendingText);
                }

                this.textBox.addCommand(this.okCommand);
                this.textBox.addCommand(this.cancelCommand);
                break;
            case 90:
            case 91:
            case 92:
            case 93:
                this.configureInput(null, 100, TextField.ANY);
        }

        // Shows the text box for the text-box states and the form for every other state, including
        // states that skipped setup.
        switch(this.state) {
            case 9:
            case 11:
            case 13:
            case 14:
                if (GameMain.displayReady) {
                    Display.getDisplay(GameMain.midletInstance).setCurrent(this.getTextBox());
                }
                break;
            default:
                if (GameMain.displayReady) {
                    Display.getDisplay(GameMain.midletInstance).setCurrent(this.getForm());
                }
        }

    }

    /**
     * Rebuilds the form from scratch: it empties the form, resets the shared text field's limit
     * and contents, applies the constraints, then adds the commands and the field again.
     */
    private void configureInput(String text, int maxSize, int constraints) {
        this.getForm().deleteAll();
        this.form.removeCommand(this.okCommand);
        this.form.removeCommand(this.backCommand);
        this.getTextField().setMaxSize(maxSize);
        // The field is emptied before setConstraints, so leftover text cannot clash with the new
        // constraints, for example letters left behind when switching to a phone-number field.
        this.getTextField().setString("");

        try {
            // Any exception here is ignored, so the form is still built and shown.
            this.getTextField().setConstraints(constraints);
        } catch (Exception ignored) {
        }

        this.form.addCommand(this.okCommand);
        this.form.addCommand(this.cancelCommand);
        this.form.append(this.textField);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            String text;
            // The text is read from the text field whenever any earlier form state has created it;
            // otherwise it comes from the text box.
            if (this.textField != null) {
                text = this.textField.getString();
            } else {
                text = this.textBox.getString();
            }

            // A null text does nothing: the input screen stays on display and the listener is not
            // called.
            if (text != null) {
                boolean accepted;
                // A length is never negative, so this alert branch is never taken
                if (text.length() < 0) {
                    Form returnForm = this.form;
                    String message = "长度输入过短，正确输入为5-12位之间!";
                    String title = "错误";
                    this.getAlert().setTitle(title);
                    this.getAlert().setString(message);
                    this.getAlert().setTimeout(2000);
                    this.getAlert().setType(AlertType.INFO);
                    if (GameMain.displayReady) {
                        Display.getDisplay(GameMain.midletInstance).setCurrent(this.alert, returnForm);
                    }

                    accepted = false;
                } else {
                    accepted = true;
                }

                if (accepted) {
                    // The canvas is made current and full screen before the listener runs.
                    if (GameMain.displayReady) {
                        Display.getDisplay(GameMain.midletInstance).setCurrent(GameMain.canvas);
                        GameMain.canvas.setFullScreenMode(true);
                    }

                    if (this.listener != null) {
                        this.listener.onResult(this, this.state);
                    }

                }
            }
        } else if (command == this.cancelCommand && GameMain.displayReady) {
            // Cancel returns to the canvas without calling the listener.
            Display.getDisplay(GameMain.midletInstance).setCurrent(GameMain.canvas);
            GameMain.canvas.setFullScreenMode(true);
        }

    }

    public final void commandAction(Command command, Item item) {
        // Appends the item's label to the end of the text box contents.
        this.getTextBox().insert(item.getLabel(), this.getTextBox().size());
    }
}
