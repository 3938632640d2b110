/**
 * Finds the lyrics (.lrc) of a song and loads them.
 * <p>
 * The folders are searched in this order: the user's lyrics folder ({@code Settings.lyricsFolder}),
 * {@code <storage>lyric/}, then the song's own folder. In each folder the names tried are the
 * ones {@code MediaFileHandler.deleteLyricFiles} deletes: {@code <file name>.lrc},
 * {@code <artist>-<title>.lrc}, {@code <title>-<artist>.lrc} and {@code <title>.lrc}.
 * <p>
 * States: 0 idle, 1 searching, 2 downloading, 3 loaded ({@link #lyricsFile} is set), -1 not found.
 * No lyrics server is known, so nothing is downloaded: with no file found the thread ends in -1.
 */
public final class LyricsFetchThread
	extends
		Thread
{
	public SongInfo song = null;
	public int state = 0;
	public LyricsFile lyricsFile = null;
	// skip the local files and fetch again (only a download would use it)
	public boolean refresh = false;
	private boolean interrupted = false;

	/**
	 * @param delay the previous thread was downloading; like CoverLoader's flag it would only delay
	 *              a download, and there is none
	 */
	public LyricsFetchThread(SongInfo song, boolean delay) {
		this.song = song;
		state = 0;
	}

	public void run() {
		state = 0;
		// An interrupt before the thread starts ends it at state 0 without searching.
		if(interrupted) {
			return;
		}
		state = 1;
		String[] folders = {Settings.lyricsFolder, Settings.storagePath + "lyric/", null};
		String url = song.fields[0];
		if(url != null) {
			// The song's folder is the url up to and including its last '/'. A url without '/'
			// gives an empty folder, which is skipped.
			folders[2] = url.substring(0, url.lastIndexOf('/') + 1);
		}
		String[] names = getLyricNames(song);
		for(int i = 0; i < folders.length && !interrupted; i++) {
			if(folders[i] == null || folders[i].length() == 0) {
				continue;
			}
			for(int j = 0; j < names.length && !interrupted; j++) {
				if(names[j] != null && loadLyrics(folders[i] + names[j] + ".lrc")) {
					// An interrupt during the load keeps the state 0 set by interrupt(), although
					// lyricsFile is already set.
					if(!interrupted) {
						state = 3;
					}
					return;
				}
			}
		}
		if(!interrupted) {
			state = -1;
		}
	}

	public void interrupt() {
		interrupted = true;
		state = 0;
	}

	/**
	 * The file names (without ".lrc") to try, in order: file name, artist-title,
	 * title-artist, title. Missing tags give null entries.
	 */
	static String[] getLyricNames(SongInfo item) {
		String[] names = new String[4];
		String file = item.fields[1];
		int dotIdx;
		// dotIdx > 0 keeps a name whose only dot is its first char, such as ".x", whole.
		if(file != null && (dotIdx = file.lastIndexOf('.')) > 0) {
			file = file.substring(0, dotIdx);
		}
		names[0] = file;
		String title = item.fields[2];
		String artist = item.fields[3];
		// Tags that are blank after sanitize and trim count as missing, so no name like "-title"
		// is built.
		if(title != null) {
			title = StringUtil.sanitize(title).trim();
			if(title.length() <= 0) {
				title = null;
			}
		}
		if(artist != null) {
			artist = StringUtil.sanitize(artist).trim();
			if(artist.length() <= 0) {
				artist = null;
			}
		}
		if(title != null && artist != null) {
			names[1] = artist + '-' + title;
			names[2] = title + '-' + artist;
		}
		names[3] = title;
		return names;
	}

	private boolean loadLyrics(String path) {
		try {
			LyricsFile file = new LyricsFile();
			file.loadFromResource(path);
			if(file.isLoaded()) {
				lyricsFile = file;
				return true;
			}
		} catch(Exception e) {
		}
		return false;
	}
}
