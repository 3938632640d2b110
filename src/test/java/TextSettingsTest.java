import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/** The language file, the text readers, StringUtil, the bitmap font and the settings store. */
public class TextSettingsTest {

    @BeforeClass
    public static void setUp() {
        LyricsTest.emulator();
    }

    /** A stream that gives at most n bytes a read, as a file or network stream may. */
    static InputStream chunked(byte[] data, final int n) {
        // Only the three-argument read is capped, so a reader that asks for a full buffer gets at
        // most n bytes and has to read again.
        return new ByteArrayInputStream(data) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, n));
            }
        };
    }

    /**
     * The head comes first, so an empty head gives a file with no byte order mark.
     */
    static byte[] bytes(byte[] head, String text, String charset) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(head);
        o.write(text.getBytes(charset));
        return o.toByteArray();
    }

    /** The job: a language file becomes the string table; blank lines use no index; the rest is "UNAVAILABLE". */
    @Test
    public void languageFileFillsTheStringTable() throws Exception {
        File lng = new File(LyricsTest.root, "ttpod/lang/test.lng");
        lng.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(lng);
        // A UTF-8 BOM, CRLF and bare LF endings, an empty line, a line of spaces, and a last line
        // with a trailing space and no line end.
        o.write(bytes(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF},
                "Плеер\r\nOK\r\n\r\n  \r\nМеню\nОтмена ", "UTF-8"));
        o.close();

        assertTrue(LyricsReader.loadLanguage("file:///c/ttpod/lang/test.lng"));
        // The line of spaces is skipped like the empty one, the last line keeps its trailing
        // space, and index 4 onward stays "UNAVAILABLE".
        assertEquals(Arrays.asList("Плеер", "OK", "Меню", "Отмена ", "UNAVAILABLE"),
                Arrays.asList(LyricsReader.lines).subList(0, 5));
        // The table holds at least 250 entries, and each one the file does not reach reads
        // "UNAVAILABLE".
        assertEquals("UNAVAILABLE", LyricsReader.lines[249]);
        // A successful load records the URL it came from.
        assertEquals("file:///c/ttpod/lang/test.lng", Settings.languageUrl);

        // the shipped Russian file, when there is one, covers every index the code uses (up to 230)
        if (LyricsTest.class.getResource("/lang/ru.lng") != null) {
            assertTrue(LyricsReader.loadLanguage("resource://lang/ru.lng"));
            assertNotEquals("UNAVAILABLE", LyricsReader.lines[230]);
        }
    }

    /** BOMs, UTF-8 without a BOM, and GB2312 (through /map/gb2uc.map) read back as the same text. */
    @Test
    public void readersDetectEachEncoding() throws Exception {
        String text = "Текст 歌词 ok\r\nвторая строка 你好";
        // The same text in five files: three with a BOM, and two without, where UTF-8 and GB2312
        // must be told apart from the bytes alone.
        byte[][] files = {
            bytes(new byte[] {(byte) 0xFF, (byte) 0xFE}, text, "UTF-16LE"),
            bytes(new byte[] {(byte) 0xFE, (byte) 0xFF}, text, "UTF-16BE"),
            bytes(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, text, "UTF-8"),
            bytes(new byte[0], text, "UTF-8"),
            bytes(new byte[0], text, "GB2312"),
        };
        for (int i = 0; i < files.length; i++) {
            // Each file gets a fresh reader; the third readLine must give null at the end, not an
            // empty line.
            LineReader r = new LineReader(new EncodingReader(new ByteArrayInputStream(files[i])));
            assertEquals("file " + i, "Текст 歌词 ok", r.readLine());
            assertEquals("file " + i, "вторая строка 你好", r.readLine());
            assertNull("file " + i, r.readLine());
        }
        // a first symbol and the last hanzi of the table
        LineReader r = new LineReader(new EncodingReader(new ByteArrayInputStream(
                bytes(new byte[0], "\u3000齄", "GB2312"))));
        assertEquals("\u3000齄", r.readLine());

        // UTF-8 without a BOM whose first read ends inside a letter: a whole buffer, or a short read
        String cut = new String(new char[2100]).replace('\0', 'Д');
        // 2100 letters of two UTF-8 bytes each make 4200 bytes.
        byte[] utf8 = cut.getBytes("UTF-8");
        assertTrue(cut.equals(new LineReader(new EncodingReader(new ByteArrayInputStream(utf8))).readLine()));
        // 1001 is odd, so the first read stops after the first byte of the 501st letter, and the
        // reader must carry that byte into the next read.
        assertTrue(cut.equals(new LineReader(new EncodingReader(chunked(utf8, 1001))).readLine()));
    }

    /** LineReader's bulk read ends in -1 and stays there; skip counts the buffered chars; reset gives them back. */
    @Test
    public void lineReaderReadSkipAndReset() throws Exception {
        char[] buf = new char[100];
        // "abc" is shorter than any buffer, so the first bulk read returns all 3 chars.
        LineReader r = new LineReader(new EncodingReader(new ByteArrayInputStream("abc".getBytes("UTF-8")), 3));
        assertEquals(3, r.read(buf, 0, 100));
        // Once the end is reached, every further read reports -1 again.
        assertEquals(-1, r.read(buf, 0, 100));
        assertEquals(-1, r.read(buf, 0, 100));

        String text = new String(new char[300]).replace('\0', 'x') + "yz";
        r = new LineReader(new EncodingReader(new ByteArrayInputStream(text.getBytes("UTF-8")), 3));
        assertEquals('x', r.read()); // the buffer holds the next 254
        // One char read plus 299 skipped lands on index 300, the 'y'; the skip has to run past the
        // buffered chars into the stream.
        assertEquals(299, r.skip(299));
        assertEquals('y', r.read());

        r = new LineReader(new TextCharReader("abc"));
        assertEquals('a', r.read());
        // The mark sits after 'a', so reset goes back to 'b' and the same line is read twice.
        r.mark(10);
        assertEquals("bc", r.readLine());
        r.reset();
        assertEquals("bc", r.readLine());
    }

    /** splitString on a longer separator, the 12-hour clock, the date without its weekday, a high key order. */
    @Test
    public void stringUtilFollowsItsArguments() {
        // The two-char separator is removed whole, leaving no leading space on "b" and "c".
        assertArrayEquals(new String[] {"a", "b", "c"}, StringUtil.splitString("a, b, c", ", "));

        // 15:07 local time on 2 January 1970
        int ms = 86400000 + (15 * 60 + 7) * 60000 - TimeZone.getDefault().getOffset(86400000L);
        // 15 h 7 min is 54,420,000 ms; the zone offset is subtracted so the local clock shows
        // 15:07, e.g. 130,020,000 ms in a zone 3 hours ahead of UTC.
        assertEquals("15:07", StringUtil.timeFromMillis(ms, true));
        assertEquals("03:07PM", StringUtil.timeFromMillis(ms, false));
        // On the 12-hour clock the current time must end in AM or PM.
        assertTrue(StringUtil.currentTimeString(false).endsWith("M"));
        // Without the weekday the date holds no parenthesis.
        assertEquals(-1, StringUtil.currentDateString("/", false).indexOf('('));

        // key order 0xE4 takes the key bytes in order 0, 1, 2, 3
        byte[] data = {1, 2, 3, 4, 5, 33, (byte) 0xE4, 0, 0, 0, 0, 0, 5, 0x10, 0x20, 0x30, 0x40};
        // The 5 payload bytes are XORed with the key bytes in turn: 0x01 ^ 0x10 = 0x11, and the
        // fifth wraps to key byte 0: 0x05 ^ 0x10 = 0x15.
        assertTrue(StringUtil.xorDecrypt(data));
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33, 0x44, 0x15}, Arrays.copyOf(data, 5));
    }

    /** A bitmap font and its char map that come in several reads: 'Д' maps to GB A7A5, drawn from the wide range. */
    @Test
    public void bitmapFontAndMapReadInPieces() throws Exception {
        byte[] font = {0, 0, 0, 0, /* encoding */ 0, /* name */ 0, /* ranges */ 2,
            8, 8, 0, 0, 0, 0, 0, 23, 16, 16, (byte) 0xA1, (byte) 0xA1, 0, 0, 0, 23};
        byte[] map = new byte[516];
        map[8] = 2; // page 0x04 at 512: one entry, 0x14 -> A7A5
        // 'Д' is U+0414: page 0x04, and 0x14 is the low byte stored at 513.
        map[512] = 1;
        map[513] = 0x14;
        map[514] = (byte) 0xA7;
        map[515] = (byte) 0xA5;
        try {
            // Reads of 5 and 100 bytes make both loaders keep reading until they hold the given
            // length.
            TextFont.loadFont(new DataInputStream(chunked(font, 5)), font.length);
            TextFont.loadMap(chunked(map, 100), map.length);
            TextFont f = TextFont.defaultFont();
            assertEquals(8, f.charWidth('A'));
            assertEquals(16, f.charWidth('Д'));
        } finally {
            // The font and map live in static fields; clearing them keeps this two-range font out
            // of other tests.
            for (String name : new String[] {"bitmapData", "glyphs", "mapTable"}) {
                java.lang.reflect.Field field = TextFont.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /** Every record is written and read back; a null string is saved as "" and no longer wipes the store. */
    @Test
    public void settingsSurviveSaveAndLoad() throws Exception {
        new Settings().loadSettings(); // first run: makes the store, finds the storage folder
        assertEquals("file:///e/ttpod/", Settings.storagePath);

        Settings.languageUrl = "resource://lang/ru.lng";
        // The language URL is saved in a store session of its own, and the later saveSettings must
        // leave it in place.
        Settings.openStore();
        Settings.saveLanguageUrl();
        Settings.closeStore();

        Settings.playMode = 77;
        Settings.animations = false;
        Settings.lyricsAutoLoad = true;
        Settings.lyricsAlign = 4;
        Settings.lyricsFolder = "file:///c/lyrics/";
        Settings.startTime = 123456;
        // Values past 16 bits check that the record keeps the whole int.
        Settings.lyricsFont = 0x10012;
        Settings.hotkeys[19] = 0x10035;
        // Null strings must be stored as "" and leave the other records, the language URL among
        // them, intact.
        Settings.lastFile = null;
        Settings.uuid = null;
        Settings.lastSong = "file:///c/music/a.mp3";
        Settings.customBackground = -2;
        Settings.customBackgroundImage = "file:///c/bg.png";
        Settings.sampleLimit = 4;
        Settings.bootCount = 1;
        new Settings().saveSettings();

        // Every field gets a value other than the saved one, so each assert below proves the load
        // set it.
        Settings.playMode = 0;
        Settings.animations = true;
        Settings.lyricsAutoLoad = false;
        Settings.lyricsAlign = 1;
        Settings.lyricsFolder = null;
        Settings.startTime = 0;
        Settings.lyricsFont = 0;
        Settings.hotkeys[19] = 0;
        Settings.languageUrl = null;
        Settings.lastSong = null;
        Settings.customBackground = 0;
        Settings.customBackgroundImage = null;
        Settings.sampleLimit = 0;
        Settings.bootCount = 0;
        new Settings().loadSettings();

        assertEquals(77, Settings.playMode);
        assertFalse(Settings.animations);
        assertTrue(Settings.lyricsAutoLoad);
        assertEquals(4, Settings.lyricsAlign);
        assertEquals("file:///c/lyrics/", Settings.lyricsFolder);
        assertEquals(123456, Settings.startTime);
        assertEquals(0x10012, Settings.lyricsFont);
        assertEquals(0x10035, Settings.hotkeys[19]);
        assertEquals("", Settings.lastFile);
        assertEquals("resource://lang/ru.lng", Settings.languageUrl);
        assertEquals("file:///c/music/a.mp3", Settings.lastSong);
        assertEquals(-2, Settings.customBackground);
        assertEquals("file:///c/bg.png", Settings.customBackgroundImage);
        assertEquals(4, Settings.sampleLimit);
        assertEquals(1, Settings.bootCount);
        // The storage folder is not reset above; loading must keep it.
        assertEquals("file:///e/ttpod/", Settings.storagePath);
    }

    static String[] wrap(String text, int width) {
        return StringUtil.wrapText(text, TextFont.defaultFont(), width);
    }

    /** The widths and texts that looped for ever, threw, or broke a line early. */
    @Test
    public void wrapTextAtTheWidthsThatBroke() {
        TextFont font = TextFont.defaultFont();
        // narrower than one char: one char a row, no endless loop
        assertArrayEquals(new String[] {"a", "b", "c"}, wrap("abc", 0));
        assertArrayEquals(new String[] {"W", "W"}, wrap("WW", -2));
        // CRLF inside and at the end
        assertArrayEquals(new String[] {"a", "b"}, wrap("a\r\nb", 1000));
        // A trailing CRLF ends in an empty last row.
        assertArrayEquals(new String[] {"a", ""}, wrap("a\r\n", 1000));
        // the word moved to the next row is measured once: it fits there whole
        String word = "bbbbbbbb";
        // One pixel wider than the word: it fits a row alone, but not after "aaaa ".
        int width = font.stringWidth(word) + 1;
        assertArrayEquals(new String[] {"aaaa ", word}, wrap("aaaa " + word, width));
        // "bbbbbbbbcc" is wider than a row, so it is broken after the eighth b.
        assertArrayEquals(new String[] {"aaaa ", word, "cc"}, wrap("aaaa " + word + "cc", width));
    }
}
