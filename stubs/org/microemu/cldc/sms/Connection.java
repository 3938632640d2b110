/*
 * Stand-in for the phone's SMS service (JSR-120), which MicroEmulator 2.0.4 lacks. Connector.open("sms://<number>")
 * reaches this class through MicroEmulator's lookup of org.microemu.cldc.<scheme>.Connection. It returns a
 * MessageConnection that "sends" a TextMessage by appending it, with its number, to an outbox file that a run
 * can read: ${user.home}/.microemulator/sms-outbox.txt (or the file named by -Dstandin.sms.outbox), UTF-8,
 * one message per line: "sms://<number>\t<text>" (a line break in the text is written as "\n").
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    private String address;
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        Connection c = new Connection();
        if (!name.startsWith("sms://") || name.length() <= 6) {
            throw new IllegalArgumentException("sms://<number> expected: " + name);
        }
        c.address = name;
        return c;
    }

    /** The file that the sent messages go to. */
    public static File outbox() {
        String f = System.getProperty("standin.sms.outbox");
        if (f != null) {
            return new File(f);
        }
        return new File(System.getProperty("user.home"), ".microemulator/sms-outbox.txt");
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new Text(address);
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!(msg instanceof Text)) {
            throw new IllegalArgumentException("not a message of this connection");
        }
        Text t = (Text) msg;
        if (t.address == null || t.address.length() <= 6) {
            throw new IllegalArgumentException("no number");
        }
        String text = t.text == null ? "" : t.text;
        StringBuffer line = new StringBuffer(t.address).append('\t');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            line.append(c == '\n' ? "\\n" : c == '\r' ? "" : String.valueOf(c));
        }
        line.append('\n');
        File f = outbox();
        synchronized (Connection.class) {
            f.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(f, true);
            try {
                out.write(line.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    public void close() throws IOException {
        closed = true;
    }

    static final class Text implements TextMessage {
        String address;
        String text;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
