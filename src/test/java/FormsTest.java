/*
 * Drives SettingsForm, its EqualizerItem hotkey fields and the HintCanvas key lock inside one
 * MIDlet, started once for the class in start() and stopped in stop(), so every test shares the
 * same running program, Navigator and static Settings. A test opens the form on a section with
 * open(), changes items either through real key events from the runner or by calling the form's
 * listener methods directly, then sends the form's OK command and checks Settings and the
 * MenuFactory labels. Private members, such as the form's command array and an item's command
 * listener, are reached by reflection. Because Settings is static, a value one test saves is still
 * there in the next, which is why keyLockOpensWithItsBoundKey puts back the hotkey it changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Settings form, hotkey editor (EqualizerItem) and key lock, through the MIDlet started headless. */
public class FormsTest {
    /**
     * Sent first in capture() and by r.key to select an item, so that the key that follows is
     * taken as the binding.
     */
    private static final int FIRE = -5; // MicroEmulator's fire key
    /**
     * Set once in start() before any test and stopped once after all of them; every test reads the
     * current displayable through it.
     */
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
     * Looks only at the fields declared by the object's exact runtime class, not its superclasses;
     * setAccessible opens private ones, and an unknown name throws NoSuchFieldException out of the
     * test.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The form's own commands: 0 OK, 1 Cancel, 2.. the sections. */
    private static Command command(SettingsForm f, int i) throws Exception {
        // Section n sits at index n + 2, so command(f, 3) opens section 1 and command(f, 8) opens
        // section 6, as the save-and-reload test uses them.
        return ((Command[]) field(f, "menuCommands"))[i];
    }

    private static SettingsForm open(int section) {
        SettingsForm f = new SettingsForm(section);
        Navigator.getInstance().show(f);
        // The result of waitFor is ignored: if the form does not come up within 3 s the test goes
        // on and fails later at its own assertions.
        MidletRunner.waitFor(() -> r.current() == f, 3000);
        return f;
    }

    /** Selection on the item, then a key pressed (held when hold) as the device delivers it. */
    private static void capture(EqualizerItem item, int key, boolean hold) {
        // Selecting first is needed because, as hotkeyEditorTakesKeysFromTheDevice shows, a key
        // reaches an item as a binding only after the item was selected.
        item.keyPressed(FIRE);
        item.keyReleased(FIRE);
        item.keyPressed(key);
        if (hold) {
            // A repeat between press and release makes the binding a held one: for play this gives
            // 0x10000 | '9' rather than '9'.
            item.keyRepeated(key);
        }
        item.keyReleased(key);
    }

    private static boolean endsWith(int menuItem, String label) {
        // The leading space in the match keeps a label ending in, say, "19" from passing for "9";
        // MenuFactory.items must already have been built by the running program.
        String text = MenuFactory.items[menuItem].getText();
        return text.endsWith(" " + label);
    }

