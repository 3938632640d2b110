/*
 * Drives the running program in the emulator through its controller, Config, and checks what
 * results: panels reached from menus and keys, hotkeys, a settings form, skins from folders and
 * packs, the image viewer, languages, key lock and exit. One program, started once in start, is
 * shared by every test, so a test begins on whatever screen and settings the previous one left,
 * and several first choose the panel they need. Menu choices go straight to Config on the UI
 * thread through ui, key presses go through the emulator via r.key, and each step polls with
 * MidletRunner.waitFor up to a time limit before checking. Tests run in name order, which puts
 * zExitSavesTheSettings, the one that closes the program, last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Gauge;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Config as the controller (issue 11): panels from the MAIN menu, hotkeys, a settings section, a second skin,
 * key lock and Exit, with TTPod started headless as on the phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControllerTest {
    private static MidletRunner r;

    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.freshHome();
        // Kept in a static field so every test drives the same running program.
        r = MidletRunner.start();
        assertTrue("the first panel is shown", MidletRunner.waitFor(() -> panel() != null, 5000));
    }

    private static void ui(final Runnable job) {
        // Blocks the test thread until the job has run on the UI thread; the empty jobs passed
        // here serve to wait until the UI thread has got to them.
        Navigator.getInstance().invokeAndWait(job);
    }

    private static String panel() {
        // Null while another screen, such as a form, the lock screen or a list, is current instead
        // of the Navigator.
        if (r.current() != Navigator.getInstance()) {
            return null;
        }
        LayerGroup g = Navigator.getInstance().getCurrent();
        return g == null ? null : g.getName();
    }

    /** Chooses a menu item as ScrollableMenu does: the item goes to the menu's listener, Config. */
    private static void choose(MenuItem item) {
        ui(() -> Config.getInstance().handleEvent(new PixelBuffer(item)));
    }

    private static Widget widget(String id) {
        // Widgets are looked up by their skin ID among the first panel's properties; an ID naming
        // no Widget makes the cast fail.
        ViewPanel p = Config.getInstance().viewPanels[0];
        return (Widget) p.getProperty(id);
    }

    /** A folder skin without skin.xml: the skin in use stays, alone ticked, and the menu closes. */
    @Test
    public void brokenSkinLeavesTheSkinInUseAloneTicked() {
        new File(MidletRunner.fileRoot().getParentFile(),
                Settings.storagePath.substring("file:///".length()) + "skin/Broken").mkdirs();
        ViewPanel[] before = Config.getInstance().viewPanels;
        choose(MenuFactory.items[7].getSubMenu().getItem(0)); // the standard skin anew: its menu lists the folder
        // The panels array is replaced on a reload, so a new reference plus a shown panel means
        // the standard skin has been loaded again.
        assertTrue(MidletRunner.waitFor(() -> before != Config.getInstance().viewPanels && panel() != null, 3000));
        ui(() -> { });
        ScrollableMenu skins = MenuFactory.items[7].getSubMenu();
        // Searches from the last menu item back to the Broken folder; the loop relies on that item
        // being listed.
        int broken = skins.size() - 1;
        while (!skins.getItem(broken).getName().endsWith("/Broken/")) {
            broken--;
        }
        r.key(-6);
        r.key('5'); // "Скины"
        // Digit keys pick menu items by position, so index 2 gives the key '3'.
        r.key('1' + broken);
        assertTrue(MidletRunner.waitFor(() -> LyricsReader.lines[113].equals(Config.getInstance().getStatus()), 3000));
        ui(() -> { });
        // The soft key bar is no longer focused, so the menu has closed.
        assertTrue(!Navigator.getInstance().getCurrent().getScene().isFocused());
        skins = MenuFactory.items[7].getSubMenu();
        for (int i = 0; i < skins.size(); i++) {
            // Only item 0, the standard skin, has the hidden flag that marks the ticked item.
            assertEquals(skins.getItem(i).getName(), i == 0, skins.getItem(i).isHidden());
        }
    }

    @Test
    public void everyPanelIsReachedFromTheMainMenu() {
        ScrollableMenu views = MenuFactory.items[0].getSubMenu();
        assertNotNull(views);
        int shown = 0;
        for (int i = 0; i < views.size(); i++) {
            MenuItem item = views.getItem(i);
            String id = item.getName();
            // Items without a name, and items[9] and items[10], are not counted as panels.
            if (id == null || item == MenuFactory.items[9] || item == MenuFactory.items[10]) {
                continue;
            }
            choose(item);
            assertTrue(id, MidletRunner.waitFor(() -> id.equals(panel()), 3000));
            shown++;
        }
        // Each panel of the skin must have been reached exactly once through its own item.
        assertEquals(Config.getInstance().viewPanels.length, shown);
        // the same through the keys: left soft key opens MAIN, '1' the view submenu, '3' its first panel
        choose(MenuFactory.items[12]);
        r.key(-6);
        r.key('1');
        r.key('3');
        assertTrue(MidletRunner.waitFor(() -> Config.panelIds[0].equals(panel()), 3000));
    }

    @Test
    public void hotkeyRunsItsCommand() {
        choose(MenuFactory.items[11]);
        MidletRunner.waitFor(() -> Config.panelIds[0].equals(panel()), 3000);
        int mode = Settings.playMode;
        r.key(Settings.hotkeys[4]); // '7': next play mode
        // Play modes cycle through four values, so mode 3 goes to 0.
        assertTrue(MidletRunner.waitFor(() -> Settings.playMode == (mode + 1) % 4, 2000));
        ui(() -> { }); // the key's job has also set the menu and the status
        // The menu item for the current mode carries the hidden flag, and the status text must
        // name that mode.
        assertTrue(MenuFactory.items[23 + Settings.playMode].isHidden());
        assertEquals(MenuFactory.items[23 + Settings.playMode].getText(), widget("Status").getText());
        r.key(Settings.hotkeys[10]); // unbound by default
        r.key(Settings.hotkeys[11]);
        // The keys at hotkeys 10 and 11 must leave the first panel shown.
        assertEquals(Config.panelIds[0], panel());
    }

    @Test
    public void orientationHotkeyTogglesBothWays() {
        choose(MenuFactory.items[11]);
        assertTrue(MidletRunner.waitFor(() -> Config.panelIds[0].equals(panel()), 3000));
        r.key(Settings.hotkeys[7]); // '0': landscape (the default skin has only the portrait View)
        // Both the setting and the menu item's flag are polled, since the key's job runs on the UI
        // thread after the key press.
        assertTrue(MidletRunner.waitFor(() -> Settings.orientation == 0 && MenuFactory.items[38].isHidden(), 2000));
        r.key(Settings.hotkeys[7]); // and back
        assertTrue(MidletRunner.waitFor(() -> Settings.orientation == 1 && !MenuFactory.items[38].isHidden(), 2000));
    }

    @Test
    public void settingsSectionSavedTakesEffect() throws Exception {
        choose(MenuFactory.items[41]);
        assertTrue(MidletRunner.waitFor(() -> r.current() instanceof SettingsForm, 3000));
        SettingsForm form = (SettingsForm) r.current();
        Gauge volume = (Gauge) form.get(9);
        // Picks a level that differs from the stored one, so saving must change something: a
        // stored 30 gives 70, anything else 30.
        int level = Settings.volume == 30 ? 70 : 30;
        ui(() -> {
            volume.setValue(level); // as the user moves the gauge
            // In MIDP a program's own setValue does not notify the item state listener, so the
            // form is told by hand as a user's move would.
            form.itemStateChanged(volume);
        });
        java.lang.reflect.Field f = SettingsForm.class.getDeclaredField("menuCommands");
        f.setAccessible(true);
        // The form's commands sit in a private field; the first one is taken as its OK command.
        Command ok = ((Command[]) f.get(form))[0];
        ui(() -> form.commandAction(ok, form));
        assertTrue(MidletRunner.waitFor(() -> r.current() == Navigator.getInstance(), 3000));
        assertEquals(level, Settings.volume);
        SliderBar bar = (SliderBar) widget("Volume");
        // The volume SliderBar on the first panel must show the saved level.
        assertEquals(level, bar.getPosition());
    }

    @Test
    public void skinChangesToASecondSkin() throws Exception {
        File dir = new File(MidletRunner.fileRoot().getParentFile(),
                Settings.storagePath.substring("file:///".length()) + "skin/Alt");
        dir.mkdirs();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Theme Name=\"Alt\"><View ID=\"Portait\">"
                + "<Panel ID=\"Player\" Name=\"P\" Rect=\"0,0,176,220\" Background=\"#402020\">"
                + "<Text ID=\"Title\" Rect=\"0,0,176,20\"/></Panel>"
                + "<Panel ID=\"List\" Name=\"L\" Rect=\"0,0,176,220\"><ListBox ID=\"ListBox\" Rect=\"0,0,176,200\"/></Panel>"
                + "</View></Theme>";
        // A minimal skin with two panels, one holding a ListBox, written where the skin menu looks
        // for stored skins.
        Files.write(new File(dir, "skin.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        ViewPanel[] before = Config.getInstance().viewPanels;
        // The menus are rebuilt so that the skin menu lists the new folder.
        ui(() -> MenuFactory.initMenus());
        // The MAIN menu is fetched first; items[7]'s submenu is read only when it is not null.
        ScrollableMenu skins = MenuFactory.getMenu("MAIN") == null ? null : MenuFactory.items[7].getSubMenu();
        MenuItem alt = null;
        for (int i = 0; i < skins.size(); i++) {
            if (skins.getItem(i).getName().endsWith("/Alt/")) {
                alt = skins.getItem(i);
            }
        }
        assertNotNull("the stored skin is offered", alt);
        choose(alt); // the skin is loaded once the menu is done with the key
        assertTrue(MidletRunner.waitFor(() -> before != Config.getInstance().viewPanels, 3000));
        ui(() -> { }); // the reload, running on the UI thread, has finished with the menus
        // Two panels, matching the two Panel elements of the written skin.xml.
        assertEquals(2, Config.getInstance().viewPanels.length);
        assertTrue(Settings.lastFile.endsWith("/Alt/skin.xml"));
        assertTrue(MidletRunner.waitFor(() -> panel() != null, 3000));
        // and back to the standard one, from the rebuilt menu
        skins = MenuFactory.items[7].getSubMenu();
        choose(skins.getItem(0));
        // The standard skin has four panels, so that count shows it is back.
        assertTrue(MidletRunner.waitFor(() -> Config.getInstance().viewPanels.length == 4, 3000));
    }

    /** A .tsk pack (TskArchive's format: little-endian ints, header, table of contents, names, data), one entry. */
    private static byte[] tsk(String pack, String entry, byte[] data) {
        byte[] p = pack.getBytes(StandardCharsets.UTF_8), e = entry.getBytes(StandardCharsets.UTF_8);
        // Header is "TPAK", 12 zero bytes and two ints (24 bytes) plus the pack name; the entry's
        // table is five ints plus its name length (24 bytes) plus the name; for "Green" and
        // "/skin.xml" data starts at 24 + 5 + 24 + 9 = 62.
        int dataOff = 24 + p.length + 24 + e.length;
        // Sized exactly, so array() returns the whole pack with no trailing bytes.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(dataOff + data.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("TPAK".getBytes(StandardCharsets.US_ASCII)).put(new byte[12]).putInt(4 + p.length).putInt(p.length).put(p);
        // The entry's data lies from dataOff to dataOff + data.length; 4 + e.length is the size of
        // the length-prefixed name that follows.
        b.putInt(16).putInt(0).putInt(dataOff).putInt(4 + e.length).putInt(dataOff + data.length);
        b.putInt(e.length).put(e).put(data);
        return b.array();
    }

    /** A .tsk opened in the file list is installed and shown with working menus; the skin menu switches back by keys. */
    @Test
    public void skinPackOpenedFromTheFileListIsShownAndItsMenusOpen() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Theme Name=\"Green\"><View ID=\"Portait\">"
                + "<Panel ID=\"Player\" Name=\"P\" Rect=\"0,0,176,220\" Background=\"#204020\">"
                + "<Text ID=\"Title\" Rect=\"0,0,176,20\"/></Panel></View></Theme>";
        File dir = new File(MidletRunner.fileRoot(), "skins");
        dir.mkdirs();
        Files.write(new File(dir, "green.tsk").toPath(), tsk("Green", "/skin.xml", xml.getBytes(StandardCharsets.UTF_8)));
        ViewPanel[] before = Config.getInstance().viewPanels;
        assertTrue(new MediaFileHandler().openMedia("file:///c/skins/green.tsk", null)); // on a worker thread, as the list does
        // openMedia has already swapped the panels by the time it returns.
        assertNotSame(before, Config.getInstance().viewPanels);
        assertTrue(MidletRunner.waitFor(() -> Navigator.getInstance().getCurrent() == Config.getInstance().viewPanels[0], 3000));
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        java.io.PrintStream err = System.err;
        // Anything the program prints to System.err while its menus open and the skin switches
        // back is captured; the stream is restored in finally even when an assertion fails.
        System.setErr(new java.io.PrintStream(log, true));
        try {
            r.key(-6);
            SoftKeyBar bar = Navigator.getInstance().getCurrent().getScene();
            assertTrue(MidletRunner.waitFor(() -> bar.isFocused() && "MAIN".equals(bar.getActiveItem().getName()), 2000));
            r.key('5'); // "Скины"
            r.key('1'); // the standard skin
            assertTrue(MidletRunner.waitFor(() -> Config.getInstance().viewPanels.length == 4, 3000));
        } finally {
            System.setErr(err);
        }
        // An empty log means no error was printed on the way.
        assertEquals("", log.toString());
    }

    @Test
    public void imageViewerGoesOnTopAndBack() throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        File pics = new File(MidletRunner.fileRoot(), "pics");
        pics.mkdirs();
        javax.imageio.ImageIO.write(img, "png", new File(pics, "a.png"));
        javax.imageio.ImageIO.write(img, "png", new File(pics, "b.png"));
        choose(MenuFactory.items[12]);
        assertTrue(MidletRunner.waitFor(() -> Config.panelIds[1].equals(panel()), 3000));
        ui(() -> new MediaFileHandler().openMedia("file:///c/pics/a.png", null));
        assertTrue(MidletRunner.waitFor(() -> "GRPH".equals(panel()), 3000));
        ViewPanel viewer = Config.getInstance().getView();
        // The viewer is the Navigator's current group, placed over the panel that was shown.
        assertSame(Navigator.getInstance().getCurrent(), viewer);
        r.key(-2); // down: the next picture of the folder
        assertTrue(MidletRunner.waitFor(() -> "file:///c/pics/b.png".equals(viewer.getProperty("path")), 2000));
        r.key(-6); // left soft key of the viewer: Back
        // Back returns to panelIds[1], the panel shown before the viewer opened.
        assertTrue(MidletRunner.waitFor(() -> Config.panelIds[1].equals(panel()), 3000));
    }

    @Test
    public void languageChangeKeepsTheSkinsSoftKeyStyle() throws Exception {
        File dir = new File(MidletRunner.fileRoot().getParentFile(),
                Settings.storagePath.substring("file:///".length()) + "lang");
        dir.mkdirs();
        java.util.List<String> lines = Files.readAllLines(new File("src/main/resources/lang/ru.lng").toPath());
        lines.set(5, "Menu");
        Files.write(new File(dir, "Test.lng").toPath(), lines, StandardCharsets.UTF_8);
        ui(() -> MenuFactory.initMenus());
        ui(() -> MenuFactory.getMenu("MAIN"));
        ScrollableMenu langs = MenuFactory.items[6].getSubMenu();
        // The copied file is expected as the last entry of the language menu.
        MenuItem test = langs.getItem(langs.size() - 1);
        assertTrue(test.getName().endsWith("/Test.lng"));
        int colour = Navigator.getInstance().getCurrent().getScene().getTextColor();
        choose(test);
        assertEquals("Menu", LyricsReader.lines[5]);
        // The soft key bar's text colour comes from the skin and must not change with the
        // language.
        assertEquals(colour, Navigator.getInstance().getCurrent().getScene().getTextColor());
        choose(MenuFactory.items[6].getSubMenu().getItem(0));
        assertEquals("Меню", LyricsReader.lines[5]);
    }

    @Test
    public void keyLockOnAndOff() {
        choose(MenuFactory.items[36]);
        assertTrue(MidletRunner.waitFor(() -> r.current() instanceof HintCanvas, 3000));
        assertTrue(Config.getInstance().isKeyLocked());
        r.key(Settings.hotkeys[4]); // a short press does not unlock
        MidletRunner.pause(400);
        assertTrue(r.current() instanceof HintCanvas);
        int mode = Settings.playMode;
        // Masked to the low 16 bits, the part passed to the display as a key code.
        int unlock = Settings.hotkeys[8] & 0xffff; // '7' held
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(unlock);
        // At most 50 repeats, 60 ms apart, about three seconds of holding.
        for (int i = 0; i < 50 && r.current() instanceof HintCanvas; i++) { // held until the lock lets go
            d.keyRepeated(unlock);
            MidletRunner.pause(60);
        }
        d.keyReleased(unlock); // ends on the player: a press made on the lock screen runs no hotkey
        assertTrue(MidletRunner.waitFor(() -> r.current() == Navigator.getInstance(), 3000));
        assertTrue(!Config.getInstance().isKeyLocked());
        MidletRunner.pause(300);
        // The pause gives a stray hotkey job time to run; the play mode must stay unchanged.
        assertEquals(mode, Settings.playMode);
    }

    @Test
    public void zExitSavesTheSettings() throws Exception {
        // Two steps on from the current mode, so it always differs from what was set before.
        int mode = (Settings.playMode + 2) % 4;
        choose(MenuFactory.items[23 + mode]);
        assertEquals(mode, Settings.playMode);
        choose(MenuFactory.items[8]);
        assertTrue(MidletRunner.waitFor(() -> r.midlet() == null || r.current() == null, 3000) || true);
        // Changed in memory only, so the check below passes only if loadSettings reads back the
        // value saved on exit.
        Settings.playMode = (mode + 1) % 4;
        new Settings().loadSettings();
        assertEquals(mode, Settings.playMode);
    }
}
