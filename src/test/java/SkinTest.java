import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Skin loading: an indented skin.xml on the class path (src/test/resources/skintest) is read by SkinLoader the
 * way Config.loadSkin joins it (loadTheme, loadPanels, applyConfig), with the MIDlet started headless so that
 * Navigator, MenuFactory and the lcdui images are there.
 */
public class SkinTest {
    private static MidletRunner r;

    @BeforeClass
    public static void start() {
        r = MidletRunner.start();
    }

    @AfterClass
    public static void stop() {
        r.stop();
    }

    /**
     * Runs the three steps in Config.loadSkin's order. Widgets have their final bounds, colours
     * and fonts only after applyConfig.
     */
    private static ViewPanel[] load(String skin, int orient) {
        assertTrue(SkinLoader.loadTheme("resource://skintest/" + skin));
        ViewPanel[] panels = new SkinLoader().loadPanels(orient);
        assertNotNull(panels);
        for (int i = 0; i < panels.length; i++) {
            panels[i].applyConfig();
        }
        return panels;
    }

    private static void assertBounds(Widget w, int x, int y, int width, int height) {
        assertEquals(x, w.getX());
        assertEquals(y, w.getY());
        assertEquals(width, w.getWidth2());
        assertEquals(height, w.getHeight2());
    }

    private static void assertFont(Widget w, int face, int style, int size) {
        TextFont f = w.getFont();
        assertEquals(face, f.getFace());
        assertEquals(style, f.getStyle());
        assertEquals(size, f.getSize());
    }

    /** Portrait view: its panels in file order (the equalizer panel left out without an equalizer), widgets by ID. */
    @Test
    public void portraitSkinGivesPanelsAndStyledWidgets() {
        // The panel set depends on this static flag, so it is set for the load only and restored
        // even if the load fails.
        boolean eq = Config.equalizerEnabled;
        Config.equalizerEnabled = false;
        ViewPanel[] p;
        try {
            p = load("skin.xml", 0);
        } finally {
            Config.equalizerEnabled = eq;
        }
        // Two panels here, against three with the equalizer on.
        assertEquals(2, p.length);
        assertEquals("Player", p[0].getName());
        assertEquals("Плеер", p[0].getText());
        assertEquals("List", p[1].getName());

        Widget title = (Widget) p[0].getProperty("title");
        assertTrue(title instanceof AnimatedText);
        assertBounds(title, 10, 20, 200, 16);
        assertEquals(0x0000FF00, title.getTextColor()); // Foreground: the text colour
        assertEquals(0xFF000000, title.getBackgroundColor()); // not drawn
        assertFont(title, Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE); // 0x112

        Widget play = (Widget) p[0].getProperty("play");
        assertTrue(play instanceof AnimatedWidget);
        assertBounds(play, 100, 280, 40, 30);
        assertEquals(0x00FFFF00, play.getTextColor());
        assertFont(play, Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL); // no Font attribute

        Widget busy = (Widget) p[1].getProperty("busy");
        assertTrue(busy instanceof FrameAnimation);
        assertBounds(busy, 5, 6, 7, 8);
        assertEquals(0x000000FF, busy.getTextColor()); // default foreground: blue
        assertFont(busy, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); // 0x201
    }

    /** A wide screen takes the Landscape view (Transform="1"), which the portrait load above passed over. */
    @Test
    public void wideScreenTakesLandscapeView() {
        ViewPanel[] p = load("skin.xml", 4);
        assertEquals(1, p.length);
        assertEquals("Альбом", p[0].getText());
        assertBounds((Widget) p[0].getProperty("title"), 1, 2, 300, 14);
    }

