/*
 * Starts the MIDlet and checks, in order, the player panel and language strings after start, the
 * main menu on the left soft key, and that a setting changed through the menu survives a restart.
 * NAME_ASCENDING fixes the run order a_, b_, c_. All three share the runner held in a static
 * field, so each test starts from the state the one before left.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start of the MIDlet: language file, default skin, player panel on the
 * canvas, the MAIN menu, and settings kept over a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Started lazily by runner(); c_ replaces it with a fresh instance after stopping the old one.
     */
    private static MidletRunner runner;

    private static MidletRunner runner() {
        if (runner == null) {
            runner = MidletRunner.start();
            // Waits up to ten seconds for a first panel, so no test sees a half-started program.
            assertTrue(MidletRunner.waitFor(() -> Navigator.getInstance().getCurrent() != null, 10000));
        }
        return runner;
    }

    /**
     * The soft-key bar of whichever panel is current, looked up again on each call because the
     * current panel can change.
     */
    private static SoftKeyBar bar() {
        return Navigator.getInstance().getCurrent().getScene();
    }

    @Test
    public void a_startShowsThePlayerPanel() {
        MidletRunner r = runner();
        Navigator nav = Navigator.getInstance();
        assertSame(nav, r.current());
        LayerGroup shown = nav.getCurrent();
        assertEquals("Player", shown.getName());
        assertSame(Config.getInstance().viewPanels[0], shown);
        assertEquals(4, Config.getInstance().viewPanels.length);
        assertFalse("the portrait View is shown: landscape unticked", MenuFactory.items[38].isHidden());
        // the language file is read through index 230
        assertEquals("Меню", LyricsReader.lines[5]);
        assertEquals("Текст на весь экран", LyricsReader.lines[230]);
        assertEquals("resource://lang/ru.lng", Settings.languageUrl);
        assertEquals("resource://skin/default/skin.xml", Settings.lastFile);
        // the player's widgets come from the skin
        assertTrue(shown.getProperty("PlayPause") instanceof AnimatedWidget);
        assertTrue(shown.getProperty("Progress") instanceof SliderBar);
    }

    @Test
    public void b_leftSoftKeyOpensTheMainMenu() {
        MidletRunner r = runner();
        // -6 opens the menu and -7 closes it again, leaving the bar unfocused for the next test.
        r.key(-6);
        assertTrue(MidletRunner.waitFor(() -> bar().isFocused(), 2000));
        ScrollableMenu menu = bar().getActiveItem();
        assertEquals("MAIN", menu.getName());
        assertSame(MenuFactory.items[0], menu.getItem(0));
        assertSame(MenuFactory.items[8], menu.getItem(6));
        r.key(-7);
        assertTrue(MidletRunner.waitFor(() -> !bar().isFocused(), 2000));
    }

    @Test
    public void c_restartKeepsAChangedSetting() {
        MidletRunner r = runner();
        assertFalse(Settings.keepScreenOn);
        // MAIN > 6 Функции > 4 Параметры > 3 Не гасить экран
        r.key(-6);
        // The digit keys pick entries by their position, following the path above; the check on
        // items[35] confirms the entry before '3' presses it.
        r.key('6');
        r.key('4');
        assertSame(MenuFactory.items[35], bar().getActiveItem().getSubMenu().getSubMenu().getItem(2));
        r.key('3');
        assertTrue(MidletRunner.waitFor(() -> Settings.keepScreenOn, 2000));
        r.stop();
        // Cleared by hand after stop, so a true value after the new start can only come from the
        // stored settings.
        Settings.keepScreenOn = false;
        runner = MidletRunner.start();
        assertTrue(Settings.keepScreenOn);
        assertSame(Navigator.getInstance(), runner.current());
    }
}