    @Test
    public void hotkeyCapturedShownInMenuAndClashRefused() throws Exception {
        // On section 4 the first form item is not a hotkey, so hotkey entry n is f.get(1 + n).
        SettingsForm f = open(4);
        EqualizerItem play = (EqualizerItem) f.get(1);        // entry 0, '5'
        EqualizerItem prev = (EqualizerItem) f.get(1 + 3);    // entry 3 (hold is its second action): short presses only
        EqualizerItem mode = (EqualizerItem) f.get(1 + 4);    // entry 4, '7'
        EqualizerItem vol = (EqualizerItem) f.get(1 + 13);    // entry 13, '2'

        capture(play, '9', true);
        assertEquals(0x10000 | '9', play.getValue());
        capture(prev, '1', true);
        capture((EqualizerItem) f.get(1 + 7), '#', false);    // entry 7, orientation
        // Runs on the UI thread and waits, so the menu labels reflect the fade setting before the
        // assertions; the same event is sent again at the end of the test to switch it back.
        Navigator.getInstance().invokeAndWait(() ->
                Config.getInstance().handleEvent(new PixelBuffer(MenuFactory.items[39]))); // fade on: "turn off" shown
        // Captured with hold set, yet the value is a plain '1', because entry 3 takes short
        // presses only.
        assertEquals('1', prev.getValue());

        // '1' is taken by entry 3: the form asks, Cancel keeps both as they were
        capture(mode, '1', false);
        // The clash question appears asynchronously, so the test polls for the Alert before
        // answering it.
        assertTrue(MidletRunner.waitFor(() -> r.current() instanceof Alert, 3000));
        // Cancel is delivered with the alert as the displayable; neither mode nor prev may change,
        // as the next two lines check.
        f.commandAction(new Command("", Command.CANCEL, 1), r.current());
        assertEquals('7', mode.getValue());
        assertEquals('1', prev.getValue());

        // the item's own command while it waits for a key unbinds it
        vol.keyPressed(FIRE);
        // The listener lives in a private field of the emulator's Item; calling it directly
        // reproduces what the device does when an item command is chosen.
        Field listener = Item.class.getDeclaredField("commandListener");   // what the device calls on an item command
        listener.setAccessible(true);
        ((CommandHandler) listener.get(vol)).commandAction(EqualizerItem.getCommand(vol), vol);
        // Zero is the unbound value left after the item's own command was used while the item
        // waited for a key.
        assertEquals(0, vol.getValue());

        // OK copies the item values into Settings.hotkeys and rewrites the menu labels that the
        // assertions below read.
        f.commandAction(command(f, 0), f);
        assertEquals(0x10000 | '9', Settings.hotkeys[0]);
        assertEquals('1', Settings.hotkeys[3]);
        assertTrue(endsWith(15, "Удерж.9"));
        assertTrue(endsWith(19, "1"));
        assertTrue(endsWith(17, "Удерж.1"));   // L[27]: entry 3 held
        assertTrue(endsWith(18, "Удерж.6"));   // L[26]: entry 2 held
        assertTrue(MenuFactory.items[21].getText().endsWith(" "));
        assertTrue(MenuFactory.items[36].getText().endsWith(" Удерж.7"));
        assertTrue(endsWith(38, "#"));
        assertTrue(MenuFactory.items[39].getText().startsWith(LyricsReader.lines[48]));
        // The second toggle puts the fade setting back as it was, so later tests find it
        // unchanged.
        Navigator.getInstance().invokeAndWait(() ->
                Config.getInstance().handleEvent(new PixelBuffer(MenuFactory.items[39])));
    }

    @Test
    public void hotkeyEditorTakesKeysFromTheDevice() throws Exception {
        // Keys go through the device path, so the test depends on the order of the main menu and
        // its submenus.
        r.key(-6);
        r.key('6');
        r.key('1');
        r.key('5'); // MAIN > Функции > Настройки > Горячие клавиши
        assertTrue(MidletRunner.waitFor(() -> r.current() instanceof SettingsForm, 3000));
        SettingsForm f = (SettingsForm) r.current();
        EqualizerItem play = (EqualizerItem) f.get(1);
        r.key(-2);  // from the section list to the first hotkey
        r.key(FIRE);
        // After FIRE the item is waiting for a key; the '9' that follows is then bound as a short
        // press.
        assertTrue(EqualizerItem.isPending(play));
        r.key('9');
        assertEquals('9', play.getValue());
        r.key(-2);  // on to the next one: an arrow binds nothing unless the item was selected
        assertEquals('9', play.getValue());
        assertEquals(0x10000 | '5', ((EqualizerItem) f.get(2)).getValue());
        f.commandAction(command(f, 1), f); // Cancel
        // Cancel returns to the Navigator without copying the edited value into Settings.
        assertTrue(MidletRunner.waitFor(() -> r.current() == Navigator.getInstance(), 3000));
    }