    /** "strip|8,0,8,8|64": cropped to the second frame, opacity 255-64 on drawn pixels only, also when applied again. */
    @Test
    public void croppedTranslucentBitmapSurvivesSecondApply() {
        ViewPanel panel = load("skin.xml", 0)[0];
        // A second applyConfig must not crop the cropped frame again or lower its alpha twice.
        panel.applyConfig();
        Image icon = ((Widget) panel.getProperty("mode")).getIcon();
        assertEquals(8, icon.getWidth());
        int[] px = new int[8];
        icon.getRGB(px, 0, 8, 0, 0, 8, 1);
        // 0xBF = 191 = 255 - 64, the opacity from the skin string, with the colour kept.
        assertEquals(0xBF00FF00, px[2]);
        assertEquals(0, px[1] >>> 24); // transparent in the file, still transparent
    }

    /** The slide's handle is drawn in its own colour after the filled part, here blue (0x0000FF). */
    @Test
    public void slideDrawsHandleAtPosition() {
        SliderBar s = (SliderBar) load("skin.xml", 0)[0].getProperty("progress");
        s.setPosition(50);
        Image img = Image.createImage(100, 8);
        s.paint(new Painter(img.getGraphics()));
        int[] px = new int[100];
        img.getRGB(px, 0, 100, 0, 4, 100, 1);
        assertEquals(0x00FF00, px[10] & 0xFFFFFF); // filled part
        assertEquals(0x0000FF, px[50] & 0xFFFFFF); // handle: 4 px at (100-4)*50/100 = 48
    }

    /** "EQ" menu, edit item: the first choice gives the equalizer the focus, the second takes it away. */
    @Test
    public void equalizerEditItemTogglesFocus() {
        // The proxy returns null from every other method. A call to one with a primitive return
        // type would throw NullPointerException, so the screen may use only these five.
        EqualizerScreen.equalizer = Proxy.newProxyInstance(EqualizerControl.class.getClassLoader(),
                new Class[] {EqualizerControl.class}, (o, m, a) -> {
                    switch (m.getName()) {
                        case "getNumberOfBands": return 5;
                        case "getMinBandLevel": return -1200;
                        case "getMaxBandLevel": return 1200;
                        case "getBandLevel": return 0;
                        case "getPresetNames": return new String[] {"Рок"};
                        default: return null;
                    }
                });
        // One level per band: five entries to match getNumberOfBands.
        if (Settings.equalizerTable[0] == null) {
            Settings.equalizerTable[0] = new int[5];
        }
        boolean was = Config.equalizerEnabled;
        Config.equalizerEnabled = true;
        ViewPanel[] p;
        try {
            p = load("skin.xml", 0);
        } finally {
            Config.equalizerEnabled = was;
        }
        // With the equalizer on, the EQ panel is the second of three.
        assertEquals(3, p.length);
        EqualizerScreen eq = (EqualizerScreen) p[1].getProperty("eq");
        PixelBuffer edit = new PixelBuffer(MenuFactory.items[80]);
        // The same event toggles. The item's text changes with the focus state.
        eq.onEvent(edit);
        assertTrue(eq.isFocused());
        assertEquals(LyricsReader.lines[152], MenuFactory.items[80].getText());
        eq.onEvent(edit);
        assertFalse(eq.isFocused());
        assertEquals(LyricsReader.lines[95], MenuFactory.items[80].getText());
    }

    /** A cut-off skin.xml (ends inside an element that the loop skips) fails to load instead of hanging. */
    @Test(timeout = 10000)
    public void cutOffSkinFailsToLoad() {
        // The timeout turns a parse loop that never ends into a failure.
        assertFalse(SkinLoader.loadTheme("resource://skintest/broken.xml"));
    }

