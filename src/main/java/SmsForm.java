/*
 * Lets the user enter a phone number and a message. OK sends the message as an SMS through the
 * Wireless Messaging API, HELP asks the platform to dial the number, and Cancel simply leaves. The
 * form returns through the Navigator unless the send fails.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsForm extends Form implements CommandListener {
    /**
     * The number field allows up to 64 characters and the message field up to 70.
     */
    private TextField numberField = new TextField(LyricsReader.lines[212],
                                                  null,
                                                  64,
                                                  TextField.PHONENUMBER);
    private TextField messageField = new TextField(LyricsReader.lines[213],
                                                   "",
                                                   70,
                                                   TextField.ANY);
    public SmsForm() {
        super(LyricsReader.lines[50]);
        append(numberField);
        append(messageField);
        addCommand(new Command(LyricsReader.lines[214], Command.OK, 0));
        addCommand(new Command(LyricsReader.lines[215], Command.HELP, 0));
        addCommand(new Command(LyricsReader.lines[3], Command.CANCEL, 1));
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable s) {
        if (c.getCommandType() == Command.OK) {
            // A failed send shows an alert and returns early, so the form stays open with its
            // input intact.
            if (!sendSms(numberField.getString(), messageField.getString())) {
                Log.showAlert(LyricsReader.lines[50], LyricsReader.lines[106]);
                return;
            }
        } else if (c.getCommandType() == Command.HELP) {
            // A refused or unsupported call request is ignored, and the form still navigates back.
            try {
                ((MIDlet)TTPod.getInstance())
                    .platformRequest("tel:" + numberField.getString());
            } catch (Exception e) {
            }
        }
        Navigator.getInstance().back();
    }

    public static boolean sendSms(String number, String text) {
        MessageConnection messageCon = null;
        String dest = "sms://" + number;
        try {
            messageCon = (MessageConnection) Connector.open(dest);
            TextMessage message;
            message = (TextMessage) messageCon.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            messageCon.send(message);
            return true;
        } catch(Exception e) {
        } finally {
            // Close the connection.
            try { messageCon.close(); } catch(Exception e) {}
        }
        // Reached after any exception. If the open failed, messageCon is still null, and the close
        // in finally throws and is swallowed.
        return false;
    }
}
