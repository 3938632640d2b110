import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The device stand-ins as the program reaches them: the SMS outbox, the equalizer panel driven by keys. */
public class DevicesTest {
    /**
     * Reads every band's level in band order, so the result can be compared element by element
     * with a row of Settings.equalizerTable.
     */
    private static int[] levels(EqualizerControl eq) {
        int[] l = new int[eq.getNumberOfBands()];
        for (int i = 0; i < l.length; i++) {
            l[i] = eq.getBandLevel(i);
        }
        return l;
    }

    /**
     * The 150 ms pause after each key lets the program act on one key before the next arrives.
     */
    private static void keys(MidletRunner r, int... codes) {
        for (int c : codes) {
            r.key(c);
            MidletRunner.pause(150);
        }
    }

    /** The equalizer panel: a band level raised, a preset chosen from the EQ menu, a user preset saved and deleted. */
    @Test
    public void equalizerPanelChangesTheDevicesLevelsAndPresets() {
        MidletRunner r = MidletRunner.start();
        keys(r, -6, '1', '6'); // menu, "View", "Equalizer"
        assertTrue(MidletRunner.waitFor(() -> Config.getInstance().getView() == Config.getInstance().viewPanels[3], 2000));
        EqualizerControl eq = (EqualizerControl) EqualizerScreen.equalizer;
        assertEquals(5, eq.getNumberOfBands());
        int before = eq.getBandLevel(0);
        keys(r, -7, '1', -1); // EQ menu, "Edit", up
        assertTrue(eq.getBandLevel(0) > before);

        keys(r, -7, '3', '3'); // EQ menu, "Presets", the third
        // Choosing the third preset sets the count to 3, and row 0 of the table then holds the
        // levels the device now has.
        assertEquals(3, Settings.equalizerCount);
        int[] preset = levels(eq);
        assertArrayEquals(preset, Settings.equalizerTable[0]);
        keys(r, -7); // close the menu

        // A user preset in slot n keeps its name at equalizerNames[n-1] and its levels at
        // equalizerTable[n]: slot 1 is names[0] and table[1].
        keys(r, -7, '4', '1'); // EQ menu, "Save", first slot: a name is asked
        assertTrue(MidletRunner.waitFor(() -> r.current() instanceof TextBox, 2000));
        EqualizerScreen screen = (EqualizerScreen) Config.getInstance().viewPanels[3].getProperty("EqualizerScreen");
        TextBox name = (TextBox) r.current();
        // OK goes straight to the screen's command handler on the UI thread, and invokeAndWait
        // returns only after it ran, so the asserts below see its result.
        Navigator.getInstance().invokeAndWait(() -> screen.commandAction(new Command("OK", Command.OK, 0), name));
        // The name was left as offered, so the default name is what gets stored.
        assertEquals("Проф.1", Settings.equalizerNames[0]);
        assertArrayEquals(preset, Settings.equalizerTable[1]);
        keys(r, -7, '5', '1'); // EQ menu, "Delete", first slot
        assertNull(Settings.equalizerNames[0]);
        r.stop();
    }

    /** What the user set in the equalizer is saved at exit and, at the next start, loaded and given to the device. */
    @Test
    public void equalizerLevelsAndPresetsComeBackAfterARestart() {
        MidletRunner r = MidletRunner.start();
        keys(r, -6, '1', '6', -7, '1', -1, -4, -1, -3, -7, '1'); // EQ panel, "Edit": two bands raised
        keys(r, -7, '4', '2'); // EQ menu, "Save", second slot
        assertTrue(MidletRunner.waitFor(() -> r.current() instanceof TextBox, 2000));
        EqualizerScreen screen = (EqualizerScreen) Config.getInstance().viewPanels[3].getProperty("EqualizerScreen");
        TextBox name = (TextBox) r.current();
        name.setString("MyEQ");
        Navigator.getInstance().invokeAndWait(() -> screen.commandAction(new Command("OK", Command.OK, 1), name));
        keys(r, -7, '3', '2', -7); // EQ menu, "Presets", the second
        // A copy, so the expected levels cannot change when the table is written later.
        int[] saved = Settings.equalizerTable[0].clone();
        int count = Settings.equalizerCount;
        r.stop();
        // a new process knows nothing of the equalizer before the program looks for it
        Config.equalizerEnabled = false;
        Settings.equalizerTable = new int[6][];
        Settings.equalizerNames = new String[5];
        Settings.equalizerCount = 0;
        // Starting alone must load the settings and hand the levels to the device; stopping at
        // once proves nothing else is needed.
        MidletRunner.start().stop();
        assertArrayEquals(saved, Settings.equalizerTable[0]);
        assertArrayEquals(saved, levels((EqualizerControl) EqualizerScreen.equalizer));
        assertEquals(count, Settings.equalizerCount);
        // Slot 2, so the name sits at index 1.
        assertEquals("MyEQ", Settings.equalizerNames[1]);
    }

    /** The SMS stand-in, reached as SmsForm reaches it: a text sent to a number lands in the outbox file. */
    @Test
    public void anSmsFromTheSmsFormLandsInTheOutbox() throws Exception {
        File outbox = new File(MidletRunner.freshHome(), ".microemulator/sms-outbox.txt");
        // The assert below compares the whole file, so it must start absent.
        outbox.delete();
        SmsForm.sendSms("+79001234567", "Слушаю: Band - Song\nttpod");
        assertEquals("sms://+79001234567\tСлушаю: Band - Song\\nttpod\n",
                new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8));

        // no number: the send fails, nothing is written, and the form's Send says so
        outbox.delete();
        MidletRunner r = MidletRunner.start();
        SmsForm form = new SmsForm();
        Navigator.getInstance().show(form);
        assertTrue(MidletRunner.waitFor(() -> r.current() == form, 2000));
        // An OK command on the form is its Send.
        form.commandAction(new Command("", Command.OK, 0), form);
        assertTrue(MidletRunner.waitFor(() -> r.current() instanceof Alert, 2000));
        assertEquals(LyricsReader.lines[106], ((Alert) r.current()).getString());
        assertFalse(outbox.exists());
        r.stop();
    }
}
