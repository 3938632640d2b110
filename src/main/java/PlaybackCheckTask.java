/*
 * On its own thread, pauses briefly, writes the owner's song tags, turns any Alert on screen into
 * a success or error message, and ends the owner's edit on every path.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

final class PlaybackCheckTask extends Thread {
	
	private ListBoxControl owner;
	
	private final String fileName;
	
	PlaybackCheckTask(final ListBoxControl owner, final String fileName) {
		this.owner = owner;
		this.fileName = fileName;
	}

	public final void run() {
		try {
			Thread.sleep(500L);
		} catch (Exception exception) { }
		
		boolean written;
		
		// The suffix check is case-sensitive, so only lowercase ".wma" names take the WMA writer.
		if (fileName.endsWith(".wma")) {
			written = ProgressSource.writeWmaTags(ListBoxControl.songOf(owner));
		} else {
			written = ProgressSource.writeTags(ListBoxControl.songOf(owner));
		}
		
		Displayable display = Navigator.getDisplay().getCurrent();
		
		if (display instanceof Alert) {
			final Alert alert = (Alert) display;
			alert.setIndicator(null);
			
			if (written) {
				alert.setType(AlertType.CONFIRMATION);
				alert.setString(LyricsReader.lines[204]);
				// Success closes itself after two seconds; failure stays on screen until
				// dismissed.
				alert.setTimeout(2000);
			} else {
				alert.setString(LyricsReader.lines[205]);
				alert.setType(AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
			}
		}
		ListBoxControl.finishEdit(owner);
	}
}
