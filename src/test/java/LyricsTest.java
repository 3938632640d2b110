import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Lyrics: the fetch thread, LRC parsing and saving, the layout thread and LyricsView's lyrics menu. */
public class LyricsTest {
    static File root;

    /**
     * What these classes need of the emulator without starting the MIDlet: a fresh user.home (file-system roots
     * c and e, file:///c/ = root), RecordStores, and a device for fonts.
     */
    static synchronized void emulator() {
        // Assigned on every call, even when the emulator below already exists.
        root = MidletRunner.fileRoot();
        // The emulator is process-wide; one installed earlier, for example by a started MIDlet, is
        // kept as it is.
        if (MIDletBridge.getMicroEmulator() == null) {
            final RecordStoreManager rms = new MemoryRecordStoreManager();
            MicroEmulator emu = new MicroEmulator() {
                public RecordStoreManager getRecordStoreManager() { return rms; }
                public org.microemu.app.launcher.Launcher getLauncher() { return null; }
                public String getAppProperty(String key) { return null; }
                public InputStream getResourceAsStream(String name) { return LyricsTest.class.getResourceAsStream(name); }
                public void notifyDestroyed(MIDletContext c) { }
                public void destroyMIDletContext(MIDletContext c) { }
                // Returning 1 grants every permission, so file connections are not refused during
                // the tests.
                public int checkPermission(String p) { return 1; }
                public boolean platformRequest(String url) { return false; }
            };
            MIDletBridge.setMicroEmulator(emu);
            // Initialised after the emulator is registered, handing the store manager that
            // emulator.
            rms.init(emu);
        }
        if (DeviceImpl.getEmulatorContext() == null) {
            final FontManager fonts = new J2SEFontManager();
            final InputMethod input = new J2SEInputMethod();
            // A one-element holder lets the context return a display that can only be built after
            // the context, since J2SEDeviceDisplay takes the context in its constructor.
            final DeviceDisplay[] display = new DeviceDisplay[1];
            EmulatorContext context = new EmulatorContext() {
                public org.microemu.DisplayComponent getDisplayComponent() { return null; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display[0]; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return LyricsTest.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            display[0] = new J2SEDeviceDisplay(context);
            J2SEDevice device = new J2SEDevice();
            device.init(context);
            // Registering the device is what gives the font and layout code a device to measure
            // with.
            DeviceFactory.setDevice(device);
        }
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(f);
        o.write(text.getBytes("UTF-8"));
        o.close();
    }

    /**
     * Recurses so that subdirectories are emptied before they are deleted; the directory passed in
     * is itself kept, and for a plain file listFiles yields null, which ends the recursion.
     */
    static void clear(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            clear(files[i]);
            files[i].delete();
        }
    }

    /**
     * The search names come from these fields: the file name without extension, "Artist-Title",
     * "Title-Artist" and "Title".
     */
    static SongInfo song() {
        SongInfo s = new SongInfo();
        s.fields[0] = "file:///c/music/Song_01.mp3";
        s.fields[1] = "Song_01.mp3";
        s.fields[2] = "Title";
        s.fields[3] = "Artist";
        return s;
    }

    /** A lyrics view on a panel, as the skin puts it. */
    static LyricsView shownView() {
        LyricsView view = new LyricsView("Lyric");
        view.setSize(240, 200);
        new ViewPanel("Lyric").addChild(view);
        return view;
    }

    static LyricsFetchThread fetch(SongInfo song) throws Exception {
        LyricsFetchThread t = new LyricsFetchThread(song, false);
        t.start();
        // Waits at most 5 s; callers read the thread's state afterwards whether it has finished or
        // not.
        t.join(5000);
        return t;
    }

    @BeforeClass
    public static void setUp() {
        emulator();
    }

    @Before
    public void folders() {
        clear(root);
        Settings.lyricsFolder = "file:///c/mylyrics/";
        Settings.storagePath = "file:///c/ttpod/";
        LyricsView.loaderThread = null;
    }

    static final String LRC = "[ar:Artist]\r\n[ti:Title]\r\n[offset:0]\r\n"
            + "[00:12.50]Line one\r\n[00:15.05][01:20]Line two\r\n[00:01.5]Intro\r\n";

    /** The job: a song's .lrc found, laid out and followed in time; a changed offset saved when it stops. */
    @Test
    public void lyricsLoadedLaidOutSeekedAndOffsetSaved() throws Exception {
        File lrc = new File(root, "music/Song_01.lrc");
        write(lrc, LRC);
        LyricsView view = shownView();
        view.load(song(), false);
        assertTrue(MidletRunner.waitFor(() -> {
            // Each poll also reports time 0 to the view, as playback would, while the view waits
            // for the load to finish.
            view.onTimeChanged(0);
            return view.getState() == 5;
        }, 5000));

        LyricsFile f = view.player;
        assertEquals(4, f.getLineCount());
        int[] times = {1500, 12500, 15050, 80000};
        String[] texts = {"Intro", "Line one", "Line two", "Line two"};
        for (int i = 0; i < 4; i++) {
            assertEquals(times[i], f.getTime(i));
            assertEquals(texts[i], f.getText(i));
        }
        assertEquals("Artist", f.getHeader(0));
        assertEquals("Line one", view.wordLines[1][0]);
        assertEquals(-1, f.findIndexAt(1499));
        assertEquals(1, f.findIndexAt(12500));
        assertEquals(2, f.findIndexAt(79999));
        assertEquals(3, f.findIndexAt(600000));

        // a positive offset delays the lines
        f.setOffset(500);
        assertEquals(0, f.findIndexAt(12999));
        assertEquals(13000, f.getTime(1));
        // Stopping the view saves the changed offset into the .lrc that the reload below reads.
        view.stopLoading();

        LyricsFile back = new LyricsFile();
        back.loadFromResource("file:///c/music/Song_01.lrc");
        assertTrue(back.isLoaded());
        assertEquals(500, back.getOffset());
        assertEquals(500, back.getOriginalOffset());
        for (int i = 0; i < 4; i++) {
            // Times read back already include the saved offset: 1500 becomes 2000, 12500 becomes
            // 13000.
            assertEquals(times[i] + 500, back.getTime(i));
            assertEquals(texts[i], back.getText(i));
        }
        assertEquals("Title", back.getHeader(1));
    }

    /** A save keeps an offset tag that was loaded and not changed; a save that cannot write says so. */
    @Test
    public void savedLyricsKeepTheirOffsetAndAFailedSaveThrows() throws Exception {
        write(new File(root, "music/Song_01.lrc"), LRC.replace("[offset:0]", "[offset:300]"));
        LyricsFile f = new LyricsFile();
        f.loadFromResource("file:///c/music/Song_01.lrc");
        f.save();
        LyricsFile back = new LyricsFile();
        back.loadFromResource("file:///c/music/Song_01.lrc");
        assertEquals(300, back.getOffset());
        assertEquals(12800, back.getTime(1));

        // No folder "gone" exists under the root, so the save must throw IOException instead of
        // quietly doing nothing.
        f.setUri("file:///c/gone/Song_01.lrc");
        try {
            f.save();
            fail("no folder, nothing written");
        } catch (java.io.IOException expected) {
        }
    }

    /** Each folder (user's, <storage>lyric/, the song's) under each name (file, artist-title, title-artist, title). */
    @Test
    public void fetchThreadFindsTheLrcInEachFolderUnderEachName() throws Exception {
        String[] folders = {"mylyrics/", "ttpod/lyric/", "music/"};
        String[] names = {"Song_01", "Artist-Title", "Title-Artist", "Title"};
        for (int i = 0; i < folders.length; i++) {
            for (int j = 0; j < names.length; j++) {
                clear(root);
                // The text is i followed by j, so the assertion tells which folder and which name
                // was read.
                write(new File(root, folders[i] + names[j] + ".lrc"), "[00:01.00]" + i + j + "\n");
                LyricsFetchThread t = fetch(song());
                // State 3 is the fetch thread's "found" result, checked for each folder and name.
                assertEquals(folders[i] + names[j], 3, t.state);
                assertEquals(folders[i] + names[j], "" + i + j, t.lyricsFile.getText(0));
            }
        }
        // the user's folder comes first
        for (int i = folders.length - 1; i >= 0; i--) {
            write(new File(root, folders[i] + "Title.lrc"), "[00:01.00]" + i + "\n");
        }
        assertEquals("0", fetch(song()).lyricsFile.getText(0));
    }

    /** No file, or a file without a timed line: "not found" (-1), and the view shows "no lyrics". */
    @Test
    public void fetchThreadEndsInMinusOneWithoutLyrics() throws Exception {
        assertEquals(-1, fetch(song()).state);
        write(new File(root, "music/Song_01.lrc"), "[ar:Artist]\nno time tag\n");
        LyricsFetchThread t = fetch(song());
        assertEquals(-1, t.state);
        // With no timed line the thread keeps no LyricsFile at all.
        assertNull(t.lyricsFile);

        LyricsView view = new LyricsView("Lyric");
        view.load(song(), false);
        assertTrue(MidletRunner.waitFor(() -> {
            view.onTimeChanged(0);
            return view.getState() == -1;
        }, 5000));
    }

    /** The layout thread, handed a file with no timed line, ends in -1 instead of "reading" (4) for ever. */
    @Test
    public void layoutOfLyricsWithoutTimedLineEndsInMinusOne() throws Exception {
        LyricsFetchThread t = new LyricsFetchThread(song(), false);
        t.lyricsFile = new LyricsFile();
        t.lyricsFile.load(new TextCharReader("[ti:Title]\n"));
        // The fetch thread's found state is set by hand with a file holding only a header, and
        // LyricLoader is run directly on the test thread.
        t.state = 3;
        LyricsView.loaderThread = t;
        LyricsView view = new LyricsView("Lyric");
        new LyricLoader(view).run();
        assertEquals(-1, view.getState());
    }

    /** "Delete lyrics" in the lyrics menu removes the .lrc for good, even with a changed offset. */
    @Test
    public void deletedLyricsStayDeleted() throws Exception {
        // The menus are built only if another test has not built them already.
        if (MenuFactory.items == null) {
            MenuFactory.initMenus();
        }
        File lrc = new File(root, "ttpod/lyric/Artist-Title.lrc");
        write(lrc, LRC);
        LyricsView view = shownView();
        view.load(song(), false);
        assertTrue(MidletRunner.waitFor(() -> {
            view.onTimeChanged(0);
            return view.getState() == 5;
        }, 5000));
        // The offset is changed so that the delete must win over the save that a changed offset
        // would otherwise trigger.
        view.player.setOffset(-500);
        view.onEvent(new PixelBuffer(MenuFactory.items[73]));
        assertFalse(lrc.exists());
        // Deleting also drops the shared loader thread, so nothing reloads or resaves the removed
        // file.
        assertNull(LyricsView.loaderThread);
    }
}
