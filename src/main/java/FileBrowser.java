/*
 * Presents a file-system browser as an implicit List that starts at a virtual root listing the
 * file-system roots and moves into directories by appending entry names to currentPath. The
 * constructor chooses one of two modes. Mode 0 lists folders and accepted audio files, lets the
 * user mark entries, and hands the marked paths to Config for playback. Mode 1 lists folders only,
 * writes the chosen path into the caller's TextField and then returns to the caller's screen.
 * refresh rebuilds the list from currentPath, and commandAction changes currentPath or the marks
 * and then either calls refresh or leaves through Navigator.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

public final class FileBrowser extends List implements CommandListener {
	
	/**
	 * Four frames cut from one strip image. Frames 0 and 1 are the unmarked and marked look of
	 * roots, folders and the parent entry, and frames 2 and 3 are the same for audio files. A mark
	 * is stored only as which frame an entry shows.
	 */
	private Image[] icons;
	
	/**
	 * Indexed by role in commandAction: 0 opens the selected folder or goes up, 1 goes up or
	 * leaves, 2 and 3 pass the marked paths to Config.playFiles with playNow false or true, 4 to 6
	 * mark all, invert and unmark, 7 leaves, and 8 fills the text field and leaves.
	 */
	private Command[] commands;
	
	private TextField textField;
	
	/**
	 * Kept with a leading and trailing '/', for example "/E:/Music/". The value "/" alone stands
	 * for the list of roots rather than a real directory.
	 */
	private String currentPath;
	
	private String parentLabel;
	
	private Displayable returnScreen;
	
	/**
	 * 0 for playback browsing and 1 for picking a path into textField; refresh and init branch on
	 * it.
	 */
	private int mode;

	public FileBrowser() {
		super(LyricsReader.lines[16], List.IMPLICIT);
		this.currentPath = "/";
		this.parentLabel = "..";
		this.mode = 0;
		this.icons = new Image[4];
		
		this.commands = new Command[] {
				new Command(LyricsReader.lines[73], Command.EXIT, 0),
				new Command(LyricsReader.lines[4], Command.SCREEN, 1),
				new Command(LyricsReader.lines[16], Command.SCREEN, 2),
				new Command(LyricsReader.lines[74], Command.SCREEN, 3),
				new Command(LyricsReader.lines[85], Command.SCREEN, 4),
				new Command(LyricsReader.lines[86], Command.SCREEN, 5), 
				new Command(LyricsReader.lines[87], Command.SCREEN, 6),
				new Command(LyricsReader.lines[3], Command.SCREEN, 7),
				new Command(LyricsReader.lines[2], Command.SCREEN, 8)
		};
		
		this.textField = null;
		this.returnScreen = null;
		this.init();
	}
	
	/**
	 * Path-picking mode: the chosen path goes into textField and control returns to returnScreen.
	 */
	public FileBrowser(Displayable returnScreen, TextField textField) {
		super(LyricsReader.lines[171], List.IMPLICIT);
		this.currentPath = "/";
		this.parentLabel = "..";
		this.mode = 0;
		this.icons = new Image[4];
		this.commands = new Command[] {
				new Command(LyricsReader.lines[73], Command.EXIT, 0),
				new Command(LyricsReader.lines[4], Command.SCREEN, 1),
				new Command(LyricsReader.lines[16], Command.SCREEN, 2),
				new Command(LyricsReader.lines[74], Command.SCREEN, 3),
				new Command(LyricsReader.lines[85], Command.SCREEN, 4),
				new Command(LyricsReader.lines[86], Command.SCREEN, 5), 
				new Command(LyricsReader.lines[87], Command.SCREEN, 6),
				new Command(LyricsReader.lines[3], Command.SCREEN, 7),
				new Command(LyricsReader.lines[2], Command.SCREEN, 8)
		};
		
		this.textField = textField;
		this.returnScreen = returnScreen;
		this.mode = 1;
		this.init();
	}

	private void init() {
		// If the strip cannot be loaded, the icons stay null and entries are appended without
		// images.
		try {
			final Image image = Image.createImage("/img/folder.png");
			// The strip holds four equal frames side by side, so each frame is a quarter of the
			// width.
			final int width = image.getWidth() >> 2;
			final int height = image.getHeight();
			
			for (int i = 0; i < icons.length; i++) {
				icons[i] = Image.createImage(image, i * width, 0, width, height, Sprite.TRANS_NONE);
			}
		} catch (Exception e) { }
		
		try {
			this.refresh();
		} catch (Exception e) { }
		
		// Browsing mode gets every command except the last one; path-picking mode gets only open,
		// leave and fill-text-field.
		if (mode == 0) {
			for (int i = 0; i < commands.length - 1; i++) {
				this.addCommand(commands[i]);
			}
		} else {
			this.addCommand(commands[0]);
			this.addCommand(commands[7]);
			this.addCommand(commands[8]);
		}
		
		this.setCommandListener(this);
	}
	
	private void refresh() {
		this.deleteAll();
		
		// At the virtual root there is no parent entry, only the roots.
		if (this.currentPath.equals("/")) {
			for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
				this.append((String) e.nextElement(), icons[0]);
			}
			return;
		}
		
		this.append(parentLabel, icons[0]);
		Enumeration e = null;
		FileConnection connection = null;
		
		try {
			connection = (FileConnection) Connector.open("file://" + currentPath, Connector.READ);
			e = connection.list();
			connection.close();
		} catch (Exception exception) {
			// A failure is logged and leaves only the parent entry in the list, so the user can
			// still go up.
			Log.writeLog(exception.getMessage(), false);
		} finally {
			try {
				connection.close();
			} catch (Exception exception) { }
		}
		
		if (e != null) {
			String entry;
			while (e.hasMoreElements()) {
				entry = (String) e.nextElement();
				
				// Names ending in '/' are directories and are shown in both modes.
				if (entry.endsWith("/")) {
					this.append(entry, icons[0]);
				} else if (mode <= 0) {
					int point = entry.lastIndexOf('.');
					
					// point > 0 skips names with no dot and names whose only dot is the first
					// character.
					if (point > 0) {
						// The extension plus '|' is matched as a delimited token. For example
						// "Song.MP3" gives ".mp3|", which must appear in Settings.audioFormats
						// after its first character and must not appear in
						// Settings.audioFormatFilters.
						String extension = entry.substring(point).toLowerCase() + "|";
						
						if (Settings.audioFormats.indexOf(extension) > 0) {
							if (Settings.audioFormatFilters.indexOf(extension) < 0) {
								this.append(entry, icons[2]);
							}
						}
					}
				}
			}
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		int selectedIndex = this.getSelectedIndex();
		
		if (command == List.SELECT_COMMAND) {
			if (this.getString(selectedIndex) == parentLabel) {
				// Cuts the path after its second-to-last '/': "/E:/Music/" becomes "/E:/", and
				// "/E:/" becomes "/", which refresh shows as the roots.
				currentPath = currentPath.substring(0, currentPath.lastIndexOf('/', currentPath.length() - 2) + 1);
				
				try {
					this.refresh();
				} catch (Exception e) { }
			} else if (mode > 0) {
				commandAction(commands[0], displayable);
			} else if (this.getImage(selectedIndex) == icons[0]) {
				this.set(selectedIndex, this.getString(selectedIndex), icons[1]);
			} else if (this.getImage(selectedIndex) == icons[1]) {
				this.set(selectedIndex, this.getString(selectedIndex), icons[0]);
			} else if (this.getImage(selectedIndex) == icons[2]) {
				this.set(selectedIndex, this.getString(selectedIndex), icons[3]);
			} else if (this.getImage(selectedIndex) == icons[3]) {
				this.set(selectedIndex, this.getString(selectedIndex), icons[2]);
			}
		} else {

			// Goes up from the parent entry, descends into a folder by appending its name (for
			// example "/" plus "E:/"), and ignores files.
			if (command == commands[0]) {
				if (getString(selectedIndex) == parentLabel) {
					currentPath = currentPath.substring(0, currentPath.lastIndexOf('/', currentPath.length() - 2) + 1);
				} else if (this.getString(selectedIndex).endsWith("/")) {
					currentPath += this.getString(selectedIndex);
				} else {
					return;
				}

				try {
					this.refresh();
				} catch (Exception e) { }
				return;
				
			} else if (command == commands[1]) {
				// Goes up one level, or leaves the browser through Navigator when already at the
				// root.
				if (!"/".equals(currentPath)) {
					currentPath = currentPath.substring(0, currentPath.lastIndexOf('/', currentPath.length() - 2) + 1);
					
					try {
						this.refresh();
					} catch (Exception e) { }
				} else {
					Navigator.getInstance().back();
				}
				return;
			} else if (command == commands[2]) {
				finishSelection(false);
				return;
			} else if (command == commands[3]) {
				finishSelection(true);
				return;
			} else if (command == commands[4]) {
				// Marks every unmarked entry except the parent entry.
				for (int i = 0; i < this.size(); i++) {
					if (getString(i) != parentLabel) {
						if (this.getImage(i) == icons[0]) {
							this.set(i, this.getString(i), icons[1]);
						} else if (this.getImage(i) == icons[2]) {
							this.set(i, this.getString(i), icons[3]);
						}
					}
				}
				return;
				
			} else if (command == commands[5]) {
				// Inverts every mark except on the parent entry.
				for (int i = 0; i < this.size(); i++) {
					if (getString(i) != parentLabel) {
						if (this.getImage(i) == icons[0]) {
							this.set(i, this.getString(i), icons[1]);
						} else if (this.getImage(i) == icons[1]) {
							this.set(i, this.getString(i), icons[0]);
						} else if (this.getImage(i) == icons[2]) {
							this.set(i, this.getString(i), icons[3]);
						} else if (this.getImage(i) == icons[3]) {
							this.set(i, this.getString(i), icons[2]);
						}
					}
				}
				return;
			} else if (command == commands[6]) { 
				for (int i = 0; i < this.size(); i++) {
					if (this.getString(i) != parentLabel) {
						if (this.getImage(i) == icons[1]) {
							this.set(i, this.getString(i), icons[0]);
						} else if (this.getImage(i) == icons[3]) {
							this.set(i, this.getString(i), icons[2]);
						}
					}
				}
				return;
			} else if (command == commands[7]) {
				// leaves the browser without touching the text field
			} else if (command == commands[8]) {
				// Fills the field with currentPath minus its leading '/', plus the selected name;
				// when the parent entry is selected, only the directory is used. For example
				// "/E:/Music/" with "Rock/" selected gives "E:/Music/Rock/".
				if (textField != null && currentPath != null && currentPath.length() > 0) {
					String string = currentPath.substring(1);
					
					if (this.getString(selectedIndex) == parentLabel) {
						textField.setString(string);
					} else {
						textField.setString(string += this.getString(selectedIndex));
					}
				}
			} else {
				return;
			}
		
			// Reached only by commands 7 and 8; every other branch returns earlier.
			returnToCaller();
		}
	}

	/**
	 * Goes to the screen given to the path-picking constructor, or back one step when there is
	 * none, as in browsing mode.
	 */
	private void returnToCaller() {
		if (returnScreen != null) {
			Navigator.getInstance().navigateTo(returnScreen);
		} else {
			Navigator.getInstance().back();
		}
	}

	/**
	 * Gathers every marked entry, folders included, as full file URLs in list order, then leaves
	 * the browser and passes them to Config.playFiles with playNow.
	 */
	private void finishSelection(boolean playNow) {
		Vector paths = new Vector();
		
		for (int i = 0; i < this.size(); i++) {
			if (this.getImage(i) == icons[1] || this.getImage(i) == icons[3]) {
				// A root named exactly "/" is skipped.
				if (!"/".equals(this.getString(i))) {
					paths.addElement("file://" + currentPath + this.getString(i));
				}
			}
		}
		
		String[] pathArray = new String[paths.size()];
		paths.copyInto(pathArray);
		// The browser is left before playback is requested.
		Navigator.getInstance().back();
		Config.getInstance().playFiles(pathArray, playNow);
	}

}
