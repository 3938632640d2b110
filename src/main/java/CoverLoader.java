/*
 * Finds an album or artist cover for one song on a background thread and hands it to Config. run
 * first tries local image files once. If none is found and automatic loading or an explicit
 * request allows it, run queries a search server, saves the downloaded picture under the cover
 * folder and loads it back from there. The artistKey and albumKey fields record which stored
 * picture matched, and are shared by the index reader, the lookup helpers and the .idx writer at
 * the end of run. interrupt may be called from another thread; it stops the work by closing the
 * open stream and connection.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import org.xmlpull.v1.XmlPullParser;

public final class CoverLoader
	extends
		Thread
{
	public Image cover = null;
	/**
	 * Progress marker set by run: 0 for idle or interrupted, 1 for local lookup, 2 for network
	 * search, 3 when a cover was found and -1 when nothing was found.
	 */
	public int state = 0;
	private int width;
	private int height;
	/**
	 * Sent as maxcount in the search request; it is always 1 here.
	 */
	private int maxCount;
	// bit 1 keeps the artist key, bit 2 the album key, 0x8000 always rewrites the index file
	private int flags;
	/**
	 * localTried and searched let each stage run at most once per loader, so a repeated run skips
	 * stages that are already done. connectionOk turns false after a failed connection and blocks
	 * all later network steps.
	 */
	private boolean interrupted = false, delayStart = false, localTried = false, searched = false, connectionOk = true;
	public boolean searchRequested = false;
	/**
	 * Relative keys such as "artist/<name>" that name the stored picture which matched. They are
	 * read from the .idx file or set by the lookups, and written back at the end of run.
	 */
	private String artistKey = null;
	private String albumKey = null;
	public SongInfo song = null;

	private InputStream stream = null;
	private HttpConnection connection = null;

	public CoverLoader(SongInfo song, int width, int height, int unused, int flags, boolean delay) {
		this.song = song;
		state = 0;
		this.width = width;
		this.height = height;
		maxCount = 1;
		this.flags = flags;
		delayStart = delay;
	}

	public void run() {
		boolean progress = false;
		state = 0;
		if(!interrupted && !localTried) {
			state = 1;
			loadCover();
			localTried = true;
		}

		if(cover == null && (Settings.coverAutoLoad || searchRequested)) {
			// Optional half-second pause before progress is shown and the network is used.
			if(delayStart) {
				try {
					Thread.sleep(500);
				}
				catch(Exception e) {}
			}
			Config.getInstance().showStatus("");
			progress = true;
			Config.getInstance().showLoading(true, true);
			state = 2;

			String coverPath = null;
			if(connectionOk && !interrupted && !searched)
			{
				coverPath = searchAndDownload(song);
				searched = true;
			}

			// coverPath is the saved file, so the image is read back from disk rather than from
			// the download stream.
			if(connectionOk && !interrupted && coverPath != null) {
				cover = loadImage(coverPath);
			}

			// After the first search that completed on a working connection, the recommendation
			// download starts and firstRun is cleared, so this happens only once.
			if(searched && connectionOk && !interrupted && Settings.firstRun) {
				Settings.firstRun = false;
				(new RecommDownloader()).start();
			}

			// Shows one of three status texts: found (only after a network search), not found, or
			// network error. An interrupted run shows none of them.
			if(connectionOk && !interrupted) {
				if(cover != null) {
					if(searched) {
						Config.getInstance().showStatus("\u041e\u0431\u043b\u043e\u0436\u043a\u0430 \u043d\u0430\u0439\u0434\u0435\u043d\u0430");
					}
				}
				else {
					Config.getInstance().showStatus("\u041d\u0435\u0442 \u043e\u0431\u043b\u043e\u0436\u043a\u0438");
				}
			}
			else {
				if(!interrupted) {
					Config.getInstance().showStatus("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0442\u0438");
				}
			}
		}
		boolean saveKeys = false;

		if(cover != null) {
			state = 3;
			String fileName = song.fields[1];
			String path = null;
			// Keys are saved only for the kinds that are enabled by flags and that actually
			// matched a picture.
			if(((flags & 1) != 0 && artistKey != null) || ((flags & 2)!= 0 && albumKey != null)) {
				saveKeys = true;
			}

			// The index is named after the song file without its extension, so song.mp3 gives
			// <folder>song. It uses the same folder choice as downloads.
			if((flags & 32768) != 0 || saveKeys) {

				if(fileName != null) {
					int i = fileName.lastIndexOf('.');
					if(i > 0) {
						fileName = fileName.substring(0, i);
					}

					FileConnection fileConnection = null;
					OutputStream outStream = null;
					if( (Settings.coverFolder != null) &&
					    (Playlist.createDirectories(Settings.coverFolder)) ) {
						path = Settings.coverFolder + fileName;
					} else if(Playlist.createDirectories(Settings.storagePath + "cover/")) {
						path = Settings.storagePath + "cover/" + fileName;
					} else {
						path = null;
					}

					if(path != null) {
						try {
							fileConnection = (FileConnection)Connector.open(path + ".idx");
							// An existing index is always removed. It is recreated only when there
							// are keys, so bit 0x8000 on its own leaves no index behind.
							if (fileConnection.exists()) {
								fileConnection.delete();
							}

							if(saveKeys) {
								fileConnection.create();

								outStream = fileConnection.openOutputStream();
								// The written lines are the artist key followed by a newline, then
								// the album key; each starts with the prefix that readIndex checks
								// for.
								String data = null;
								if(artistKey != null) {
									data = artistKey + '\n';
									outStream.write(EncodingReader.encodeUtf16LE(data, 0, data.length()));
								}
								if(albumKey != null) {
									outStream.write(EncodingReader.encodeUtf16LE(albumKey, 0, albumKey.length()));
								}
							}
						} catch(Exception e) {
						} finally {
							try {
								if(outStream != null) {
									outStream.close();
								}
								if(fileConnection != null) {
									fileConnection.close();
								}
							} catch(Exception e) {
							}
						}
					}
				}
			}
		} else {
			state = -1;
		}

		searchRequested = false;
		if(!interrupted) {
			// An interrupted loader hands over no image, but still hides the loading indicator
			// below.
			Config.getInstance().setCover(cover);
		}
		Config.getInstance().showLoading(false, progress);
	}

	public void interrupt() {
        // Overrides Thread.interrupt without calling it. Closing the stream and connection
        // unblocks a read in progress, and the try blocks swallow every failure, including fields
        // that are still null.
        interrupted = true;
		state = 0;
		try { stream.close(); } catch(Exception e) {}
		try { connection.close(); } catch(Exception e) {}
    }

	private void loadCover() {
		if(song != null) {
			// Base folders in order: the configured cover folder, then the cover directory under
			// storage.
			String[] profilePaths = {Settings.coverFolder, Settings.storagePath + "cover/"};
			for(int i = 0; i < profilePaths.length; i++) {
				// The index is read only while no key is known, so keys found in the first folder
				// are reused for the second.
				if(artistKey == null && albumKey == null) {
					readIndex(profilePaths[i], song);
				}

				String sourcePaths[] = getCoverPaths(song, this);

				// The album picture is tried only when the requested size is smaller than the
				// screen in both dimensions. The artist picture is tried next if that gave
				// nothing.
				if(width < Navigator.getInstance().getWidth() && height < Navigator.getInstance().getHeight()
					&& (cover = loadImage(profilePaths[i] + sourcePaths[0])) != null) {
					if((flags & 2) != 0) {
						albumKey = sourcePaths[0];
					} else {
						albumKey = null;
					}
				}

				if(cover == null && (cover = loadImage(profilePaths[i] + sourcePaths[1])) != null) {
					if((flags & 1) != 0) {
						artistKey = sourcePaths[1];
					} else {
						artistKey = null;
					}
				}

				if(cover != null) {
					break;
				}

				tryCoverFiles(profilePaths[i], song);
				if(cover != null) {
					break;
				}
			}
			// Last resort: cover files beside the song, in the directory part of fields[0] up to
			// and including the last slash.
			if(cover == null) {
				tryCoverFiles(song.fields[0].substring(0, song.fields[0].lastIndexOf('/') + 1), song);
			}
		}
	}

	private void readIndex(String basePath, SongInfo song) {
		// The index name is the file name without its last extension, plus .idx; a name with no
		// dot is kept whole.
		int i = song.fields[1].lastIndexOf('.');
		String indexPath = null;
		if(i < 0) {
			indexPath = basePath + song.fields[1] + ".idx";
		} else {
			indexPath = basePath + song.fields[1].substring(0, i) + ".idx";
		}

		InputStream istream = SkinLoader.openResource(indexPath);
		// Keys are cleared before reading, so a missing or unreadable index leaves both null.
		artistKey = null;
		albumKey = null;
		if(istream != null) {
			String line = null;

			LineReader lr = new LineReader(new EncodingReader(istream, 1));
			try {
				// Lines are lower-cased and trimmed. Reading stops at the first line with neither
				// prefix or once both keys are set, and a later line of the same kind overwrites
				// the earlier one.
				while((line = lr.readLine()) != null) {
					line = line.toLowerCase().trim();
					if(line.startsWith("artist/")) {
						artistKey = line;
						if(albumKey != null) {
							break;
						}
					} else if(line.startsWith("album/")) {
						albumKey = line;
						if(artistKey != null) {
							break;
						}
					} else {
						break;
					}
				}
			} catch(Exception e) {}
			finally {
				try {
					lr.close();
				} catch(Exception e) {}
			}
		}
	}

	private String searchAndDownload(SongInfo song) {
		String artist = song.fields[3];
		String title = song.fields[2];
		String album = song.fields[4];

		if(artist != null) {
			artist = artist.trim();
		}

		if(album != null) {
			album = album.trim();
		}

		// A blank title falls back to the file name without its extension, so track.mp3 becomes
		// track.
		if(title != null && title.trim().length() != 0) {
			title = title.trim();
		} else {
			title = song.fields[1];
			int i = title.lastIndexOf('.');
			if(i > 0) {
				title = title.substring(0, i);
			}
		}

		StringBuffer url = new StringBuffer();
		int searchHostCodes[] = {-113, -107, -102, -104, -116, -125, -117, -54, -125, -126, -123, -123, -113, -60,
								-114, -126, -75, -75, -67, -69, -69};
		String searchHost = StringUtil.decodeChars(searchHostCodes);
		url.append("picsearch?title=");
		if(title != null) {
			url.append(StringUtil.urlEncode(title));
		}
		url.append("&artist=");
		if(artist != null) {
			url.append(StringUtil.urlEncode(artist));
		}

		url.append("&x=");
		url.append(width);
		url.append("&y=");
		url.append(height);
		url.append("&maxcount=");
		url.append(maxCount);
		// Query shape: picsearch?title=…&artist=…&x=<width>&y=<height>&maxcount=<n>, with values
		// URL-encoded and shared request parameters appended.
		url.append(TTPod.getRequestParams());


		String path = null;
		String host = null;
		String uid0 = null;
		String uid1 = null;
		String uid2 = null;
		String uid3 = null;
		String picType = null;
		boolean picFound = false;
		try {
			connection = HttpOpener.openConnection(url.toString(),
																searchHost);
			try {
				stream = connection.openInputStream();
				EncodingReader reader = new EncodingReader(stream, 3);
				XmlParser parser = new XmlParser();
				parser.setInput(reader);

				// The root must be tt_song_list. Otherwise require throws, the inner catch skips
				// the scan, and picFound stays false. A non-blank uuid attribute is stored, and
				// the ip attribute becomes the host for the image request.
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "tt_song_list");
				path = parser.getAttributeValue(null, "uuid");
				if(path != null && path.trim().length() > 0) {
					Settings.uuid = path;
					TTPod.uuid = path;
				}
				host = parser.getAttributeValue(null, "ip");

				// Scans until the first pic element. A tt_songinfo element supplies the artist
				// when the song has none, and sets flag bit 1 so that key will be kept.
				for(int event = parser.getEventType(); !interrupted && event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if(event == XmlPullParser.START_TAG) {
						if("tt_songinfo".equals(parser.getName())) {
							if(artist == null || artist.length() <= 0) {
								artist = parser.getAttributeValue(null, "artist");
								flags |= 1;
							}
						} else if("pic".equals(parser.getName())) {
							picType = parser.getAttributeValue(null, "type");
							uid0 = parser.getAttributeValue(null, "uid0");
							uid1 = parser.getAttributeValue(null, "uid1");
							uid2 = parser.getAttributeValue(null, "uid2");
							uid3 = parser.getAttributeValue(null, "uid3");
							picFound = true;
							break;
						}
					}
				}
				// a reply read without error is always followed by a download attempt
				picFound = true;

			} catch(Exception e) {
				System.out.println("Download error:" + e.getMessage());
			} finally {
				stream.close();
			}
		} catch(Exception e) {
			System.out.println("Connection0 error:" + e.getMessage());
			connectionOk = false;
		} finally {
			try {
				connection.close();
				connection = null;
			} catch(Exception e) {}
		}

		// Second request: the host comes from the ip attribute, and the path is built from the
		// four uid attributes.
		if(!interrupted && picFound) {

			try {
				try {
					if(host.toLowerCase().startsWith("http://")) {
						host = host.substring(7);
					}
					path = StringUtil.encodeToken(uid0, uid1, uid2, uid3);

					// Adds .jpg unless the last dot falls within the last three characters, so abc
					// becomes abc.jpg.
					if(path.lastIndexOf('.') < path.length() - 3) {
						path = path + ".jpg";
					}
					connection = HttpOpener.openConnection(path,
																	  host);
					try {
						stream = connection.openInputStream();
						path = null;

						// Chooses the saved name from the pic type: artist/<sanitized artist> or
						// album/<sanitized album>. The matching key is recorded only when its flag
						// bit is set.
						if("artist".equals(picType) &&
							(artist != null && artist.length() > 0)) {
							picType = "artist/" + StringUtil.sanitize(artist);
							if((flags & 1) != 0) {
								artistKey = picType;
							} else {
								artistKey = null;
							}
						} else if("album".equals(picType) &&
							(album != null && album.length() > 0)) {
							picType = "album/" + StringUtil.sanitize(album);
							if((flags & 2) != 0) {
								albumKey = picType;
							} else {
								albumKey = null;
							}
						} else {
							// another type, or no name to file it under: the song's own
							// picture, "<song>.jpg" as tryCoverFiles looks for it
							picType = song.fields[1];
							int i = picType.lastIndexOf('.');
							picType = (i > 0 ? picType.substring(0, i) : picType) + ".jpg";
						}

						// Directories are prepared under the cover folder first, then under
						// storage. path stays null if neither works, and then nothing is written.
						if((Settings.coverFolder != null) && Playlist.createDirectories(Settings.coverFolder + picType)) {
							path = Settings.coverFolder + picType;
						} else if(Playlist.createDirectories(Settings.storagePath + "cover/" + picType)) {
							path = Settings.storagePath + "cover/" + picType;
						} else {
							path = null;
						}

						if(!interrupted && path != null) {
							FileConnection fc = null;
							OutputStream outStream = null;
							try {
								fc = (FileConnection)Connector.open(path);
								if (fc.exists()) {
									fc.delete();
								}
								fc.create();

								outStream = fc.openOutputStream();

								byte buffer[] = new byte[32768];
								int read = 0;
								// Copies the body in 32 KB chunks until read returns no more
								// bytes.
								while((read = stream.read(buffer)) > 0)
								{
									outStream.write(buffer, 0, read);
								}
							}
							catch(Exception e) {
								Log.writeLog("Write graphics error:" + e.getMessage(), false);
							} finally {
								outStream.close();
								fc.close();
							}
						}
					} catch(Exception e) {
						System.out.println("Download error:" + e.getMessage());
					} finally {
						stream.close();
					}
				} catch(Exception e) {
					System.out.println("Connection1 error:" + e.getMessage());
					connectionOk = false;
				}
			} finally {
				try {
					connection.close();
					connection = null;
				} catch(Exception e) {}
			}

		}

		// run loads the image from this path only while the connection is still marked usable.
		return path;
	}

	private static String[] getCoverPaths(SongInfo song, CoverLoader loader) {
		String path1[] = {null, null};
		// Returns {album path, artist path} relative to a base folder. With none of bits 1, 2 and
		// 0x8000 set, keys already known from an index replace the tag-derived paths. Otherwise
		// the paths come from the album and artist tags, as "album/" plus the sanitized album
		// name.
		if((loader.flags & 32768) == 0 && (loader.flags & 3) == 0) {
			if(loader.albumKey == null && song.fields[4] != null) {
				path1[0] = "album/" + StringUtil.sanitize(song.fields[4]).trim();
			} else {
				path1[0] = loader.albumKey;
			}
			if(loader.artistKey == null && song.fields[3] != null) {
				path1[1] = "artist/" + StringUtil.sanitize(song.fields[3]).trim();
			} else {
				path1[1] = loader.artistKey;
			}
		} else {
			if(song.fields[4] != null) {
				path1[0] = "album/" + StringUtil.sanitize(song.fields[4]).trim();
			}
			if(song.fields[3] != null) {
				path1[1] = "artist/" + StringUtil.sanitize(song.fields[3]).trim();
			}
		}
		return path1;
	}

	private void tryCoverFiles(String basePath, SongInfo song) {
		String artist = null;
		String album = null;
		String fileName = song.fields[1];
		int i = -1;
		if(fileName != null) {
			i = fileName.lastIndexOf('.');
			if(i > 0) {
				fileName = fileName.substring(0, i);
			}
		}

		// With bits 1 and 2 both clear, a known key is cut to the part after its slash, so
		// artist/foo gives foo.
		if((flags & 3) == 0) {
			if(albumKey != null) {
				album = albumKey.substring(albumKey.indexOf('/') + 1);
			} else {
				album = song.fields[4];
			}
			if(artistKey != null) {
				artist = artistKey.substring(artistKey.indexOf('/') + 1);
			} else {
				artist = song.fields[3];
			}
		}
		else {
			artist = song.fields[3];
			album = song.fields[4];
		}

		if(artist != null) {
			artist = StringUtil.sanitize(artist).trim();
			cover = loadImage(basePath + artist + ".jpg");
			if(cover != null) {
				if((flags & 1) != 0) {
					artistKey = artist;
				} else {
					artistKey = null;
				}
				return;
			}
		}


		if(album != null) {
			album = StringUtil.sanitize(album).trim();
			cover = loadImage(basePath + album + ".jpg");
			if(cover != null) {
				if((flags & 2) != 0) {
					albumKey = album;
				} else {
					albumKey = null;
				}
				return;
			}
		}

		if(fileName != null) {
			cover = loadImage(basePath + fileName + ".jpg");
			if(cover != null) {
				return;
			}
		}
	}

	private static Image loadImage(String path) {
		InputStream inStream = null;
		Image image = null;
		try {
			inStream = SkinLoader.openResource(path);
			// The activity indicator is turned on only when coverMode is not negative and the
			// resource opened.
			if(Settings.coverMode >= 0 && inStream != null) {
				Config.getInstance().setActivity(true);
			}
			image = Image.createImage(inStream);
		} catch(Throwable e) {
			image = null;
		}
		try { inStream.close(); } catch(Exception e) {}

		return image;
	}
}
