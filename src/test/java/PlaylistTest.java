import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playlist files (.db and .m3u) as the program reads and writes them through JSR-75 FileConnection, under the
 * emulator's root "c" (file:///c/ = user.home/.microemulator/filesystem/c).
 */
public class PlaylistTest {
    private static File root;

    @BeforeClass
    public static void fileSystem() {
        // Must be set before any test runs, since bytes and write resolve every name against it.
        root = MidletRunner.fileRoot();
        // what MicroEmulator's "--impl org.microemu.cldc.file.FileSystem" does at start
        new org.microemu.cldc.file.FileSystem().registerImplementation(new HashMap());
    }

    private static SongInfo song(String url, String title, String artist, int seconds) {
        SongInfo s = new SongInfo();
        s.fields[0] = url;
        s.fields[1] = url.substring(url.lastIndexOf('/') + 1);
        s.fields[2] = title;
        s.fields[3] = artist;
        s.duration = seconds;
        return s;
    }

    private static byte[] bytes(String name) throws Exception {
        return Files.readAllBytes(new File(root, name).toPath());
    }

    /**
     * Creates missing folders, then writes head unchanged ahead of the text encoded in charset, so
     * a file can carry any byte-order mark in front of any encoding, or no mark with an empty
     * head.
     */
    private static void write(String name, byte[] head, String text, String charset) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head);
        out.write(text.getBytes(charset));
        Files.write(f.toPath(), out.toByteArray());
    }

    @Test
    public void dbIsSavedInMissingFoldersAndLoadedBack() throws Exception {
        Playlist p = new Playlist();
        // The data folder does not exist yet, so save has to create it.
        p.setPath("file:///c/ttpod/data/Default.db");
        p.addItem(song("file:///c/music/Один.mp3", "Песня", null, 215));
        SongInfo second = song("file:///c/music/two.wav", null, "Артист", 3);
        // A non-default order value, to show that order survives the round trip.
        second.order = 7;
        p.addItem(second);
        p.setSortOrder(3);
        // Without this flag save writes nothing, as the end of this test shows.
        p.setModified(true);
        Playlist.save(p);

        byte[] b = bytes("ttpod/data/Default.db");
        // Pins the first eight bytes the writer produces for this list; the records after them are
        // checked by loading the file back.
        assertArrayEquals(new byte[] {8, 34, 97, 117, 0, 2, 0, 3}, java.util.Arrays.copyOf(b, 8));

        // Constructing with a URL reads the file straight away.
        Playlist q = new Playlist("file:///c/ttpod/data/Default.db");
        assertEquals(2, q.size());
        assertEquals("Песня", q.getItemAt(0).fields[2]);
        assertEquals(215, q.getItemAt(0).duration);
        assertEquals("", q.getItemAt(0).fields[3]);   // null is written as an empty string
        assertEquals("Артист", q.getItemAt(1).fields[3]);
        assertEquals(7, q.getItemAt(1).order);
        // loading builds the url index
        assertSame(q.getItemAt(1), q.findByUrl("file:///c/music/two.wav"));

        // an unmodified list is not written again
        new File(root, "ttpod/data/Default.db").delete();
        // q was only loaded and never marked modified, so the deleted file must stay absent.
        Playlist.save(q);
        assertEquals(false, new File(root, "ttpod/data/Default.db").exists());
    }

    @Test
    public void m3uIsWrittenAsUtf16LeAndLoadedBack() throws Exception {
        Playlist p = new Playlist();
        p.setPath("file:///c/ttpod/favorite/Любимые.m3u");
        p.addItem(song("file:///c/music/Один.mp3", "Песня", "Артист", 215));
        // A blank title and a null artist: the expected text below has no title after this song's
        // duration and no #EXTINF1 line, and reloading gives a null title.
        p.addItem(song("file:///c/music/two.wav", "  ", null, 0));
        p.setModified(true);
        Playlist.save(p);

        byte[] b = bytes("ttpod/favorite/Любимые.m3u");
        // The file starts with the UTF-16 little-endian byte-order mark; everything after it is
        // compared in full.
        assertEquals((byte) 0xFF, b[0]);
        assertEquals((byte) 0xFE, b[1]);
        // Lines end in CR LF; #EXTINF carries duration and title, #EXTINF1 the artist, and the URL
        // follows on its own line.
        assertEquals("#EXTM3U\r\n#EXTINF:215,Песня\r\n#EXTINF1:Артист\r\nfile:///c/music/Один.mp3\r\n"
                + "#EXTINF:0\r\nfile:///c/music/two.wav\r\n",
                new String(b, 2, b.length - 2, "UTF-16LE"));

        Playlist q = new Playlist("file:///c/ttpod/favorite/Любимые.m3u");
        assertEquals(2, q.size());
        SongInfo s = q.getItemAt(0);
        assertEquals("file:///c/music/Один.mp3", s.fields[0]);
        // The file name is derived from the URL on load, the same way song derives it.
        assertEquals("Один.mp3", s.fields[1]);
        assertEquals("Песня", s.fields[2]);
        assertEquals("Артист", s.fields[3]);
        assertEquals(215, s.duration);
        assertNull(q.getItemAt(1).fields[2]);
    }

    @Test
    public void m3uReaderDetectsTheEncoding() throws Exception {
        // A blank line, a padded #EXTINF line, a comment line and a backslash-separated relative
        // path; only one song must come out, with its title trimmed.
        String text = "#EXTM3U\r\n\r\n  #EXTINF:61,Звезда  \r\n#comment\r\nпапка\\Звезда.mp3\r\n";
        write("enc/utf8.m3u", new byte[0], text, "UTF-8");
        write("enc/utf8bom.m3u", new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, text, "UTF-8");
        write("enc/be.m3u", new byte[] {(byte) 0xFE, (byte) 0xFF}, text, "UTF-16BE");
        // The same text as plain UTF-8, as UTF-8 with a byte-order mark, and as UTF-16 big-endian
        // with its mark must all read the same.
        for (String name : new String[] {"utf8", "utf8bom", "be"}) {
            Playlist q = new Playlist("file:///c/enc/" + name + ".m3u");
            assertEquals(name, 1, q.size());
            SongInfo s = q.getItemAt(0);
            // a relative line is taken from the m3u's folder, with '\' as '/'
            assertEquals(name, "file:///c/enc/папка/Звезда.mp3", s.fields[0]);
            assertEquals(name, "Звезда.mp3", s.fields[1]);
            assertEquals(name, "Звезда", s.fields[2]);
            assertEquals(name, 61, s.duration);
        }
        // no BOM and not UTF-8: GB2312
        write("enc/gb.m3u", new byte[0], "#EXTINF:5,中文歌\r\nfile:///e/中文歌.mp3\r\n", "GB2312");
        // Reads back correctly only if the reader picks GB2312 for this file.
        Playlist q = new Playlist("file:///c/enc/gb.m3u");
        assertEquals("file:///e/中文歌.mp3", q.getItemAt(0).fields[0]);
        assertEquals("中文歌", q.getItemAt(0).fields[2]);
    }

    @Test
    public void sortingKeepsTheCurrentSong() {
        Playlist p = new Playlist();
        SongInfo c = song("file:///c/m/c.mp3", "Гроза", null, 0);
        SongInfo untitled = song("file:///c/m/a.mp3", null, null, 0);
        SongInfo b = song("file:///c/m/z.mp3", "Берёза", null, 0);
        p.addItem(c);
        p.addItem(untitled);
        p.addItem(b);
        // c is current before sorting; after it moves to the last slot getCurrent must still
        // return c, not whatever now sits at index 0.
        p.setCurrentIndex(0);

        // by title; a song with no title is sorted by its file name
        p.setSortOrder(2);
        p.sort();
        assertSame(untitled, p.getItemAt(0));
        assertSame(b, p.getItemAt(1));
        assertSame(c, p.getItemAt(2));
        assertSame(c, p.getCurrent());
        // two songs with no artist are equal; the last field index is a field too
        assertEquals(0, SongInfo.compareSongs(b, c, 3));
        // Field index 10 also gives 0 for these two songs rather than throwing.
        assertEquals(0, SongInfo.compareSongs(b, c, 10));
    }

    @Test
    public void removingFromAListWithNoIndexDoesNotCrash() {
        // the library made with new Playlist() has no url index
        Playlist library = new Playlist();
        library.addItem(song("file:///c/m/a.mp3", "a", null, 0));
        library.addItem(song("file:///c/m/b.mp3", "b", null, 0));
        // A null new name takes the item with this URL out of the list, as the size check shows,
        // and this must work without the url index.
        library.renameItem("file:///c/m/a.mp3", null);
        assertEquals(1, library.size());
        assertEquals("b", library.getItemAt(0).fields[2]);
    }
}
