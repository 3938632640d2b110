/*
 * Builds small MP3 and WMA files byte by byte under the emulator's file root. It checks how
 * ProgressSource reads their tags and duration and writes edited tags back, both directly and
 * through the list box's song-info form. One MIDlet start is shared by all tests, and UI work goes
 * through ui(), which blocks until the program's UI thread has run it. The mp3 helpers assemble
 * frame headers, an ID3v2 block and a 128-byte ID3v1 tag. The ASF helpers assemble GUID-headed
 * objects with little-endian sizes, and read() runs readTags on a bare SongInfo.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ProgressSource: tags of mp3 and wma files that the tests make, read and written through FileConnection. */
public class TagsTest {
    static File root;
    static MidletRunner r;

    @BeforeClass
    public static void start() {
        r = MidletRunner.start();
        root = MidletRunner.fileRoot();
    }

    @AfterClass
    public static void stop() {
        r.stop();
    }

    /** Runs a job on the program's UI thread. */
    static void ui(Runnable job) {
        Navigator.getInstance().invokeAndWait(job);
    }

    /**
     * Returns the first ListBoxControl among any panel's children, panel by panel; fails the test
     * if the skin has none.
     */
    static ListBoxControl listBox() {
        ViewPanel[] panels = Config.getInstance().viewPanels;
        for (int i = 0; i < panels.length; i++) {
            for (Enumeration e = panels[i].getChildren(); e.hasMoreElements();) {
                Object w = e.nextElement();
                if (w instanceof ListBoxControl) {
                    return (ListBoxControl) w;
                }
            }
        }
        throw new AssertionError("no ListBox in the skin");
    }

    /** The song-info form of the now-playing list's first song, as its menu item opens it. */
    static Form songInfo(ListBoxControl lb) {
        ui(() -> {
            lb.setPath("playlist:///");
            lb.selectAndScroll(1);
            lb.onEvent(new PixelBuffer(MenuFactory.items[56]));
        });
        // The form opens asynchronously, so the test polls up to five seconds for it to become
        // current.
        assertTrue(MidletRunner.waitFor(() -> r.current() instanceof Form, 5000));
        return (Form) r.current();
    }

    /**
     * Editable rows are TextFields and read-only ones StringItems; any other item type throws
     * ClassCastException.
     */
    static String text(Form f, int i) {
        return f.get(i) instanceof TextField ? ((TextField) f.get(i)).getString() : ((StringItem) f.get(i)).getText();
    }

    @Test
    public void theSongInfoFormShowsTheTagsAndWritesTheEditedOnes() throws Exception {
        // 766 frames of 1152 samples at 44100 Hz last 766*1152/44100 = 20.0 s, the duration
        // checked after saving.
        String url = write("form.mp3", id3v2(frame("TIT2", "Song"), frame("TPE1", "Band")), frames(766));
        assertTrue(new MediaFileHandler().openMedia(url, null));
        ListBoxControl lb = listBox();
        Form f = songInfo(lb);
        assertEquals("Song", text(f, 0));
        assertEquals("Band", text(f, 1));
        assertEquals("128", text(f, 4));
        assertEquals("44100", text(f, 5));
        assertEquals("Совм. стерео", text(f, 6));

        ((TextField) f.get(0)).setString("Новая песня");
        ((TextField) f.get(2)).setString("Album");
        // OK on the form starts the save; the wait below treats songOf returning null as the save
        // being over.
        ui(() -> lb.commandAction(new Command("OK", Command.OK, 0), f));
        assertTrue(MidletRunner.waitFor(() -> ListBoxControl.songOf(lb) == null, 10000));
        // an alert says the tags are saved; its OK leads back to the program's canvas
        assertTrue(MidletRunner.waitFor(() -> r.current() instanceof Alert
                && LyricsReader.lines[204].equals(((Alert) r.current()).getString()), 5000));
        ui(() -> lb.commandAction(Alert.DISMISS_COMMAND, r.current()));
        assertTrue(MidletRunner.waitFor(() -> r.current() == Navigator.getInstance(), 5000));
        // Reads the file afresh into a new SongInfo, apart from the list's copy.
        SongInfo s = read(url, false, false);
        assertEquals("Новая песня", s.fields[2]);
        assertEquals("Album", s.fields[4]);
        assertEquals(20, s.duration);

        // the form reads the file again
        Form again = songInfo(lb);
        assertEquals("Новая песня", text(again, 0));
        assertEquals("Album", text(again, 2));
    }

