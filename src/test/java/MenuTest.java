import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The soft-key menus as the program builds them (MenuFactory.initMenus, then a full-screen panel's
 * applyConfig, whose buildSoftKeys asks MenuFactory.getMenu for MAIN) and drives them: device keys through Navigator
 * to the panel on screen, its SoftKeyBar and the ScrollableMenus. Config is the menu's own listener.
 */
public class MenuTest {
    // MicroEmulator's device key codes
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static MidletRunner r;
    private static ViewPanel panel;
    private static ScrollableMenu main;
    /**
     * Filled by listeners on the UI thread and read on the test thread, hence a synchronized
     * Vector.
     */
    private static final Vector<Object> chosen = new Vector<Object>();

    @BeforeClass
    public static void start() {
        r = MidletRunner.start();
    }

    @AfterClass
    public static void stop() {
        r.stop();
    }

    /** Runs the job on the program's UI thread and waits for it (and for every event queued before it). */
    static void ui(Runnable job) {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        // invokeLater queues behind every earlier event, so the job's end also marks their end.
        Navigator.getInstance().invokeLater(() -> {
            try {
                job.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            // Waits in 50 ms slices, at most 5 s in all. The loop also absorbs early wake-ups.
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(50);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        assertTrue("UI thread did not run the job", done[0]);
        // A failure thrown on the UI thread is rethrown here so that JUnit reports it against the
        // test. Errors, including AssertionError, come back wrapped in an AssertionError.
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** A device key pressed and released, then every event it caused handled. */
    private static void key(int code) {
        r.key(code);
        ui(() -> { });
    }

    @Before
    public void build() {
        ui(() -> {
            // Set before initMenus, because check and greyed items take their state from these
            // settings (35 ticked, 72 greyed).
            Settings.keepScreenOn = true;
            Settings.vibrate = true;
            Settings.animations = false;    // no slide animations: every change shows at once
            // Menus and panel are rebuilt every test, so no cursor position, tick or open submenu
            // carries over.
            MenuFactory.initMenus();
            panel = new ViewPanel("Player");
            panel.setBounds(0, 0, Navigator.getInstance().getWidth(), Navigator.getInstance().getHeight());
            panel.setFullScreen(true);
            panel.applyConfig();
            main = panel.getScene().getLeftItem();
            chosen.clear();
            main.addListener(e -> chosen.addElement(e.getValue()));
            // Puts the panel on screen so that device keys reach it.
            Navigator.getInstance().updateLayer(panel);
        });
    }

    @Test
    public void softKeyOpensMainAndRightOpensASubmenu() {
        ui(() -> assertSame(MenuFactory.getMenu("MAIN"), main));
        key(LEFT_SOFT);
        assertTrue(main.isVisible());
        assertTrue(panel.getScene().isFocused());
        assertSame(MenuFactory.items[0], main.getItem(main.getSelectedIndex()));

        key(RIGHT);
        ScrollableMenu views = MenuFactory.items[0].getSubMenu();
        assertTrue(MenuFactory.items[0].isSubMenuOpen());
        assertTrue(views.isVisible());
        assertSame(MenuFactory.items[0], views.getParent());
        // A submenu opens with its first row, item 9, selected.
        assertSame(MenuFactory.items[9], views.getItem(views.getSelectedIndex()));

        key(LEFT);
        assertFalse(MenuFactory.items[0].isSubMenuOpen());
        assertFalse(views.isVisible());
        assertTrue(main.isVisible());
    }

    /** Settings > (item 104) > "keep the screen on" (35): ticked from its setting; FIRE unticks it and Config stores it. */
    @Test
    public void checkItemStartsFromItsSettingAndToggles() {
        MenuItem keepOn = MenuFactory.items[35];
        assertTrue(keepOn.isSelected()); // checkable
        assertTrue(keepOn.isHidden());   // checked

        key(LEFT_SOFT);
        for (int i = 0; i < 5; i++) {
            key(DOWN);                   // 0,1,2,3,7,4: the sixth row is item 4
        }
        key(RIGHT);
        for (int i = 0; i < 3; i++) {
            key(DOWN);                   // 5,6,102,104
        }
        key(RIGHT);
        key(DOWN);
        key(DOWN);                       // 105,37,35
        ScrollableMenu checks = MenuFactory.items[104].getSubMenu();
        assertSame(keepOn, checks.getItem(checks.getSelectedIndex()));

        key(FIRE);
        assertFalse(keepOn.isHidden());
        assertFalse(Settings.keepScreenOn);
        // A check item still reaches the listener, once per press.
        assertEquals(1, chosen.size());
        assertSame(keepOn, chosen.elementAt(0));
        assertTrue("a check item leaves its menu open", checks.isVisible());

        key(FIRE);
        assertTrue(keepOn.isHidden());
        assertTrue(Settings.keepScreenOn);
    }

    /** A digit picks the row by its ordinal; a plain leaf reaches the listener and closes the whole chain. */
    @Test
    public void chosenLeafReachesTheListenerAndClosesTheMenus() {
        key(LEFT_SOFT);
        key('4');                        // row 4 of MAIN: item 3, whose submenu opens
        ScrollableMenu sub = MenuFactory.items[3].getSubMenu();
        assertTrue(sub.isVisible());
        key(UP);                         // wraps round to the last row
        MenuItem leaf = sub.getItem(sub.size() - 1);
        assertSame(leaf, sub.getItem(sub.getSelectedIndex()));

        key(FIRE);
        assertEquals(1, chosen.size());
        assertSame(leaf, chosen.elementAt(0));
        assertFalse(sub.isVisible());
        assertFalse(main.isVisible());
        // Closing the whole chain also takes the focus off the soft-key bar.
        assertFalse(panel.getScene().isFocused());
    }

    /** The submenu of item 3 holds items 27..32 once each, in their order. */
    @Test
    public void commandsSubmenuHoldsEachItemOnceInOrder() {
        ScrollableMenu sub = MenuFactory.items[3].getSubMenu();
        assertEquals(6, sub.size());
        for (int i = 0; i < 6; i++) {
            assertSame(MenuFactory.items[27 + i], sub.getItem(i));
        }
    }

    /** An item that is not available (72 while vibration is on) is greyed and skipped by the cursor. */
    @Test
    public void greyedItemIsSkipped() {
        ui(() -> {
            ScrollableMenu lyrics = MenuFactory.getMenu("LYRC");
            MenuItem karaoke = MenuFactory.items[72];
            assertFalse(karaoke.isEnabled());
            int at = lyrics.indexOf(karaoke);
            lyrics.activate();
            // Starting from the first row, at - 1 presses reach the row just above the greyed
            // item. The next press has to land beyond it.
            for (int i = 0; i < at - 1; i++) {
                lyrics.notifyPressed(-202);
            }
            assertSame(MenuFactory.items[71], lyrics.getItem(lyrics.getSelectedIndex()));
            lyrics.notifyPressed(-202);
            assertSame(MenuFactory.items[73], lyrics.getItem(lyrics.getSelectedIndex()));
        });
    }

    /** The list menus share rows: building the next one takes them over from the last. */
    @Test
    public void listMenusTakeOverSharedRows() {
        ui(() -> {
            ScrollableMenu items = MenuFactory.getMenu("MITM");
            assertSame(MenuFactory.items[48], items.getItem(0));
            ScrollableMenu library = MenuFactory.getMenu("MLIB");
            assertEquals(2, library.size());
            assertSame(MenuFactory.items[48], library.getItem(0));
            assertSame(MenuFactory.items[52], library.getItem(1));
            // The shared row's parent id must be the very id object of item 50, not an equal copy.
            assertSame(MenuFactory.items[50].getId(), MenuFactory.items[61].getParentId());
        });
    }

    /**
     * A screen menu longer than its ten rows (one row per skin folder, as MenuFactory lists them): a digit picks
     * the row it is shown on, the menu reopens at its top, and setSelectedIndex selects the row it is given.
     */
    @Test
    public void scrolledMenuDigitPicksTheRowShownAndReopensAtTheTop() {
        ScrollableMenu[] made = new ScrollableMenu[1];
        ui(() -> {
            made[0] = new ScrollableMenu("SKIN", "Скины");
            // 13 rows against ten shown, so the menu has to scroll.
            for (int i = 0; i < 13; i++) {
                made[0].appendItem(new MenuItem("sk" + i, "sk" + i, null));
            }
            made[0].addListener(e -> chosen.addElement(e.getValue()));
            panel.setRightMenu(made[0]);
        });
        ScrollableMenu skins = made[0];
        key(RIGHT_SOFT);
        for (int i = 0; i < 12; i++) {
            key(DOWN);                   // to the last row: rows 3..12 are shown as 1..9,0
        }
        // '1' picks the first row shown, row 3, not row 1.
        key('1');
        assertEquals(1, chosen.size());
        assertSame(skins.getItem(3), chosen.elementAt(0));
        assertFalse(skins.isVisible());

        key(RIGHT_SOFT);                 // reopened: rows 0..9 are shown as 1..9,0
        key('1');
        assertSame(skins.getItem(0), chosen.elementAt(1));

        key(RIGHT_SOFT);
        // Selection is changed on the UI thread, like every other menu change.
        ui(() -> skins.setSelectedIndex(2));
        key(FIRE);
        assertSame(skins.getItem(2), chosen.elementAt(2));
    }
}
