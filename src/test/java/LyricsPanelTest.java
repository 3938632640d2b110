import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The lyrics panel in the running program, driven by keys: it follows the playing song's .lrc and keeps its offset. */
public class LyricsPanelTest {
    /**
     * Runs the job on the UI thread and returns only once it has finished.
     */
    private static void ui(Runnable job) {
        Navigator.getInstance().invokeAndWait(job);
    }

    /**
     * Reads a private int by reflection; a lookup failure fails the test instead of needing a
     * throws clause.
     */
    private static int intField(LyricsView view, String name) {
        try {
            java.lang.reflect.Field f = LyricsView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void lyricsFollowTheSongAndTheOffsetSetByKeyIsKept() throws Exception {
        File music = new File(MidletRunner.fileRoot(), "music");
        music.mkdirs();
        PlayerTest.mp3(new File(music, "a.mp3"), "Alpha", "Band", "First", 30);
        PlayerTest.mp3(new File(music, "b.mp3"), "Beta", "Band", "First", 30);
        File lrc = new File(music, "a.lrc");
        // Two lines, at 0 s and 2 s, so the second becomes current two seconds into the song.
        Files.write(lrc.toPath(), "[00:00.00]one\n[00:02.00]two\n".getBytes(StandardCharsets.UTF_8));
        MidletRunner r = MidletRunner.start();
        Config c = Config.getInstance();
        Settings.lyricsFade = true; // the colour fade, as by default
        ui(() -> c.playFiles(new String[] {"file:///c/music/"}, false));
        // Both files listed and the scan list gone before anything is played.
        assertTrue(MidletRunner.waitFor(() -> c.getLibrary().size() == 2 && Config.scanListOf(c) == null, 10000));
        r.key(-5); // OK closes the scan window
        Playlist lib = c.getLibrary();
        // The scan order is not fixed, so the index of a.mp3 is looked up.
        int a = lib.getItemAt(0).fields[0].endsWith("a.mp3") ? 0 : 1;
        ui(() -> {
            c.setPlaylist(lib);
            c.setPlayMode(Config.MODE_ORDER);
            c.setIndex(a);
        });
        r.key(-6); // menu, "View", "Lyrics"
        r.key('1');
        r.key('5');
        LyricsView view = (LyricsView) Config.getInstance().viewPanels[2].getProperty("LyricShow");
        assertTrue(MidletRunner.waitFor(() -> view.getState() == 5, 5000));
        assertEquals("two", view.wordLines[1][0]);
        // at the second line's time stamp the fade brings it up to the highlight within a fraction of a second
        assertFalse("the panels animate: the canvas on screen is not hidden", c.isSuspended());
        assertTrue(MidletRunner.waitFor(() -> intField(view, "currentLine") == 1, 4000));
        assertTrue(MidletRunner.waitFor(() -> intField(view, "fadeColor") == intField(view, "highlightColor2"), 1000));

        r.key(-1); // up: the lines come 0.5 s earlier
        // One up step moves the lyrics by -500 ms.
        assertEquals(-500, view.player.getOffset());
        // Leaving the song is what writes the offset into its .lrc.
        ui(() -> c.setIndex(1 - a)); // the next song, which has no lyrics
        assertTrue(MidletRunner.waitFor(() -> view.getState() == -1, 5000)); // "no lyrics"
        // The file was written as UTF-8 and is read back as UTF-16LE, the encoding it has after
        // the program rewrites it.
        assertTrue(new String(Files.readAllBytes(lrc.toPath()), StandardCharsets.UTF_16LE).contains("[offset:-500]"));
        r.stop();
    }
}
