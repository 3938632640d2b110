/*
 * Drives the player core of a running emulator through JUnit, with each test acting on one shared
 * Config instance from the test thread. start() writes small MP3 files, an .lrc file and a
 * non-song file under the emulator's file root, scans them into the library and makes the library
 * the playlist in repeat-all mode. Every change to the player goes through ui(), which blocks
 * until the UI thread has run the job. Checks that depend on the media clock or on background
 * scans poll with MidletRunner.waitFor and a timeout instead of asserting at once. Tests that swap
 * the playlist, files or settings put them back in finally blocks so the next test sees three
 * library songs again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Config as the player core (issue 10): the library scan, playback through the media stand-in, play modes,
 * end of media, the recent list and the lyrics following the media time. TTPod runs headless; the songs are
 * mp3 files made under the emulator's root "c" (file:///c/music/).
 */
public class PlayerTest {
    /**
     * Set once in start() and shared by every test; the helpers use it to send keys and to read
     * the screen on show.
     */
    private static MidletRunner r;
    /**
     * The player singleton, also set in start(); the tests keep its state from one to the next, so
     * each test assumes the library is the playlist.
     */
    private static Config c;

    @BeforeClass
    public static void start() throws Exception {
        // Three songs in two folders and two artists: a and b under rock by Band, c at the top by
        // Solo, so the library has three songs, two artist groups and two folder levels.
        File music = new File(MidletRunner.fileRoot(), "music");
        new File(music, "rock").mkdirs();
        mp3(new File(music, "rock/a.mp3"), "Alpha", "Band", "First", 3);
        mp3(new File(music, "rock/b.mp3"), "Beta", "Band", "First", 3);
        mp3(new File(music, "c.mp3"), "Gamma", "Solo", "Second", 2);
        // Two bytes with a .txt name, so a scan that counted every file would reach four songs
        // instead of three.
        Files.write(new File(music, "readme.txt").toPath(), new byte[] {1, 2});
        // Lyric lines at 0.00, 0.80 and 1.40 seconds, saved under the base name of c.mp3 (Gamma),
        // which lyricsFollowTheMediaTime plays.
        Files.write(new File(music, "c.lrc").toPath(),
                "[00:00.00]one\n[00:00.80]two\n[00:01.40]three\n".getBytes(StandardCharsets.UTF_8));
        // The emulator starts only after the files exist, so they are present from its first look
        // at the file root.
        r = MidletRunner.start();
        c = Config.getInstance();
        Settings.readId3v1 = true; // read the ID3v1 tags
        ui(() -> c.playFiles(new String[] {"file:///c/music/"}, false));
        // The library size alone is not enough: the scan is finished only once scanListOf returns
        // null, and the wait allows ten seconds for it.
        assertTrue("scan finished", MidletRunner.waitFor(() -> c.getLibrary().size() == 3
                && Config.scanListOf(c) == null, 10000));
        // The dialog is captured before the key press so its removal can be watched; after the
        // key, scanDialogOf might no longer return it.
        ListDialog done = Config.scanDialogOf(c);
        r.key(-5); // OK closes the scan window
        assertTrue(MidletRunner.waitFor(() -> done.getParent() == null, 2000));
        // Repeat-all is the mode the @Before method restores and the mode the wrap-around checks
        // in nextAndPreviousFollowThePlayMode begin from.
        ui(() -> {
            c.setPlaylist(c.getLibrary());
            c.setPlayMode(Config.MODE_REPEAT_ALL);
        });
    }

