/*
 * Shows modal alerts that go back to the previous screen when any command is chosen. It also
 * echoes each log line to standard output and, when forced is false, appends it with a millisecond
 * timestamp to a log file under the storage path. The file connection and its stream are static
 * and opened lazily on the first unforced write; a true forced flag skips the file entirely.
 */
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class Log implements CommandListener {

	private Log() {

	}

	public static void showAlert(String message, String messageType) {
		Alert alert1 = new Alert(message, messageType, null, AlertType.INFO);
		// A fresh instance is the listener, so any command on the alert just navigates back.
		alert1.setCommandListener(new Log());
		alert1.setTimeout(Alert.FOREVER);

		Navigator.getInstance().show(alert1);
	}

	public final void commandAction(Command paramCommand, Displayable paramDisplayable) {
		Navigator.getInstance().back();
	}

	// ~~~~~~~~ file log ~~~~~~~~~
	private static FileConnection logFile = null;

	private static OutputStream logStream = null;

	public static void writeLog(String str, boolean forced) {
		System.out.println(str);
		if (!forced) {
			try {
				// The stream is only rebuilt when the connection is missing or closed, so later
				// writes reuse the same stream.
				if (logFile == null || !logFile.isOpen()) {
					Playlist.createDirectories(Settings.storagePath + "log/");
					logFile = (FileConnection) Connector.open(Settings.storagePath + "log/LOG.txt");
					// Any earlier log is deleted before create, so each reopen starts an empty
					// file and the fileSize offset is zero.
					if (logFile.exists()) {
						logFile.delete();
					}
					logFile.create();
					logStream = logFile.openOutputStream(logFile.fileSize());

				}
				logStream.write(("[" + System.currentTimeMillis() + "]" + str + "\r\n").getBytes());
			} catch (Exception e) {
				;
			}
		}
	}
}