    @Test
    public void volumeSetWithTheSliderAloneIsKeptOnOk() throws Exception {
        SettingsForm f = open(0);
        Gauge volume = (Gauge) f.get(9);
        int before = volume.getValue();
        // Fourteen down presses reach the folder field at the end of the form, and one up press
        // then lands on the volume slider.
        for (int i = 0; i < 14; i++) {
            r.key(-2); // down to the last item, the folder field
        }
        r.key(-1); // up to the slider
        r.key(-3); // left
        // The slider is changed only by keys here, with no itemStateChanged call by the test, so
        // the OK below must take the value from the gauge itself.
        assertEquals(before - 1, volume.getValue());
        f.commandAction(command(f, 0), f); // OK
        assertEquals(before - 1, Settings.volume);
    }

    @Test
    public void eachSectionSavedAndReadBackAfterRestart() throws Exception {
        // Set before the form opens so section 5 shows a folder that the clear command can empty.
        Settings.coverFolder = "file:///c/covers/";
        SettingsForm f = open(0);
        ((ChoiceGroup) f.get(1)).setSelectedIndex(1, true);         // direct route
        ((ChoiceGroup) f.get(2)).setSelectedIndex(2, true);         // 10 s
        ((ChoiceGroup) f.get(4)).setSelectedIndex(1, true);         // shuffle model 1
        ((ChoiceGroup) f.get(5)).setSelectedIndex(0, true);         // autoPlay
        ((Gauge) f.get(9)).setValue(70);
        ((TextField) f.get(10)).setString("c/store");
        // Called by hand because MIDP does not notify the item state listener of changes made from
        // code with setSelectedIndex, setValue or setString.
        f.itemStateChanged(f.get(9));

        // Switching sections does not lose the edits: the single OK at the end saves every section
        // visited.
        f.commandAction(command(f, 3), f);                           // section 1
        ((ChoiceGroup) f.get(3)).setSelectedIndex(0, true);         // backgroundPlay
        ((TextField) f.get(4)).setString("c/lyr/");
        f.itemStateChanged(f.get(3));

        f.commandAction(command(f, 4), f);                           // section 2, sub-view 0
        ((ChoiceGroup) f.get(2)).setSelectedIndex(0, false);        // not default
        ((ChoiceGroup) f.get(3)).setSelectedIndex(2, true);
        ((ChoiceGroup) f.get(4)).setSelectedIndex(0, true);
        f.itemStateChanged(f.get(3));

        f.commandAction(command(f, 5), f);                           // section 3
        ((ChoiceGroup) f.get(1)).setSelectedIndex(0, true);
        ((DateField) f.get(2)).setDate(new Date(30600000L));
        f.itemStateChanged(f.get(1));
        // The expected start time is read back from the field after the set, not taken from the
        // literal, so the check after the reload compares with what the form holds.
        int start = (int) ((DateField) f.get(2)).getDate().getTime();

        f.commandAction(command(f, 6), f);                           // section 4
        ((EqualizerItem) f.get(1 + 16)).setValue('*');
        f.itemStateChanged(f.get(1 + 16));

        f.commandAction(command(f, 7), f);                           // section 5: covers
        ((ChoiceGroup) f.get(3)).setSelectedIndex(0, true);         // auto-download covers
        ((ChoiceGroup) f.get(4)).setSelectedIndex(3, true);
        TextField folder = (TextField) f.get(5);
        f.commandAction((Command) field(f, "clearCommand"), folder);

        f.commandAction(command(f, 8), f);                           // section 6
        ((ChoiceGroup) f.get(1)).setSelectedIndex(0, true);
        ChoiceGroup formats = (ChoiceGroup) f.get(6);
        for (int i = 0; i < formats.size(); i++) {
            // Selects every format except index 0, so the expected filter string is that one
            // format name followed by "|".
            formats.setSelectedIndex(i, i != 0);            // only the first format left out
        }
        String excluded = formats.getString(0) + "|";
        f.itemStateChanged(formats);

        f.commandAction(command(f, 0), f);

        // a restart: other values in memory, then the RecordStore read again
        Settings.networkRoute = 0;
        Settings.seekStep = 0;
        Settings.shuffleMode = 0;
        Settings.autoPlay = false;
        Settings.volume = 0;
        Settings.storagePath = null;
        Settings.backgroundPlay = false;
        Settings.lyricsFolder = null;
        Settings.lyricsFont = 0;
        Settings.startTimerEnabled = false;
        Settings.startTime = 0;
        Settings.hotkeys[16] = 0;
        Settings.coverAutoLoad = false;
        Settings.coverMode = 0;
        Settings.coverFolder = "x";
        Settings.sortAscending = false;
        Settings.audioFormatFilters = null;
        // Closing the store makes the next load open it anew, as a restart would.
        Settings.closeStore();
        new Settings().loadSettings();

        assertEquals(1, Settings.networkRoute);
        assertEquals(10, Settings.seekStep);
        assertEquals(1, Settings.shuffleMode);
        assertTrue(Settings.autoPlay);
        assertEquals(70, Settings.volume);
        assertEquals("file:///c/store/", Settings.storagePath);
        assertTrue(Settings.backgroundPlay);
        assertEquals("file:///c/lyr/", Settings.lyricsFolder);
        assertEquals((1 << 16) | (1 << 4) | 2, Settings.lyricsFont);
        assertTrue(Settings.startTimerEnabled);
        assertEquals(start, Settings.startTime);
        assertEquals('*', Settings.hotkeys[16]);
        assertTrue(Settings.coverAutoLoad);
        assertEquals(2, Settings.coverMode);
        assertTrue(Settings.coverFolder == null || Settings.coverFolder.length() == 0); // cleared, not file:///
        assertTrue(Settings.sortAscending);
        assertEquals(excluded, Settings.audioFormatFilters);
    }