    /** A .tsk pack in the card's packs/ folder: its name, pad bytes before the table, then entry names and contents. */
    private static String pack(String file, String name, int pad, String... entries) throws Exception {
        byte[] packName = name.getBytes(StandardCharsets.UTF_8);
        // Worked for good.tsk ("good", pad 0, one entry): namesAt = 24 + 4 + 0 + 4 + 16 = 48, and
        // the table of n + 1 offset pairs starts at 32. The size is 48 + 4 + 9 + the theme's
        // bytes.
        int n = entries.length / 2, namesAt = 24 + packName.length + pad + 4 + 8 * (n + 1), size = namesAt + 4 * n;
        for (String e : entries) {
            size += e.getBytes(StandardCharsets.UTF_8).length;
        }
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 4 to 15 stay zero.
        b.put("TPAK".getBytes(StandardCharsets.US_ASCII)).position(16);
        // The first int counts its own 4 bytes plus the name and the pad. The second is the name's
        // length.
        b.putInt(4 + packName.length + pad).putInt(packName.length).put(packName).position(b.position() + pad);
        b.putInt(8 * (n + 1)).position(namesAt);
        int[] offs = new int[2 * (n + 1)];
        for (int i = 0; i < n; i++) { // names, then contents
            offs[2 * i] = b.position();
            b.putInt(entries[2 * i].getBytes(StandardCharsets.UTF_8).length).put(entries[2 * i].getBytes(StandardCharsets.UTF_8));
        }
        // The extra pair at index n marks where the names end and where the contents end, which
        // gives the last entry its length.
        offs[2 * n] = b.position();
        for (int i = 0; i <= n; i++) {
            offs[2 * i + 1] = b.position();
            b.put(i < n ? entries[2 * i + 1].getBytes(StandardCharsets.UTF_8) : new byte[0]);
        }
        // Offsets are known only once the data is placed, so the table is filled in last, going
        // back to its start.
        b.position(namesAt - 8 * (n + 1));
        for (int o : offs) {
            b.putInt(o);
        }
        File f = new File(MidletRunner.fileRoot(), "packs/" + file);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b.array());
        return "file:///c/packs/" + file;
    }

    /** Installing a pack (as the file browser does) keeps its files in the skin folder; one cut off fails. */
    @Test(timeout = 10000)
    public void packInstallsInsideTheSkinFolderOnly() throws Exception {
        String theme = "<Theme Name=\"Пакет\"></Theme>";
        File root = MidletRunner.fileRoot();
        // One file is extracted, into a folder named after the pack.
        assertEquals(1, new TskArchive(pack("good.tsk", "good", 0, "/skin.xml", theme)).extractTo("file:///c/ttpod/skin/"));
        assertEquals(theme, new String(Files.readAllBytes(new File(root, "ttpod/skin/good/skin.xml").toPath()), "UTF-8"));
        // An entry that would leave the skin folder gives -3, and nothing is written outside the
        // folder.
        assertEquals(-3, new TskArchive(pack("up.tsk", "up", 0, "/../../escaped.txt", "x")).extractTo("file:///c/ttpod/skin/"));
        assertFalse(new File(root, "ttpod/escaped.txt").exists());
        // An absolute url as entry name must not become a target either. Only the absence of the
        // file is checked.
        new TskArchive(pack("abs.tsk", "abs", 0, "file:///c/abs.txt", "x")).extractTo("file:///c/ttpod/skin/");
        assertFalse(new File(root, "abs.txt").exists());
        // a.png's 10 content bytes are the last in the file. Cutting 5 ends inside them; cutting
        // 11 ends one byte into the name before them.
        for (int cut : new int[] {5, 11}) { // in its file's data, and before the data
            String path = pack("cut.tsk", "cut", 0, "/a.png", "0123456789");
            File f = new File(root, "packs/cut.tsk");
            Files.write(f.toPath(), Arrays.copyOf(Files.readAllBytes(f.toPath()), (int) f.length() - cut));
            assertEquals(-3, new TskArchive(path).extractTo("file:///c/ttpod/skin/"));
        }
    }

    /** A pack whose table lies past the first 16784 bytes is chosen as a skin like any other. */
    @Test
    public void packWithTableFarInLoads() throws Exception {
        try {
            // A pad of 17000 pushes the table past 16784 bytes.
            assertTrue(SkinLoader.loadTheme(pack("far.tsk", "far", 17000, "/skin.xml", "<Theme Name=\"Далеко\"></Theme>")));
            assertEquals("Далеко", SkinLoader.themeName);
        } finally {
            // The loaded theme and themeName are static, and the other tests expect the test skin.
            SkinLoader.loadTheme("resource://skintest/skin.xml");
        }
    }
}
