import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The canvas on the running MIDlet: keys into the panel's soft menu, popups
 * sliding, LCDUI screens and the way back, the UI thread.
 */
public class NavigatorTest {
    private static MidletRunner runner;
    private static Navigator nav;
    private static ViewPanel panel;

    @BeforeClass
    public static void startMidlet() {
        runner = MidletRunner.start();
        nav = Navigator.getInstance();
        // The Navigator can exist before it shows the first panel.
        assertTrue(MidletRunner.waitFor(() -> nav.getCurrent() != null, 10000));
        panel = (ViewPanel) nav.getCurrent();
    }

    /** What the canvas shows now. */
    private static int[] frame() {
        Image img = Image.createImage(nav.getWidth(), nav.getHeight());
        nav.paint(img.getGraphics());
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return rgb;
    }

    /** Pixels of the popup's fill colour (skin Dialog Background) on the canvas now. */
    private static int popupPixels() {
        Image img = Image.createImage(nav.getWidth(), nav.getHeight());
        nav.paint(img.getGraphics());
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        int n = 0;
        for (int c : rgb) {
            // Alpha is masked off, so only the RGB value is compared.
            if ((c & 0xFFFFFF) == 0x303848) {
                n++;
            }
        }
        return n;
    }

    /** The popup pixel counts seen on the canvas during one second. */
    private static List<Integer> watch() {
        List<Integer> seen = new ArrayList<>();
        // Samples roughly every 5 ms for a second. Each sample also includes the time one paint
        // takes.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            seen.add(popupPixels());
            MidletRunner.pause(5);
        }
        return seen;
    }

    @Test
    public void softKeyOpensTheMenuAndAKeyChoosesAnItem() {
        SoftKeyBar bar = panel.getScene();
        runner.key(-6);
        assertTrue(MidletRunner.waitFor(bar::isFocused, 2000));
        assertEquals("MAIN", bar.getActiveItem().getName());
        // '3' opens "Режим воспроизведения", '3' there chooses "Повтор всех"
        runner.key('3');
        assertSame(MenuFactory.items[2].getSubMenu(), bar.getActiveItem().getSubMenu());
        runner.key('3');
        assertTrue(MidletRunner.waitFor(() -> Settings.playMode == Config.MODE_REPEAT_ALL
                && MenuFactory.items[25].isHidden(), 2000));
        // a check item keeps the menu open; the right soft key closes the chain
        runner.key(-7);
        assertTrue(MidletRunner.waitFor(() -> !bar.isFocused(), 2000));
        assertSame(panel, nav.getCurrent());
    }

    @Test
    public void digitsAreKeptBeforeGameActions() {
        // '2' is also the UP game action on many phones; the menus need it as a digit
        assertEquals('2', nav.translateKey('2'));
        assertEquals('8', nav.translateKey('8'));
        // Arrows and FIRE become codes in the -2xx range. Soft keys and other negative codes pass
        // through unchanged.
        assertEquals(-201, nav.translateKey(-1));
        assertEquals(-205, nav.translateKey(-5));
        assertEquals(-7, nav.translateKey(-7));
        assertEquals(-8, nav.translateKey(-8));
    }

    @Test
    public void popupSlidesInAndOut() {
        assertEquals(0, popupPixels());
        ListDialog dialog = new ListDialog("TEST", "Проверка", new String[] {"Окно выезжает", "снизу"}, 1);
        // The popup is shown on the event thread. true makes it slide, false shows it at once.
        nav.invokeAndWait(() -> panel.showPopup(dialog, true));
        List<Integer> in = watch();
        // The last sample counts as the popup fully in, which assumes the slide ends within the
        // second.
        int full = in.get(in.size() - 1);
        assertSame(dialog, panel.getPopup());
        assertTrue(full > 10000);
        assertTrue("no frame with the popup part way in: " + in, partWay(in, full));

        nav.invokeAndWait(() -> panel.hidePopup(true));
        List<Integer> out = watch();
        // The popup is gone from the panel even while frames of it sliding out may still follow.
        assertNull(panel.getPopup());
        assertEquals(0, (int) out.get(out.size() - 1));
        assertTrue("no frame with the popup part way out: " + out, partWay(out, full));
    }

    private static boolean partWay(List<Integer> counts, int full) {
        for (int n : counts) {
            // Part way means some popup pixels but fewer than 90 % of the full count, e.g. full
            // 20000 gives a limit of 18000.
            if (n > 0 && n < full * 9 / 10) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void formIsShownAndBackReturnsToThePanel() {
        Form form = new Form("Проверка");
        nav.show(form);
        assertTrue(MidletRunner.waitFor(() -> runner.current() == form, 2000));
        nav.back();
        assertTrue(MidletRunner.waitFor(() -> runner.current() == nav, 2000));
        assertSame(panel, nav.getCurrent());
        // keys reach the panel again
        runner.key(-6);
        assertTrue(MidletRunner.waitFor(() -> panel.getScene().isFocused(), 2000));
        runner.key(-7);
        assertTrue(MidletRunner.waitFor(() -> !panel.getScene().isFocused(), 2000));
    }

    @Test
    public void queuedJobsRunOnTheEventThread() throws Exception {
        assertFalse(nav.isEventThread());
        final boolean[] on = new boolean[1];
        nav.invokeAndWait(() -> on[0] = nav.isEventThread());
        assertTrue(on[0]);
        // a dispatcher's queued delivery must land on the event thread (it throws elsewhere)
        final List<PixelBuffer> got = new ArrayList<>();
        Widget w = new Widget();
        w.addListener(got::add);
        // Pressed from the test thread. The listener is reached later on the event thread, hence
        // the wait.
        w.notifyPressed(-205);
        assertTrue(MidletRunner.waitFor(() -> got.size() == 1, 2000));
        assertEquals(-205, got.get(0).getKeyCode());
    }

    /** FIRE in a dialog presses its left button, which in button mode 5 is "Еще..." (result 3), not OK. */
    @Test
    public void fireInADialogPressesItsLeftButton() {
        ListDialog dialog = new ListDialog("TEST", "Проверка", new String[] {"строка"}, 5);
        nav.invokeAndWait(() -> panel.showPopup(dialog, false));
        runner.key(-5);
        assertTrue(MidletRunner.waitFor(() -> dialog.getResult() > 0, 2000));
        // The result is set although the dialog stays open.
        assertEquals(3, dialog.getResult());
        assertSame("\"Еще...\" leaves the dialog open", dialog, panel.getPopup());
        nav.invokeAndWait(() -> panel.hidePopup(false));
        assertNull(panel.getPopup());
    }

    /** A list move that needs no scroll, made while the last scroll has a few pixels left, lets the animation end. */
    @Test
    public void listScrollEndsWhenTheNextMoveComesLate() {
        TextFont font = TextFont.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // E.g. height 11: a row is 13 px, four steps of 13 / 4 = 3 px cover 12, and 1 px is left.
        assertTrue((font.getHeight() + 2) % 4 != 0); // a one-row scroll leaves this much after four quarter steps
        final boolean[] seen = new boolean[2];       // animating after 4 ticks, then ended
        nav.invokeAndWait(() -> {
            CarouselView list = new CarouselView();
            list.setFont(font);
            list.setBounds(0, 0, 120, 10 * (font.getHeight() + 2));
            for (int i = 0; i < 20; i++) {
                list.addItem(new LabeledImage("row " + i));
            }
            list.clearDirty();                       // 10 rows fit, less one for the two-row selection
            list.selectAndScroll(0);
            list.advanceFrame();
            list.selectAndScroll(9);                 // one row below the last shown: scrolls one row
            for (int i = 0; i < 4; i++) {
                // Only the fourth tick's answer is kept: the scroll must still be running then.
                seen[0] = list.advanceFrame();
            }
            list.selectAndScroll(8);                 // on screen: no new scroll
            // At most 20 more ticks for the animation to report that it has ended.
            for (int i = 0; i < 20 && !seen[1]; i++) {
                seen[1] = !list.advanceFrame();
            }
        });
        assertTrue(seen[0]);
        assertTrue("the scroll animation never ends", seen[1]);
    }
}