    /** count MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz, joint stereo: 417 bytes each. */
    static byte[] frames(int count) {
        // Each 417-byte frame has the four header bytes at its start, zeros elsewhere, and its own
        // number at offset 100, so the frames differ and any shift of the audio shows in a
        // byte-by-byte check.
        byte[] b = new byte[417 * count];
        for (int i = 0; i < count; i++) {
            b[417 * i] = (byte) 0xff;
            b[417 * i + 1] = (byte) 0xfb;
            b[417 * i + 2] = (byte) 0x90;
            b[417 * i + 3] = (byte) 0x40;
            b[417 * i + 100] = (byte) i;
        }
        return b;
    }

    /**
     * An ID3v2.3 text frame: four-letter ID, a 4-byte big-endian size counting the encoding byte
     * plus the text, two zero flag bytes, encoding byte 0 for ISO-8859-1, then the text; only the
     * size's low byte is set, so text must stay under 255 bytes.
     */
    static byte[] frame(String id, String text) throws Exception {
        byte[] t = text.getBytes("ISO-8859-1");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(id.getBytes("ISO-8859-1"));
        o.write(new byte[] {0, 0, 0, (byte) (t.length + 1), 0, 0, 0});
        o.write(t);
        return o.toByteArray();
    }

    /**
     * Prepends a ten-byte ID3v2.3 header ("ID3", version 3.0, no flags) whose size covers the
     * frames plus 20 padding bytes, written syncsafe in the last two of its four size bytes; that
     * holds only bodies below 16384 bytes.
     */
    static byte[] id3v2(byte[]... frames) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            body.write(f);
        }
        body.write(new byte[20]); // padding
        int n = body.size();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (n >> 7), (byte) (n & 0x7f)});
        body.writeTo(o);
        return o.toByteArray();
    }

    /**
     * A 128-byte ID3v1 tag: "TAG", then title, artist and album in 30-byte slots at offsets 3, 33
     * and 63, encoded as windows-1251, and the genre number in the last byte; each value must fit
     * its slot.
     */
    static byte[] id3v1(String title, String artist, String album, int genre) throws Exception {
        byte[] t = new byte[128];
        System.arraycopy("TAG".getBytes(), 0, t, 0, 3);
        String[] s = {title, artist, album};
        for (int i = 0; i < 3; i++) {
            byte[] b = s[i].getBytes("windows-1251");
            System.arraycopy(b, 0, t, 3 + 30 * i, b.length);
        }
        t[127] = (byte) genre;
        return t;
    }

    static String write(String name, byte[]... parts) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p);
        }
        Files.write(new File(root, name).toPath(), o.toByteArray());
        return "file:///c/" + name;
    }

    /**
     * Mimics a playlist entry with only URL and file name set, then lets readTags fill the rest;
     * v1 and scan are passed through unchanged.
     */
    static SongInfo read(String url, boolean v1, boolean scan) {
        SongInfo s = new SongInfo();
        s.fields[0] = url;
        s.fields[1] = url.substring(url.lastIndexOf('/') + 1);
        ProgressSource.readTags(s, v1, scan);
        return s;
    }

    @Test
    public void readsId3v2AndId3v1AndTheDurationFromTheFrames() throws Exception {
        // 383 frames of 1152 samples = 10.005 s
        String url = write("both.mp3",
                id3v2(frame("TIT2", "Song"), frame("TPE1", "Band"), frame("TALB", "Record"), frame("TCON", "(17)")),
                frames(383), id3v1("Old title", "Группа", "Old album", 8));
        // Without scan, the ID3v2 values win over the differing ID3v1 ones, and the genre "(17)"
        // becomes "Rock".
        SongInfo s = read(url, true, false);
        assertArrayEquals(new String[] {"Song", "Band", "Record", "Rock"},
                new String[] {s.fields[2], s.fields[3], s.fields[4], s.fields[5]});
        assertEquals(10, s.duration);
        assertEquals(128, s.bitrate);
        assertEquals(44100, s.sampleRate);
        assertEquals("Совм. стерео", ProgressSource.modeNames[s.channelMode]);
        assertTrue(s.tagsRead);

        // a library scan without "read ID3v2" sees the ID3v1 tag only
        Settings.readId3v2 = false;
        s = read(url, true, true);
        assertArrayEquals(new String[] {"Old title", "Группа", "Old album", "Jazz"},
                new String[] {s.fields[2], s.fields[3], s.fields[4], s.fields[5]});
        assertEquals(10, s.duration);
        assertFalse("the form reads it again", s.tagsRead);
    }

    @Test
    public void writesTheEditedTagsIntoAnMp3() throws Exception {
        // Kept aside so the audio can be compared byte for byte after the rewrite.
        byte[] audio = frames(200);
        String url = write("edit.mp3", id3v2(frame("TIT2", "Song"), frame("COMM", "keep me")), audio,
                id3v1("Song", "", "", 255));
        SongInfo s = read(url, true, false);
        s.fields[2] = "Песня";
        s.fields[3] = "Artist";
        s.fields[4] = "Album";
        // Genre in the "(number)name" form, "(13)" followed by genres[13], which reads back as
        // "Pop".
        s.fields[5] = "(" + 13 + ")" + ProgressSource.genres[13];
        assertTrue(ProgressSource.writeTags(s));
        // After a successful write the reported progress is 100.
        assertEquals(100, ProgressSource.getProgress());

        SongInfo t = read(url, false, false);
        assertArrayEquals(new String[] {"Песня", "Artist", "Album", "Pop"},
                new String[] {t.fields[2], t.fields[3], t.fields[4], t.fields[5]});
        assertEquals(s.duration, t.duration);
        byte[] file = Files.readAllBytes(new File(root, "edit.mp3").toPath());
        // The COMM frame, not among the edited fields, must still be in the file.
        assertTrue(new String(file, "ISO-8859-1").contains("COMM"));
        // ID3v1 updated in place (Cyrillic as windows-1251), the audio untouched
        Settings.readId3v2 = false;
        assertEquals("Artist", read(url, true, true).fields[3]);
        // The audio lies just before the trailing 128-byte ID3v1 tag, so it starts 128 +
        // audio.length bytes from the end, whatever size the new ID3v2 block has.
        int start = file.length - 128 - audio.length;
        for (int i = 0; i < audio.length; i++) {
            assertEquals(audio[i], file[start + i]);
        }
        // No edit.mp3.tmp may be left beside the file after the write.
        assertFalse(new File(root, "edit.mp3.tmp").exists());
    }

    @Test
    public void aFileWithoutTagsKeepsItsFields() throws Exception {
        // Frames alone, no tag: the same 20 s as in the form test.
        String url = write("plain.mp3", frames(766));
        SongInfo s = read(url, true, false);
        assertNull(s.fields[2]);
        assertNull(s.fields[3]);
        assertEquals(20, s.duration);
        assertTrue(s.tagsRead);
        // not an audio file at all
        s = read(write("junk.mp3", new byte[3000]), true, false);
        assertEquals(0, s.duration);
        assertEquals(-2, s.bitrate);
    }

    // ---- ASF ----

    static byte[] guid(String hex) {
        // Parses 32 hex digits, two per byte, in the order given, with no reordering.
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static byte[] le(long v, int n) {
        // Little-endian, low byte first, n bytes in all; le(1500, 8) gives DC 05 and six zeros.
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (v >> (8 * i));
        }
        return b;
    }

    static byte[] object(String guid, byte[]... parts) throws Exception {
        // An ASF object: 16-byte GUID, then an 8-byte little-endian size counting those 24 header
        // bytes plus the body.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.write(p);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(guid(guid));
        o.write(le(24 + body.size(), 8));
        body.writeTo(o);
        return o.toByteArray();
    }

    static byte[] utf16(String s) throws Exception {
        // UTF-16LE with a two-byte terminating zero, as ASF content description strings are
        // stored; "Title" gives 6 * 2 = 12 bytes.
        return (s + "\0").getBytes("UTF-16LE");
    }

    @Test
    public void writesTheEditedTagsIntoAWma() throws Exception {
        // Fields follow the ASF file properties layout: 215,000,000 units of 100 ns is a 21.5 s
        // play duration, 1500 is the preroll in milliseconds, and 64000 bit/s reads back as 64.
        byte[] fileProps = object("A1DCAB8C47A9CF118EE400C00C205365", new byte[16], le(0, 8), new byte[16],
                le(215L * 1000000, 8), le(0, 8), le(1500, 8), le(2, 4), le(0, 8), le(64000, 4));
        byte[] wave = {0x61, 0x01, 2, 0, 0x44, (byte) 0xac, 0, 0, 0x40, 0x1f, 0, 0, 0, 0, 16, 0, 0, 0};
        // Stream properties object carrying the wave bytes above as its type-specific data, with
        // their length given before them.
        byte[] stream = object("9107DCB7B7A9CF118EE600C00C205365", guid("409E69F84D5BCF11A8FD00805F5C442B"),
                new byte[16], le(0, 8), le(wave.length, 4), le(0, 4), le(1, 2), le(0, 4), wave);
        byte[] title = utf16("Title"), author = utf16("Author"), copy = utf16("(c) me");
        byte[] content = object("3326B2758E66CF11A6D900AA0062CE6C", le(title.length, 2), le(author.length, 2),
                le(copy.length, 2), le(0, 2), le(0, 2), title, author, copy);
        // Header object body: object count 3, the two reserved bytes, then the three objects.
        byte[] headerBody = concat(le(3, 4), new byte[] {1, 2}, fileProps, stream, content);
        byte[] header = concat(guid("3026B2758E66CF11A6D900AA0062CE6C"), le(24 + headerBody.length, 8), headerBody);
        byte[] data = object("3626B2758E66CF11A6D900AA0062CE6C", new byte[5000]);
        // A marker inside the data object, checked after writing to show the data was carried over
        // intact.
        data[300] = 42;
        String url = write("song.wma", header, data);

        SongInfo s = read(url, true, false);
        assertEquals("Title", s.fields[2]);
        assertEquals("Author", s.fields[3]);
        assertEquals(20, s.duration); // 21.5 s less 1.5 s preroll
        assertEquals(64, s.bitrate);
        assertEquals(44100, s.sampleRate);

        s.fields[2] = "Заголовок";
        s.fields[4] = "Альбом";
        s.fields[5] = "(8)Jazz";
        assertTrue(ProgressSource.writeWmaTags(s));
        SongInfo t = read(url, true, false);
        assertArrayEquals(new String[] {"Заголовок", "Author", "Альбом", "Jazz"},
                new String[] {t.fields[2], t.fields[3], t.fields[4], t.fields[5]});
        byte[] file = Files.readAllBytes(new File(root, "song.wma").toPath());
        assertEquals(42, file[file.length - data.length + 300]);
        assertTrue(new String(file, "UTF-16LE").contains("(c) me") || new String(file, 1, file.length - 1, "UTF-16LE").contains("(c) me"));

        // a header without a content description object gets one
        headerBody = concat(le(2, 4), new byte[] {1, 2}, fileProps, stream);
        // Count 2 now, with the content description object left out.
        header = concat(guid("3026B2758E66CF11A6D900AA0062CE6C"), le(24 + headerBody.length, 8), headerBody);
        s.fields[0] = write("bare.wma", header, data);
        assertTrue(ProgressSource.writeWmaTags(s));
        assertEquals("Заголовок", read(s.fields[0], true, false).fields[2]);

        // not an ASF file: nothing written
        s.fields[0] = write("fake.wma", new byte[100]);
        assertFalse(ProgressSource.writeWmaTags(s));
        assertEquals(100, new File(root, "fake.wma").length());
    }

    static byte[] concat(byte[]... parts) throws Exception {
        // Joins the arrays in the order given into one.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p);
        }
        return o.toByteArray();
    }
}