    /** Section 2 left on its third sub-view and opened again: an edit of the first sub-view is kept for it. */
    @Test
    public void fontSubViewEditedAfterReopeningKeepsTheEdit() throws Exception {
        // All three fonts start at zero so the assertions show only the effect of this test's
        // edit.
        Settings.lyricsFont = Settings.listFont = Settings.menuFont = 0;
        SettingsForm f = open(2);
        ChoiceGroup sub = (ChoiceGroup) f.get(1);
        // Leaves the form on sub-view 2 of section 2 before switching away; coming back shows
        // sub-view 0, and the edit made there must go to lyricsFont, not menuFont.
        sub.setSelectedIndex(2, true);
        f.itemStateChanged(sub);
        f.commandAction(command(f, 5), f);                           // section 3
        f.commandAction(command(f, 4), f);                           // section 2 again, on sub-view 0
        ((ChoiceGroup) f.get(2)).setSelectedIndex(0, false);        // not default
        f.itemStateChanged(f.get(2));
        sub = (ChoiceGroup) f.get(1);
        sub.setSelectedIndex(1, true);
        f.itemStateChanged(sub);
        f.commandAction(command(f, 0), f);
        assertEquals(1 << 16, Settings.lyricsFont);
        assertEquals(0, Settings.menuFont);
    }

    @Test
    public void keyLockOpensWithItsBoundKey() {
        // Saved and restored in finally because Settings is shared with the other tests in this
        // class.
        int saved = Settings.hotkeys[8];
        try {
            Settings.hotkeys[8] = -6 & 0xffff;          // left soft key, short press
            HintCanvas soft = new HintCanvas();
            Navigator.getInstance().show(soft);
            MidletRunner.waitFor(() -> r.current() == soft, 3000);
            // A key other than the bound one must leave the lock closed.
            r.key('7');
            assertFalse(soft.isLongPress());
            r.key(-6);
            assertTrue(soft.isLongPress());

            Settings.hotkeys[8] = 0x10000 | '7';        // '7' held
            HintCanvas held = new HintCanvas();
            Navigator.getInstance().show(held);
            MidletRunner.waitFor(() -> r.current() == held, 3000);
            r.key('7');
            assertFalse(held.isLongPress());
            // A short '7' just before did not open the lock; only the held press matches the
            // 0x10000 binding.
            r.hold('7');
            assertTrue(held.isLongPress());
        } finally {
            Settings.hotkeys[8] = saved;
        }
    }
}
