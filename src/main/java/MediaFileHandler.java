/*
 * Opens media by file extension and handles the picture view's menu, alongside FileConnection
 * helpers that rename, delete, scan and write files. openMedia turns an audio file into a one-item
 * playlist, loads .m3u playlists, shows images in a new view panel whose context menu reports to
 * onEvent, and installs .tsk skin archives. Failures are reported through the given dialog when it
 * is non-null. lastPath, set by openMedia, is what onEvent falls back to when the current view has
 * no path property.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class MediaFileHandler implements Callback2 {

	private boolean busy = false;
	
	// path of the file last passed to openMedia
	private String lastPath = null;
	
	/**
	 * Opens a file according to its extension.
	 * 
	 * @return false if the format is not supported or the skin could not be
	 *         installed
	 */
	public final boolean openMedia(String path, ListDialog dialog) {
		// Kept so onEvent can still name the picture when the view carries no path property.
		lastPath = path;
		boolean success = true;
		int dot = path.lastIndexOf('.');
		boolean handled = false;
		if (dot > 0) {
			handled = true;
			// The appended '|' makes a match cover the whole extension, so ".mp" cannot match
			// ".mp3|". Lists are tested with indexOf > 0, so a match at index 0 does not count;
			// the literal lists here start with '*', which puts every entry past index 0. Example:
			// "x.JPG" gives ".jpg|", found at index 1 of "*.jpg|*.bmp|*.png|".
			String ext = path.substring(dot).toLowerCase() + '|';
			int start = path.lastIndexOf('/') + 1;
			if (Settings.audioFormats.indexOf(ext) > 0) {
				SongInfo item = new SongInfo();
				// fields[1] gets the file name after the last '/' and fields[0] the full path; the
				// playlist is given a path under the storage data folder before being handed to
				// Config.
				item.fields[1] = path.substring(start, path.length());
				item.fields[0] = path;
				Playlist playlist = new Playlist();
				playlist.setPath(Settings.storagePath + "data/"
						+ "Default.db");
				playlist.addItem(item);
				playlist.setCurrentIndex(-1);

				Config.getInstance().setItemMode(true);
				Config.getInstance().setView((ViewPanel) null);
				Config.getInstance().clearList();
				Config.getInstance().setPlaylist(playlist);
				Config.getInstance().setIndex(0);
				Config.getInstance().showScreen(Config.screens[0]);
			} else if ("*.m3u|".indexOf(ext) > 0) {
				Playlist playlist = new Playlist(path);
				playlist.setCurrentIndex(-1);
				Config.getInstance().setPlaylist(playlist);
				Config.getInstance().setIndex(0);
				Config.getInstance().showScreen(Config.screens[0]);
			} else if ("*.jpg|*.bmp|*.png|".indexOf(ext) > 0) {
				Config.getInstance().setItemMode(false);
				ViewPanel vp = new ViewPanel("GRPH", Config.getInstance().getView());
				// Draw mode is customBackground's absolute value minus one, floored at 0. This
				// mirrors onEvent, which stores the chosen option's index plus one.
				vp.setDrawMode(Math.max(Math.abs(Settings.customBackground) - 1, 0));
				Config.getInstance().pushView(vp);
				vp.setProperty("path", path);

				ImageCache.setCacheMode(0);
				Image img = ImageCache.loadImage(path, false);
        // The context menu is offered only for images of at most dim² pixels, where dim is the
        // larger screen side but at least 320. On a 240x320 screen, a 320x320 image (102400
        // pixels) qualifies and a 640x480 one (307200) does not.
        int dim = Math.max(Math.max(Navigator.getInstance().getWidth(), Navigator.getInstance().getHeight()), 320);
        vp.setRightMenu(null);
				if (img != null) {
					vp.setIcon(img);
					if (img.getWidth() * img.getHeight() <= dim * dim) {
						ScrollableMenu contextMenu = MenuFactory
								.getMenu("GRPH");
						contextMenu.addListener(this);
						vp.setRightMenu(contextMenu);
						ScrollableMenu opts = MenuFactory.items[89].getSubmenu();

						int num = opts.size();
						// Hides the option matching the current draw mode and shows every other
						// one; onEvent later reads the hidden one back as the chosen mode.
						for (int i = 0; i < num; ++i) {
							Widget w = opts.getItem(i);
							if (w == null)
								continue;
							if (i == vp.getDrawMode())
								w.setHidden(true);
							else
								w.setHidden(false);
						}
					}
					vp.resetBackColor(0xff000000);
				} else
					ImageCache.removeImage(path);
				vp.fireEvent();
			} else if ("*.gif|".indexOf(ext) > 0 || "*.txt|".indexOf(ext) > 0) {
				// known format, nothing is opened for it here
			} else if ("*.tsk|".indexOf(ext) > 0) {
				try {
					TskArchive archive = new TskArchive(path);
					// A failed extraction (a count of 0 or less) and a failed theme load both
					// become an IOException, so one catch shows the error. handled stays true, so
					// the unsupported-format message below is not shown as well.
					if (archive.extractTo(Settings.storagePath + "skin/") > 0) {
						System.out.println(Settings.storagePath + "skin/"
								+ archive.getPackName() + "/skin.xml");
						if (SkinLoader.loadTheme(Settings.storagePath
								+ "skin/" + archive.getPackName() + "/skin.xml")) {
							Config.getInstance().savedTitle = null;
							Config.getInstance().rebuild();
							Config.getInstance().showScreen(Settings.screenIndex);
						} else
							throw new IOException();
					} else
						throw new IOException();
				} catch (IOException ex) {
					if (dialog != null) {
						dialog.setText(LyricsReader.lines[113]);
						dialog.setItems((String[]) null);
						dialog.setMessage("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u043a\u0438\u043d");
						dialog.setButtons(2);
						dialog.setAutoClose(true);
						dialog.fireEvent();
					}
					success = false;
				}
			} else
				handled = false;
		}

		// Reached when the path has no dot past index 0 or the extension matches no branch; the
		// gif and txt branch counts as handled and returns true without opening anything.
		if (!handled) {
			if (dialog != null) {
				dialog.setText(LyricsReader.lines[113]);
				dialog.setItems((String[]) null);
				dialog.setMessage("\u041d\u0435\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u043c\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0444\u0430\u0439\u043b\u0430");
				dialog.setButtons(2);
				dialog.setAutoClose(true);
				dialog.fireEvent();
			}
			success = false;
		}
		return success;
	}

	public final void onEvent(final PixelBuffer event) {
		if (event.getValue() instanceof MenuItem) {
			MenuItem item = (MenuItem) event.getValue();
			// These two items forward events with codes -201 and -202 for the current view to
			// Config.handleEvent.
			if (item == MenuFactory.items[87]) {
				Config.getInstance().handleEvent(new PixelBuffer(Config.getInstance().getView(), -201, 1));
				return;
			}
			if (item == MenuFactory.items[88]) {
				Config.getInstance().handleEvent(new PixelBuffer(Config.getInstance().getView(), -202, 1));
				return;
			}
			if (item == MenuFactory.items[90]) {
				ScrollableMenu opts = MenuFactory.items[89].getSubmenu();
				// customBackground becomes the hidden option's index plus one, or 2 when none is
				// hidden. For example, option 0 hidden gives 1, which openMedia turns back into
				// draw mode 0.
				Settings.customBackground = 2;
				if (opts != null) {
					for (int i = 0; i < opts.size(); ++i)
						if (opts.getItem(i).isHidden()) {
							Settings.customBackground = i + 1;
							break;
						}
				}
				Object shown = Config.getInstance().getView().getProperty("path"); // the picture stepped to
				Settings.customBackgroundImage = shown instanceof String ? (String) shown : lastPath;
				MenuFactory.items[105].setHidden(true);
				Config.getInstance().refreshDisplay();
				return;
			}

			// Picking a draw-mode option hides it, shows the others and redraws the current view
			// in mode i, its position in the submenu.
			if (item.getParentMenu() == MenuFactory.items[89].getSubmenu()) {
				ScrollableMenu opts = MenuFactory.items[89].getSubmenu();
				ViewPanel vp = Config.getInstance().getView();
				if (opts != null) {
					for (int i = 0; i < opts.size(); ++i) {
						Widget w = opts.getItem(i);
						if (w == item) {
							w.setHidden(true);
							if (vp != null) {
								vp.setDrawMode(i);
								vp.fireEvent();
							}
						} else
							w.setHidden(false);
					}
				}
			}
		}

	}

	/**
	 * Renames every path part of oldName that differs from newName.
	 * 
	 * @return the old name and the name reached after renaming
	 */
	public final String[] computeRename(String oldName, String newName) {
		// A null or unchanged name returns the old name twice and renames nothing.
		if ((newName == null) || (oldName == null) || oldName.equals(newName)) {
			return new String[] { oldName, oldName };
		}

		int oldPos = oldName.indexOf('/') + 3;
		int newPos = newName.indexOf('/') + 3;

		String newRootName = oldName.substring(0, oldPos);

		int oldPartPos = oldPos;
		int newPartPos = newPos;
		while ((oldPos < oldName.length()) && (newPos < newName.length())
				&& ((oldPos = oldName.indexOf('/', oldPos)) >= 0)
				&& ((newPos = newName.indexOf('/', newPos)) >= 0)) {
			String newPart = newName.substring(newPartPos, newPos++);
			String oldPart = oldName.substring(oldPartPos, ++oldPos);
			oldPartPos = oldPos;
			newPartPos = newPos;
			if (oldPart.equals(newPart + '/')) {
				newRootName += oldPart;
			} else {
				if (renameFile(newRootName + oldPart, newPart)) {
					newRootName += newPart + '/';
				} else {
					newRootName += oldPart;
				}
			}
		}

		// The part after the final '/' is then renamed under the folder path reached, and the
		// result records whether that rename took effect.
		newPos = newName.lastIndexOf('/') + 1;
		oldPos = oldName.lastIndexOf('/') + 1;
		if ((newPos > 0) && (oldPos > 0)) {
			String newPart = newName.substring(newPos);
			String oldPart = oldName.substring(oldPos);
			if (renameFile(newRootName + oldPart, newPart)) {
				newRootName += newPart;
			} else {
				newRootName += oldPart;
			}
		}

		return new String[] { oldName, newRootName };
	}

	/**
	 * Rename existing file
	 * 
	 * @param fileName
	 *            file to be renamed
	 * @param newName
	 *            new file name without prefix
	 * @return true if file was succesfully renamed
	 */
	public static boolean renameFile(String fileName, String newName) {
		System.out.println("Rename: " + fileName + " to " + newName);
		if ((fileName == null) || (newName == null)) {
			return false;
		}
		if (fileName != null) {
			if (fileName.endsWith("/")) {
				int i = fileName.lastIndexOf('/', fileName.length() - 1);
				if (i < 8) {
					return false;
				}
			} else {
				int i = fileName.lastIndexOf('/');
				if ((i < 8) && !fileName.endsWith("/")) {
					return false;
				}
			}
		}
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(fileName);
			if (fc.exists()) {
				// FileConnection.rename takes a bare name, not a path, so the entry stays in its
				// folder; a missing entry returns false without renaming.
				fc.rename(newName);
			} else {
				fc.close();
				return false;
			}
		} catch (Exception ex) {
			Log.writeLog("Rename file: " + fileName + " to " + newName, false);
			Log.writeLog("Rename error: " + ex.getMessage(), false);
			try {
				fc.close();
			} catch (Exception e) {
			}
			return false;
		}
		try {
			fc.close();
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Delete lyric files.
	 */
	public final void deleteLyricFiles(SongInfo item) {
		busy = false;
		// Looks in the lyrics folder, the storage lyric folder and the song's own folder, which is
		// fields[0] up to its last '/'.
		String[] folders = { Settings.lyricsFolder,
				Settings.storagePath + "lyric/",
				item.fields[0].substring(0, item.fields[0].lastIndexOf('/') + 1) };
		for (int i = 0; i < folders.length; ++i) {
			String folder = folders[i];
			if (item != null) {
				String title = item.fields[2];
				String artist = item.fields[3];

				String file = item.fields[1];
				int dotIdx;
				// The file name loses its extension to serve as a base name, so "song.mp3" becomes
				// "song".
				if (((file != null) && ((dotIdx = file.lastIndexOf('.')) > 0))) {
					file = file.substring(0, dotIdx);
				}
				if (title != null) {
					title = StringUtil.sanitize(title).trim();
					if (title.length() <= 0) {
						title = null;
					}
				}
				// Without a usable title, the base name is used as the title, so "<base>.lrc" is
				// still tried below. With a title, the base name is tried here and the title-based
				// names follow.
				if (title == null) {
					title = file;
				} else {
					deleteFile(folder + file + ".lrc");
				}
				if (title != null) {
					if (artist != null) {
						artist = StringUtil.sanitize(artist).trim();
						if (artist.length() > 0) {
							// Both artist and title orders are tried; a name that does not exist
							// only makes deleteFile return false.
							deleteFile(folder + artist + '-' + title + ".lrc");
							deleteFile(folder + title + '-' + artist + ".lrc");
						}
					}
					deleteFile(folder + title + ".lrc");
				}

			}
		}
	}

	public final void deleteCoverFiles(SongInfo item) {
		busy = false;
		String[] folders = { Settings.coverFolder,
				Settings.storagePath + "cover/" };
		for (int i = 0; i < folders.length; ++i) {
			// The two cover folders also get their artist/ and album/ entries removed; the song's
			// own folder gets only the .jpg and .idx names.
			deleteAssociatedFiles(item, folders[i], true);
		}
		deleteAssociatedFiles(item, item.fields[0].substring(0, item.fields[0]
				.lastIndexOf('/') + 1), false);
	}

	private void deleteAssociatedFiles(SongInfo item, String folder,
			boolean tryDeleteAdditionalFolders) {
		if (item == null) {
			return;
		}
		String artist = item.fields[3];
		String album = item.fields[4];

		String file = item.fields[1];
		int dotIdx;
		if (((file != null) && ((dotIdx = file.lastIndexOf('.')) > 0))) {
			file = file.substring(0, dotIdx);
		}
		// Candidate names are the base name with .jpg and .idx, then the sanitized artist and
		// album names with .jpg; names that are empty after trimming are skipped.
		deleteFile(folder + file + ".jpg");
		deleteFile(folder + file + ".idx");

		if (artist != null) {
			artist = StringUtil.sanitize(artist).trim();
			if (artist.length() > 0) {
				deleteFile(folder + artist + ".jpg");
				if (tryDeleteAdditionalFolders) {
					deleteFile(folder + "artist/" + artist);
				}
			}
		}
		if (album != null) {
			album = StringUtil.sanitize(album).trim();
			if (album.length() > 0) {
				deleteFile(folder + album + ".jpg");
				if (tryDeleteAdditionalFolders) {
					deleteFile(folder + "album/" + album);
				}
			}
		}
	}

	public static boolean deleteFile(String fileName) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(fileName);
			// Any failure, including a missing file, gives false. Close errors, among them a null
			// connection when open failed, are swallowed in finally.
			fc.delete();
			return true;
		} catch (Exception ex) {
			return false;
		} finally {
			try {
				fc.close();
			} catch (Exception ex1) {
			}
		}
	}

	/**
	 * Scan folder recursively.
	 * 
	 * @param list
	 *            list to add files
	 * @param folder
	 *            starting folder
	 */
	public final void scanDirectory(Playlist list, String folder) {
		FileConnection fc = null;
		Enumeration content;
		try {
			fc = (FileConnection) Connector.open(folder);
			// Directories are listed and their connection closed before recursing, so no
			// connection stays open during the walk. Each entry name is appended to the folder
			// URL, which relies on list() ending folder names with '/'.
			if (fc.isDirectory()) {
				content = fc.list();
				fc.close();
				while (content.hasMoreElements()) {
					scanDirectory(list, folder
							+ (String) content.nextElement());
				}
			} else {
				String file = fc.getName();
				fc.close();
				int dotIdx;
				if ((dotIdx = file.lastIndexOf('.')) > 0) {
					String ext = (file.substring(dotIdx) + '|').toLowerCase();
					// A file is added when its extension is in audioFormats past index 0 and found
					// nowhere in audioFormatFilters; fields[0] is its full URL and fields[1] its
					// name.
					if (Settings.audioFormats.indexOf(ext) > 0
							&& Settings.audioFormatFilters.indexOf(ext) < 0) {
						SongInfo item = new SongInfo();
						item.fields[1] = file;
						item.fields[0] = folder;
						list.addItem(item);
					}
				}
			}
		} catch (Exception ex) {
			try {
				fc.close();
			} catch (Exception ex1) {
			}
		}
		return;
	}

	public static boolean writeTextFile(String fName, String text, boolean append) {
		System.out.println("Write to " + fName);
		FileConnection fconn = null;
		OutputStream os = null;
		try { // create it if not there
			fconn = (FileConnection) Connector.open(fName,
					Connector.READ_WRITE);
			// A UTF-16LE byte-order mark is written for a new or replaced file but not when
			// appending to an existing one, matching the UTF-16LE bytes written below.
			byte[] bom = { (byte) 0xFF, (byte) 0xFE };
			if (fconn.exists()) { // append or delete old and create new
				if (append) {
					bom = null;
				} else {
					fconn.delete();
					fconn.create();
				}
			} else {
				fconn.create();
			}
			// The stream opens at the current file size, which is the end of an appended file or 0
			// for a new one.
			os = fconn.openOutputStream(fconn.fileSize());
			if (bom != null) {
				os.write(bom);
			}
			// Text not ending in \r, \n or \r\n gets \r\n, so each appended text starts on a new
			// line.
			if ((!text.endsWith("\r\n")) && (!text.endsWith("\r"))
					&& (!text.endsWith("\n"))) {
				text += "\r\n";
			}
			byte[] bytes = EncodingReader.encodeUtf16LE(text, 0, text.length());
			os.write(bytes);
		} catch (Exception e) {
			System.out.println("WriteTOFileError!" + e.getMessage());
			return false;
		} finally {
			if (fconn != null) {
				if (os != null) {
					try {
						os.close();
					} catch (Exception e2) {
					}
				}
				try { // close connection
					fconn.close();
				} catch (Exception e3) {
				}
			}
		}
		return true;
	}

	public static boolean fileExists(String fileName) {
		FileConnection fconn = null;
		boolean result = false;
		try {
			fconn = (FileConnection) Connector.open(fileName,
					Connector.READ_WRITE);
			// Any failure to open reports the file as missing.
			result = fconn.exists();
			fconn.close();
		} catch (Exception e) {

		}
		return result;
	}
}
