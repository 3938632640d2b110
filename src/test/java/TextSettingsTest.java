import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The language file, the text readers, StringUtil.wrapText and the settings store. */
public class TextSettingsTest {

    @BeforeClass
    public static void setUp() {
        LyricsTest.emulator();
    }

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
        o.write(bytes(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF},
                "Плеер\r\nOK\r\n\r\n  \r\nМеню\nОтмена ", "UTF-8"));
        o.close();

        assertTrue(LyricsReader.loadLyrics("file:///c/ttpod/lang/test.lng"));
        assertEquals(Arrays.asList("Плеер", "OK", "Меню", "Отмена ", "UNAVAILABLE"),
                Arrays.asList(LyricsReader.lines).subList(0, 5));
        assertEquals("UNAVAILABLE", LyricsReader.lines[249]);
        assertEquals("file:///c/ttpod/lang/test.lng", Settings.lastLyricPath);

        // the shipped Russian file, when there is one, covers every index the code uses (up to 230)
        if (LyricsTest.class.getResource("/lang/ru.lng") != null) {
            assertTrue(LyricsReader.loadLyrics("resource://lang/ru.lng"));
            assertNotEquals("UNAVAILABLE", LyricsReader.lines[230]);
        }
    }

    /** BOMs, UTF-8 without a BOM, and GB2312 (through /map/gb2uc.map) read back as the same text. */
    @Test
    public void readersDetectEachEncoding() throws Exception {
        String text = "Текст 歌词 ok\r\nвторая строка 你好";
        byte[][] files = {
            bytes(new byte[] {(byte) 0xFF, (byte) 0xFE}, text, "UTF-16LE"),
            bytes(new byte[] {(byte) 0xFE, (byte) 0xFF}, text, "UTF-16BE"),
            bytes(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, text, "UTF-8"),
            bytes(new byte[0], text, "UTF-8"),
            bytes(new byte[0], text, "GB2312"),
        };
        for (int i = 0; i < files.length; i++) {
            LineReader r = new LineReader(new EncodingReader(new ByteArrayInputStream(files[i])));
            assertEquals("file " + i, "Текст 歌词 ok", r.readLine());
            assertEquals("file " + i, "вторая строка 你好", r.readLine());
            assertNull("file " + i, r.readLine());
        }
        // a first symbol and the last hanzi of the table
        LineReader r = new LineReader(new EncodingReader(new ByteArrayInputStream(
                bytes(new byte[0], "\u3000齄", "GB2312"))));
        assertEquals("\u3000齄", r.readLine());
    }

    /** Every record is written and read back; a null string is saved as "" and no longer wipes the store. */
    @Test
    public void settingsSurviveSaveAndLoad() throws Exception {
        new Settings().loadSettings(); // first run: makes the store, finds the storage folder
        assertEquals("file:///e/ttpod/", Settings.storagePath);

        Settings.lastLyricPath = "resource://lang/ru.lng";
        Settings.openStore();
        Settings.saveLastLyricPath();
        Settings.closeStore();

        Settings.volume = 77;
        Settings.shuffle = false;
        Settings.checkUpdates = true;
        Settings.logLevel = 4;
        Settings.proxyHost = "file:///c/lyrics/";
        Settings.startHour = 123456;
        Settings.lastIndex = 0x10012;
        Settings.playOrder[19] = 0x10035;
        Settings.lastFile = null;
        Settings.skinName = null;
        Settings.lastSong = "file:///c/music/a.mp3";
        Settings.effectLevel = -2;
        Settings.effectName = "file:///c/bg.png";
        Settings.sampleLimit = 4;
        Settings.bootCount = 1;
        new Settings().saveSettings();

        Settings.volume = 0;
        Settings.shuffle = true;
        Settings.checkUpdates = false;
        Settings.logLevel = 1;
        Settings.proxyHost = null;
        Settings.startHour = 0;
        Settings.lastIndex = 0;
        Settings.playOrder[19] = 0;
        Settings.lastLyricPath = null;
        Settings.lastSong = null;
        Settings.effectLevel = 0;
        Settings.effectName = null;
        Settings.sampleLimit = 0;
        Settings.bootCount = 0;
        new Settings().loadSettings();

        assertEquals(77, Settings.volume);
        assertFalse(Settings.shuffle);
        assertTrue(Settings.checkUpdates);
        assertEquals(4, Settings.logLevel);
        assertEquals("file:///c/lyrics/", Settings.proxyHost);
        assertEquals(123456, Settings.startHour);
        assertEquals(0x10012, Settings.lastIndex);
        assertEquals(0x10035, Settings.playOrder[19]);
        assertEquals("", Settings.lastFile);
        assertEquals("resource://lang/ru.lng", Settings.lastLyricPath);
        assertEquals("file:///c/music/a.mp3", Settings.lastSong);
        assertEquals(-2, Settings.effectLevel);
        assertEquals("file:///c/bg.png", Settings.effectName);
        assertEquals(4, Settings.sampleLimit);
        assertEquals(1, Settings.bootCount);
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
        assertArrayEquals(new String[] {"a", ""}, wrap("a\r\n", 1000));
        // the word moved to the next row is measured once: it fits there whole
        String word = "bbbbbbbb";
        int width = font.stringWidth(word) + 1;
        assertArrayEquals(new String[] {"aaaa ", word}, wrap("aaaa " + word, width));
        assertArrayEquals(new String[] {"aaaa ", word, "cc"}, wrap("aaaa " + word + "cc", width));
    }
}