    /** An MPEG-1 layer III file of silent 128 kbit/s frames, about `seconds` long, with an ID3v1 tag. */
    static void mp3(File f, String title, String artist, String album, int seconds) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each frame holds 1152 samples at 44100 Hz, so 3 seconds gives 132300 / 1152 = 114 frames
        // after truncation and 2 seconds gives 76.
        int frames = seconds * 44100 / 1152;
        for (int i = 0; i < frames; i++) {
            // 128000 * 1152 / 8 / 44100 is about 417.96 bytes per frame, rounded down here; the
            // bytes after the four-byte header stay zero.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            out.write(frame);
        }
        // The ID3v1 tag is the file's last 128 bytes: "TAG" at 0 and then 30-byte title, artist
        // and album fields at 3, 33 and 63.
        byte[] tag = new byte[128];
        put(tag, 0, "TAG");
        put(tag, 3, title);
        put(tag, 33, artist);
        put(tag, 63, album);
        // Byte 127 is the tag's genre field.
        tag[127] = (byte) 255;
        out.write(tag);
        Files.write(f.toPath(), out.toByteArray());
    }

    /**
     * Copies s into b at off as ISO-8859-1 bytes with no length check, so each caller passes
     * strings that fit their field.
     */
    private static void put(byte[] b, int off, String s) {
        byte[] t = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(t, 0, b, off, t.length);
    }

    /**
     * invokeAndWait blocks the test thread until job has run, so the lines after it see its
     * effects; the empty jobs passed elsewhere wait for work the UI thread queued earlier.
     */
    private static void ui(final Runnable job) {
        Navigator.getInstance().invokeAndWait(job);
    }

    /**
     * Field 2 of a SongInfo holds the title read from the tag; a title that is not found fails the
     * test instead of returning -1.
     */
    private static int indexOf(String title) {
        Playlist p = c.getPlaylist();
        for (int i = 0; i < p.size(); i++) {
            if (title.equals(p.getItemAt(i).fields[2])) {
                return i;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * State 400 is the one the assertion names as playing; waiting up to three seconds covers the
     * player starting after setIndex returns.
     */
    private static void playAt(int i) {
        ui(() -> c.setIndex(i));
        assertTrue("plays", MidletRunner.waitFor(() -> c.getState() == 400, 3000));
    }

    /**
     * nextAndPreviousFollowThePlayMode and other tests change the mode, so each test starts again
     * from repeat-all.
     */
    @Before
    public void playing() {
        ui(() -> c.setPlayMode(Config.MODE_REPEAT_ALL));
    }

    @Test
    public void libraryIsScannedAndGrouped() {
        // Field 0 of a library entry is its file URL and field 3 is its artist.
        Playlist lib = c.getLibrary();
        assertEquals(3, lib.size());
        assertNotNull(lib.findByUrl("file:///c/music/rock/a.mp3"));
        assertEquals("Band", lib.findByUrl("file:///c/music/rock/b.mp3").fields[3]);
        ListBoxControl lb = listBox();
        // Groups are numbered by position with #, so which of #1 and #2 is Band is not fixed.
        Playlist band = lb.getPlaylistByPath("library:///ARTIST/#1/");
        Playlist solo = lb.getPlaylistByPath("library:///ARTIST/#2/");
        // Yields 2 only when the two groups hold all three songs and the larger one has two, which
        // means Band and Solo were grouped apart in either order.
        assertEquals(2, band.size() + solo.size() == 3 ? Math.max(band.size(), solo.size()) : -1);
        Playlist folders = lb.getPlaylistByPath("library:///FOLDER/#1/");
        // The first folder group is either rock with two songs or the top folder with one,
        // depending on their order.
        assertTrue(folders.size() == 1 || folders.size() == 2);
        // a second scan of the same folder adds nothing
        ui(() -> c.playFiles(new String[] {"file:///c/music/"}, false));
        assertTrue(MidletRunner.waitFor(() -> Config.scanListOf(c) == null, 10000));
        assertEquals(3, c.getLibrary().size());
    }

    @Test
    public void fullRescanFindsNewFilesAndDropsGoneOnes() throws Exception {
        File d = new File(MidletRunner.fileRoot(), "music/d.mp3");
        mp3(d, "Delta", "Solo", "Second", 1);
        ListBoxControl lb = listBox();
        // The TITLE view is on show so the rescan's effect on the visible rows can be counted.
        ui(() -> lb.setPath("library:///TITLE/"));
        // Menu item 9 is the one the rescan helper sends; it is delivered as an event to Config.
        ui(() -> Config.getInstance().handleEvent(new PixelBuffer(MenuFactory.items[9])));
        assertTrue(MidletRunner.waitFor(() -> Config.scanListOf(c) == null, 10000));
        assertNotNull(c.getLibrary().findByUrl("file:///c/music/d.mp3"));
        assertEquals(4, c.getLibrary().size());
        // the list on show has a row for each song found, after its "up" row
        assertTrue(MidletRunner.waitFor(() -> lb.getItemCount() == 5, 2000));
        ListDialog done = Config.scanDialogOf(c);
        r.key(-5); // OK closes the scan window
        assertTrue(MidletRunner.waitFor(() -> done.getParent() == null, 2000));
        // d.mp3 is deleted only after the scan window is closed, so the second rescan has to drop
        // it from the library.
        d.delete();
        ui(() -> Config.getInstance().handleEvent(new PixelBuffer(MenuFactory.items[9])));
        assertTrue(MidletRunner.waitFor(() -> Config.scanListOf(c) == null
                && c.getLibrary().size() == 3, 10000));
        assertEquals(null, c.getLibrary().findByUrl("file:///c/music/d.mp3"));
        // The last scan window is closed without waiting, so later tests begin with no dialog over
        // the lists.
        r.key(-5);
    }

    @Test
    public void playNowPlaysTheChosenFile() {
        // Stopping first makes the wait for state 400 depend on playFiles alone.
        ui(() -> c.stop());
        // The true argument plays the file at once; the file is already in the library, so the
        // library stays the playlist and gains no second entry.
        ui(() -> c.playFiles(new String[] {"file:///c/music/rock/b.mp3"}, true));
        assertTrue(MidletRunner.waitFor(() -> c.getState() == 400, 10000));
        assertEquals("file:///c/music/rock/b.mp3", c.getCurrentSong().fields[0]);
        assertSame(c.getLibrary(), c.getPlaylist());
        assertEquals(3, c.getLibrary().size());
    }

    @Test
    public void chosenSongPlaysAndItsTimeAdvances() throws Exception {
        playAt(indexOf("Alpha"));
        assertEquals("Alpha", c.getCurrentSong().fields[2]);
        // The player panel's "Time" widget shows the position as mm:ss.
        Widget time = (Widget) Config.getInstance().viewPanels[0].getProperty("Time");
        // 1.3 seconds is longer than one second of play, so the shown time has left 00:00.
        MidletRunner.pause(1300);
        assertNotEquals("00:00", time.getText());
        assertEquals(400, c.getState());
        // a tap on the player panel's play/pause button pauses, as the device delivers it
        ui(() -> c.showScreen(Config.panelIds[0]));
        Widget button = (Widget) Config.getInstance().viewPanels[0].getProperty("PlayPause");
        // The centre of the button, from its position and size, is where the press and release are
        // sent.
        int x = button.getX() + button.getWidth2() / 2, y = button.getY() + button.getHeight2() / 2;
        ui(() -> Navigator.getInstance().pointerPressed(x, y));
        ui(() -> Navigator.getInstance().pointerReleased(x, y));
        // An empty UI job waits for whatever the release queued on the UI thread before the state
        // is read.
        ui(() -> { });
        assertEquals(300, c.getState());
        // While paused, the shown time must stay fixed both across 1.2 seconds and after a full
        // display refresh.
        String paused = time.getText();
        MidletRunner.pause(1200);
        assertEquals(paused, time.getText());
        ui(() -> c.refreshDisplay()); // as after the settings form's OK
        assertEquals(paused, time.getText());
        ui(() -> c.togglePlay());
        assertEquals(400, c.getState());
    }

    @Test
    public void nextAndPreviousFollowThePlayMode() {
        // From the last index, repeat-all wraps next to 0, and previous goes back to the last
        // index.
        int last = c.getPlaylist().size() - 1;
        playAt(last);
        ui(() -> c.next(false));
        assertEquals(0, c.getIndex());
        ui(() -> c.previous());
        assertEquals(last, c.getIndex());

        ui(() -> c.setPlayMode(Config.MODE_ORDER));
        // In play-in-order mode next(true) at the end of the list stops the player (state 0) and
        // leaves the index on the last song.
        ui(() -> c.next(true)); // end of the list: stops
        assertEquals(0, c.getState());
        assertEquals(last, c.getIndex());

        ui(() -> c.setPlayMode(Config.MODE_REPEAT_ONE));
        // In repeat-one mode next(true) keeps the same index, while next(false) still moves on and
        // wraps to 0.
        ui(() -> c.next(true));
        assertEquals(last, c.getIndex());
        ui(() -> c.next(false));
        assertEquals(0, c.getIndex());

        ui(() -> c.setPlayMode(Config.MODE_SHUFFLE));
        // In shuffle, five rounds check that next never lands on the song being played and that
        // previous returns to it.
        for (int i = 0; i < 5; i++) {
            int before = c.getIndex();
            ui(() -> c.next(false));
            assertNotEquals(before, c.getIndex());
            ui(() -> c.previous());
            assertEquals(before, c.getIndex());
        }
    }

    @Test
    public void endOfMediaMovesOnAndTheRecentListGainsTheSong() {
        int i = indexOf("Gamma");
        // Gamma is the two-second file, so its end comes well inside the six-second wait.
        playAt(i);
        // A song goes to the top of the Recent list when it starts.
        assertSame(c.getCurrentSong(), c.getRecent().getItemAt(0));
        int n = c.getPlaylist().size();
        // When the end of the media is reached in repeat-all, the next index is (i + 1) % n, so
        // after the last song it wraps to 0.
        assertTrue("next song after the end", MidletRunner.waitFor(() -> c.getIndex() == (i + 1) % n
                && c.getState() == 400, 6000));
        ui(() -> { }); // the song is started on the UI thread, which then adds it to Recent
        assertSame(c.getCurrentSong(), c.getRecent().getItemAt(0));
        // Gamma, played just before, has moved down to the second row of Recent.
        assertEquals("Gamma", c.getRecent().getItemAt(1).fields[2]);
    }

    @Test
    public void lyricsFollowTheMediaTime() throws Exception {
        // Screen 2 is shown before play starts, so the lyrics view there loads the lyrics for
        // Gamma.
        ui(() -> c.showScreen(2));
        playAt(indexOf("Gamma"));
        LyricsView lv = lyricsView();
        // The assertion names state 5 as lyrics loaded.
        assertTrue("lyrics loaded", MidletRunner.waitFor(() -> lv.getState() == 5, 5000));
        // currentLine is private, so it is read by reflection through line().
        java.lang.reflect.Field f = LyricsView.class.getDeclaredField("currentLine");
        f.setAccessible(true);
        // The second lyric is timed at 0.80 seconds, so the current line reaches 1 within the
        // three-second wait.
        assertTrue(MidletRunner.waitFor(() -> line(f, lv) >= 1, 3000));
        ui(() -> c.seekTo(0));
        assertTrue(MidletRunner.waitFor(() -> line(f, lv) == 0, 2000));
    }

    @Test
    public void movingThePlayingRowKeepsNextInStep() {
        playAt(0);
        SongInfo playing = c.getCurrentSong();
        ListBoxControl lb = listBox();
        ui(() -> {
            // The playlist view is opened, and row 1 is selected so the row menu's move-down acts
            // on the playing song.
            lb.setPath("playlist:///");
            lb.selectAndScroll(1);
            lb.onEvent(new PixelBuffer(MenuFactory.items[60])); // "move down" from the row menu
        });
        assertSame(playing, c.getPlaylist().getItemAt(1));
        // The index follows the moved song from 0 to 1 instead of staying on the row number.
        assertTrue(MidletRunner.waitFor(() -> c.getIndex() == 1, 2000));
        ui(() -> c.next(false));
        // Because the index followed the song, next plays the row below it, now at 2.
        assertSame(c.getPlaylist().getItemAt(2), c.getCurrentSong());
    }

    @Test
    public void editedListResyncsAndAMissingFileIsSkipped() {
        // The list starts with an entry whose file does not exist, followed by the three library
        // songs.
        Playlist p = new Playlist();
        p.setPath(Settings.storagePath + "data/Test.db");
        SongInfo gone = new SongInfo();
        gone.fields[0] = "file:///c/music/gone.mp3";
        gone.fields[1] = "gone.mp3";
        p.addItem(gone);
        for (int i = 0; i < 3; i++) {
            p.addItem(c.getLibrary().getItemAt(i));
        }
        try {
            ui(() -> c.setPlaylist(p));
            ui(() -> c.setIndex(0));
            // Choosing the missing file leaves the player stopped and sets the status message that
            // the assertion expects.
            assertEquals(0, c.getState());
            assertEquals(LyricsReader.lines[113], c.getStatus());
            // next(false) from the missing file moves on to index 1, which plays.
            ui(() -> c.next(false));
            assertEquals(1, c.getIndex());
            assertEquals(400, c.getState());
            // the playing song is taken out of the list: the player stops, the index keeps to its neighbour
            SongInfo playing = c.getCurrentSong();
            // The playing song is removed from the list directly, and apply() is what makes the
            // player see the change.
            p.removeItem(playing);
            ui(() -> c.apply(Settings.playMode));
            assertEquals(0, c.getState());
            assertEquals(1, c.getIndex());
            // Index 1 now holds the song after the removed one.
            assertSame(p.getItemAt(1), c.getCurrentSong());
        } finally {
            // The library is made the playlist again even if an assertion fails, since the other
            // tests expect it.
            ui(() -> c.setPlaylist(c.getLibrary()));
        }
    }

    /** A song the device cannot decode: nothing plays, and the player made for it is closed, not left open. */
    @Test
    public void anUndecodableSongLeavesNoPlayerOpen() throws Exception {
        File junk = new File(MidletRunner.fileRoot(), "junk/junk.mp3");
        junk.getParentFile().mkdirs();
        // 3000 zero bytes with an .mp3 name, which the player cannot decode.
        Files.write(junk.toPath(), new byte[3000]);
        // The emulator bridge's private "players" list is read by reflection to count the players
        // it holds open.
        java.lang.reflect.Field open = org.microemu.MIDletBridge.class.getDeclaredField("players");
        open.setAccessible(true);
        java.util.List<?> players = (java.util.List<?>) open.get(null);
        Playlist p = new Playlist();
        p.setPath(Settings.storagePath + "data/Junk.db");
        SongInfo s = new SongInfo();
        s.fields[0] = "file:///c/junk/junk.mp3";
        s.fields[1] = "junk.mp3";
        p.addItem(s);
        try {
            ui(() -> c.setPlaylist(p));
            // Stopping before taking the count means only the player made for this song could
            // change it.
            ui(() -> c.stop());
            int before = players.size();
            ui(() -> c.setIndex(0));
            assertEquals(0, c.getState());
            // No extra player is left in the bridge's list after the failed start.
            assertEquals(before, players.size());
        } finally {
            ui(() -> c.setPlaylist(c.getLibrary()));
            // The file is removed so that later rescans do not add it to the library.
            junk.delete(); // not for the rescans of the other cases
        }
    }

    /** The rows' texts (after the "up" row) and icons of the list on show. */
    private static java.util.List<Object> rows(boolean icons) {
        java.util.List<Object> rows = new java.util.ArrayList<Object>();
        ui(() -> {
            Enumeration<?> e = listBox().getItems();
            // The first nextElement call in the loop head skips the "up" row; only the following
            // rows are collected.
            for (e.nextElement(); e.hasMoreElements();) {
                LabeledImage row = (LabeledImage) e.nextElement();
                // Icons are gathered as objects so the callers can compare them by identity.
                rows.add(icons ? row.getImage() : row.getText());
            }
        });
        return rows;
    }

    @Test
    public void nextWalksTheRecentListInTheOrderOfItsRows() {
        playAt(indexOf("Alpha"));
        playAt(indexOf("Gamma"));
        // Each play puts its song at the top, so Recent then lists Beta, Gamma, Alpha.
        playAt(indexOf("Beta")); // Recent: Beta, Gamma, Alpha
        try {
            ui(() -> {
                c.setPlaylist(c.getRecent());
                listBox().setPath("recenet:///");
            });
            // The row titles are taken before anything is played from Recent, so any change to
            // their order would show.
            java.util.List<Object> titles = rows(false);
            playAt(1);
            ui(() -> c.next(false));
            // After next from index 1, the song playing is the one in row 2 of the list on show.
            assertEquals(titles.get(2), c.getCurrentSong().fields[2]);
            // The pause lets one tick of the player run, so the index and rows are checked after
            // it has acted.
            MidletRunner.pause(300); // a tick of the player
            assertEquals(2, c.getIndex());
            // Playing from Recent must not reorder the Recent list being walked.
            assertEquals(titles, rows(false));
        } finally {
            ui(() -> c.setPlaylist(c.getLibrary()));
        }
    }

    @Test
    public void aPausedRowLosesItsIconWhenAnotherSongStarts() {
        ui(() -> listBox().setPath("library:///TITLE/"));
        int alpha = indexOf("Alpha");
        // Gamma is not playing, so its row shows the icon for an idle row; the test uses the
        // playlist index of each song as its row index here.
        Object idle = rows(true).get(indexOf("Gamma"));
        playAt(alpha);
        // The Alpha row's icon changes from the idle one once Alpha plays.
        assertTrue(MidletRunner.waitFor(() -> rows(true).get(alpha) != idle, 2000)); // the playing icon
        Object playing = rows(true).get(alpha);
        ui(() -> c.pause());
        // Pausing changes Alpha's icon again, different from the playing one.
        assertTrue(MidletRunner.waitFor(() -> rows(true).get(alpha) != playing, 2000)); // the paused icon
        playAt(indexOf("Beta"));
        // Starting Beta must return Alpha's row to the idle icon and not leave the paused one.
        assertTrue(MidletRunner.waitFor(() -> rows(true).get(alpha) == idle, 2000));
    }

    @Test
    public void anOpenArtistListShowsTheArtistsAfterARescan() {
        ui(() -> listBox().setPath("library:///ARTIST/"));
        // Two rows, one for each artist, below the "up" row.
        assertEquals(2, rows(false).size());
        rescan();
        // After the rescan the open artist list is refilled with the same two artists.
        assertTrue(MidletRunner.waitFor(() -> rows(false).size() == 2, 2000));
    }

    @Test
    public void anOpenRecentListFollowsTheSongsPlayedFromAnotherList() {
        playAt(indexOf("Alpha"));
        playAt(indexOf("Beta"));
        ui(() -> listBox().setPath("recenet:///"));
        // Alpha, played again from the library, goes to the top of the open Recent list.
        playAt(indexOf("Alpha"));
        assertEquals("Alpha", rows(false).get(0));
    }

    /** A rescan that moves a group (the first group's files gone, a song added to it) keeps it open and playing, rescanned. */
    @Test
    public void anOpenAndPlayingGroupKeepsItsSongsWhenARescanMovesIt() throws Exception {
        ListBoxControl lb = listBox();
        ui(() -> {
            lb.setPath("library:///ARTIST/");
            // Groups are opened here with the "|" form of the path.
            lb.setPath("library:///ARTIST/|1/");
        });
        java.util.Map<File, byte[]> gone = new java.util.HashMap<File, byte[]>();
        for (int i = 0; i < lb.getCurrentPlaylist().size(); i++) {
            File f = new File(MidletRunner.fileRoot(), lb.getCurrentPlaylist().getItemAt(i).fields[0].substring(10));
            // Each file of group 1 is saved as bytes, so it can be written back in the finally
            // block.
            gone.put(f, Files.readAllBytes(f.toPath()));
        }
        ui(() -> lb.setPath("library:///ARTIST/|2/"));
        int songs = rows(false).size();
        File d = new File(MidletRunner.fileRoot(), "music/d.mp3");
        try {
            // The open group 2 list becomes the playlist, and its first song plays.
            ui(() -> c.setPlaylist(lb.getCurrentPlaylist()));
            playAt(0);
            SongInfo playing = c.getCurrentSong();
            // d.mp3 gets the playing song's artist, so the rescan adds it to the group that is
            // playing.
            mp3(d, "Delta", playing.fields[3], "Second", 1);
            for (File f : gone.keySet()) {
                f.delete();
            }
            // With group 1's files gone, the rescan moves the playing group from position 2 to
            // position 1.
            rescan();
            // The open view must follow the group to |1/ and show its one extra song.
            assertTrue(MidletRunner.waitFor(() -> "library:///ARTIST/|1/".equals(lb.getCurrentPath())
                    && rows(false).size() == songs + 1, 2000));
            assertEquals(songs + 1, c.getPlaylist().size());
            // The playlist is the rescanned group, and its index still points at the same
            // SongInfo, which keeps playing.
            assertSame(playing, c.getPlaylist().getItemAt(c.getIndex()));
            assertEquals(400, c.getState());
        } finally {
            d.delete();
            // The deleted files are written back and a final rescan rebuilds the library for the
            // tests that follow.
            for (File f : gone.keySet()) {
                Files.write(f.toPath(), gone.get(f));
            }
            ui(() -> c.setPlaylist(c.getLibrary()));
            rescan();
        }
    }

    private static void rescan() {
        // The same menu item 9 event that fullRescanFindsNewFilesAndDropsGoneOnes sends.
        ui(() -> c.handleEvent(new PixelBuffer(MenuFactory.items[9])));
        assertTrue(MidletRunner.waitFor(() -> Config.scanListOf(c) == null, 10000));
        // The key is sent without waiting for the dialog to close.
        r.key(-5); // OK closes the scan window
    }

    /** With "Запоминать позицию" the first play after the start continues at the remembered second, later ones do not. */
    @Test
    public void onlyTheFirstPlayAfterTheStartContinuesAtTheRememberedPosition() throws Exception {
        // Config's private "played" flag is cleared by reflection, so the player behaves as on the
        // first play after a start.
        java.lang.reflect.Field played = Config.class.getDeclaredField("played");
        played.setAccessible(true);
        Widget time = (Widget) Config.getInstance().viewPanels[0].getProperty("Time");
        boolean remember = Settings.rememberPosition;
        Settings.rememberPosition = true;
        try {
            playAt(indexOf("Alpha"));
            ui(() -> c.stop());
            // With "played" false, togglePlay should continue at Settings.lastSongPos, 2 seconds.
            played.setBoolean(c, false); // as after a start, with no player yet
            Settings.lastSongPos = 2;
            ui(() -> c.togglePlay());
            assertEquals("00:02", time.getText());
            // The flag is now set, so the same 2-second position is not used again and play starts
            // at 00:00.
            ui(() -> {
                c.stop();
                Settings.lastSongPos = 2;
                c.togglePlay();
            });
            assertEquals("00:00", time.getText());
            ui(() -> { // a song that ends the list is not remembered near its end
                c.setPlayMode(Config.MODE_ORDER);
                c.setIndex(c.getPlaylist().size() - 1);
                Settings.lastSongPos = 2;
                // next(true) at the last index in order mode ends the list, and the remembered
                // position is reset to 0.
                c.next(true);
            });
            assertEquals(0, Settings.lastSongPos);
        } finally {
            Settings.rememberPosition = remember;
        }
    }

    /** A start time entered on the settings form's time screen resumes playback at its minute, in the phone's zone. */
    @Test
    public void startTimerSetInTheFormPlaysAtItsMinute() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The default zone is changed, so the timer has to be worked out in the phone's zone and
        // not in UTC.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Pacific/Kiritimati")); // UTC+14
        try {
            playAt(indexOf("Alpha"));
            ui(() -> c.pause());
            SettingsForm f = new SettingsForm(3);
            Navigator.getInstance().show(f);
            assertTrue(MidletRunner.waitFor(() -> r.current() == f, 3000));
            ((javax.microedition.lcdui.ChoiceGroup) f.get(1)).setSelectedIndex(0, true); // start timer on
            f.itemStateChanged(f.get(1));
            // Waiting until second 50 or earlier leaves at least ten seconds to finish the key
            // steps before the minute changes.
            while (java.util.Calendar.getInstance().get(java.util.Calendar.SECOND) > 50) {
                MidletRunner.pause(500);
            }
            java.util.Calendar now = java.util.Calendar.getInstance();
            java.util.Calendar shown = (java.util.Calendar) now.clone();
            // One minute earlier within the hour: at minute 37 the field shows 36, and the key
            // press below brings it back to 37.
            shown.set(java.util.Calendar.MINUTE, (now.get(java.util.Calendar.MINUTE) + 59) % 60);
            ((javax.microedition.lcdui.DateField) f.get(2)).setDate(shown.getTime()); // the form shows a minute earlier
            r.key(-2);
            r.key(-2);
            r.key(-5); // the time field opens the time screen
            assertTrue(MidletRunner.waitFor(() -> r.current() instanceof javax.microedition.lcdui.Canvas, 2000));
            r.key(-4);
            r.key(-1); // minutes up by one: now
            org.microemu.DisplayAccess screen = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
            // Save is found by its label among the time screen's commands and sent through the
            // emulator's display, the same way its soft key sends it.
            for (Object o : screen.getCurrentUI().getCommandsUI()) { // the time screen's Save, as its soft key gives it
                javax.microedition.lcdui.Command save = ((org.microemu.device.ui.CommandUI) o).getCommand();
                if ("Save".equals(save.getLabel())) {
                    screen.commandAction(save, r.current());
                }
            }
            assertTrue(MidletRunner.waitFor(() -> r.current() == f, 2000));
            // The form's first menu command is its OK and is read by reflection; it runs on the UI
            // thread as a key press would.
            java.lang.reflect.Field commands = SettingsForm.class.getDeclaredField("menuCommands");
            commands.setAccessible(true);
            javax.microedition.lcdui.Command ok = ((javax.microedition.lcdui.Command[]) commands.get(f))[0];
            ui(() -> f.commandAction(ok, f));
            // The timer's minute is the current one, so playback should resume within three
            // seconds.
            assertTrue("played at the timer's minute", MidletRunner.waitFor(() -> c.getState() == 400, 3000));
        } finally {
            // The timer is disabled and cleared, and the zone is restored, so later tests are not
            // started by it.
            Settings.startTimerEnabled = false;
            c.setTimers(-1, -1);
            java.util.TimeZone.setDefault(zone);
        }
    }

    /**
     * Reads an int field of the view by reflection, turning the checked exception into a failed
     * test.
     */
    private static int line(java.lang.reflect.Field f, LyricsView lv) {
        try {
            return f.getInt(lv);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static ListBoxControl listBox() {
        return (ListBoxControl) child(ListBoxControl.class);
    }

    private static LyricsView lyricsView() {
        return (LyricsView) child(LyricsView.class);
    }

    /**
     * Looks at each panel's direct children and returns the first of the given type; nested
     * widgets are not searched.
     */
    private static Object child(Class<?> type) {
        ViewPanel[] panels = Config.getInstance().viewPanels;
        for (int i = 0; i < panels.length; i++) {
            for (Enumeration<?> e = panels[i].getChildren(); e.hasMoreElements();) {
                Object w = e.nextElement();
                if (type.isInstance(w)) {
                    return w;
                }
            }
        }
        throw new AssertionError("no " + type);
    }
}
