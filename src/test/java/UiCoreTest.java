import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The widget core: a ListDialog popup answered with device keys, menus by touch, skin widgets with odd counts,
 * dirty areas, events from other threads, Painter, a horizontal scroll bar and an empty list.
 */
public class UiCoreTest {
    private static final int DOWN = -2, FIRE = -5; // MicroEmulator's device key codes

    private static MidletRunner r;

    @BeforeClass
    public static void start() {
        // One emulator runs the MIDlet for every test in this class; stop releases it at the end.
        r = MidletRunner.start();
    }

    @AfterClass
    public static void stop() {
        r.stop();
    }

    private static void key(int code) {
        r.key(code);
        // An empty task on the UI thread after the key, so the assertions that follow see the key
        // handled.
        MenuTest.ui(() -> { });
    }

    /** The panel painted as Navigator paints it, into an image of its own. */
    private static Image paint(ViewPanel panel) {
        Image img = Image.createImage(panel.getWidth2(), panel.getHeight2());
        panel.render(new Painter(img.getGraphics()));
        return img;
    }

    /** Dark pixels in the dialog's text area (left of the scroll bar, above the soft-key bar). */
    private static int ink(Image img, ListDialog d) {
        int top = d.getY();
        // The bottom leaves out the soft-key bar and 2 more rows.
        int bottom = d.getY() + d.getHeight2() - d.getScene().getHeight2() - 2;
        // 12 pixels on the right are left for the scroll bar: a 200 wide dialog is scanned 188
        // pixels a row, from 2 in at its left edge.
        int w = d.getWidth2() - 12;
        int[] row = new int[w];
        int n = 0;
        for (int y = top; y < bottom; y++) {
            img.getRGB(row, 0, w, d.getX() + 2, y, w, 1);
            for (int i = 0; i < w; i++) {
                // Only the low byte, the blue channel, is compared; below 0x80 counts as ink.
                if ((row[i] & 0xFF) < 0x80) {
                    n++;
                }
            }
        }
        return n;
    }

    /** A tap as the device delivers it: pointer pressed and released at the same screen point. */
    private static void tap(int x, int y) {
        Navigator.getInstance().pointerPressed(x, y);
        Navigator.getInstance().pointerReleased(x, y);
        MenuTest.ui(() -> { });
    }

    /** Touch: a tap on the left soft-key label opens the menu, a tap on a row chooses it (here: opens its submenu). */
    @Test
    public void tapsOpenTheMenuAndChooseARow() {
        // Lambdas cannot assign captured locals, so results come out through one-element arrays.
        final ViewPanel[] panel = new ViewPanel[1];
        final int[] at = new int[2];
        MenuTest.ui(() -> {
            Settings.animations = false;
            MenuFactory.initMenus();
            ViewPanel p = panel[0] = new ViewPanel("Player");
            p.setBounds(0, 0, Navigator.getInstance().getWidth(), Navigator.getInstance().getHeight());
            p.setFullScreen(true);
            p.applyConfig();
            Navigator.getInstance().updateLayer(p);
            paint(p);                    // lays out the soft-key bar
            SoftKeyBar bar = p.getScene();
            // 4 pixels in from the left edge, halfway down: inside the left soft-key label.
            at[0] = bar.getX() + 4;
            at[1] = bar.getY() + bar.getHeight2() / 2;
        });
        tap(at[0], at[1]);
        ScrollableMenu main = panel[0].getScene().getLeftItem();
        assertTrue(main.isVisible());

        MenuItem views = MenuFactory.items[0];
        MenuTest.ui(() -> {
            paint(panel[0]);             // places the rows
            // Row positions are relative to the menu, so the menu's origin is added to reach
            // screen coordinates.
            at[0] = main.getX() + views.getX() + views.getWidth2() / 2;
            at[1] = main.getY() + views.getY() + views.getHeight2() / 2;
        });
        tap(at[0], at[1]);
        assertTrue(views.isSubMenuOpen());
        assertTrue(views.getSubMenu().isVisible());
    }

    @Test
    public void popupShowsItsLinesScrollsAndAnswers() {
        final ViewPanel[] panel = new ViewPanel[1];
        final ListDialog[] dialog = new ListDialog[1];
        // Vector is synchronized; the listener and the assertions may run on different threads.
        final Vector<Object> answers = new Vector<Object>();
        final int[] inkBefore = new int[1];
        MenuTest.ui(() -> {
            Settings.animations = false;    // no slide animations
            ViewPanel p = panel[0] = new ViewPanel("Player");
            p.setBounds(0, 0, Navigator.getInstance().getWidth(), Navigator.getInstance().getHeight());
            p.setFullScreen(true);
            p.applyConfig();
            Navigator.getInstance().updateLayer(p);
            String[] lines = new String[20];
            // Only the first line has text, so any ink in the text area comes from it alone.
            lines[0] = "WWWWWWWW";
            for (int i = 1; i < lines.length; i++) {
                lines[i] = "";
            }
            ListDialog d = dialog[0] = new ListDialog("TEST", null, lines, 1);
            d.addListener(e -> {
                // Only type -1 events are kept; after FIRE exactly one must have arrived, carrying
                // the dialog itself.
                if (e.getType() == -1) {
                    answers.addElement(e.getValue());
                }
            });
            p.showPopup(d, false);
            assertSame(d, p.getPopup());
            inkBefore[0] = ink(paint(p), d);
        });
        assertTrue("the first paint shows the first line", inkBefore[0] > 0);

        key(DOWN);
        // No ink after one step down means the single line with text moved out of view.
        MenuTest.ui(() -> assertEquals("the first line scrolled away", 0, ink(paint(panel[0]), dialog[0])));

        key(FIRE);
        assertEquals(1, answers.size());
        assertSame(dialog[0], answers.elementAt(0));
        assertEquals(1, dialog[0].getResult());
        assertNull(panel[0].getPopup());
    }

    private static int[] pixels(Image img) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return px;
    }

    private static int pixel(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        // Alpha is masked off so results compare with plain RGB constants.
        return px[0] & 0xFFFFFF;
    }

    /**
     * A skin's widgets with odd counts: a button with more comma-separated labels than states, a button of no
     * states, an animation of no frames, an analyzer of one column; then a text given an empty set of lines. None of it may throw.
     */
    @Test
    public void skinWidgetsTakeOddCounts() {
        assertTrue(SkinLoader.loadTheme("resource://uicore/skin.xml"));
        ViewPanel panel = new SkinLoader().loadPanels(0)[0];
        panel.applyConfig();
        ((AnimatedText) panel.getProperty("title")).setLines(new String[0]);
    }

    /**
     * More widgets change between two paints than the layer keeps dirty areas for: the next paint shows them all.
     * Asking whether a widget is a child does not make it one.
     */
    @Test
    public void changesPastTheDirtyAreasAreAllRepainted() {
        MenuTest.ui(() -> {
            LayerGroup group = new LayerGroup();
            group.setBounds(0, 0, 120, 10);
            ContainerWidget[] cells = new ContainerWidget[12];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = new ContainerWidget();
                cells[i].setBounds(i * 10, 0, 10, 10);
                cells[i].setBackgroundColor(0x000000);
                // hasChild is asked before each add, so a query that added the widget would break
                // the count below.
                assertFalse(group.hasChild(cells[i]));
                group.addChild(cells[i]);
                assertTrue(group.hasChild(cells[i]));
            }
            assertEquals(cells.length, group.getChildCount());
            Image img = Image.createImage(120, 10);
            Painter p = new Painter(img.getGraphics());
            // The first paint leaves every cell black.
            group.paint(p);
            for (int i = 0; i < cells.length; i++) {
                cells[i].setBackgroundColor(0xFF0000);
                // All 12 cells report a change before the next paint, and each must be red at its
                // centre afterwards.
                cells[i].fireEvent();
            }
            group.paint(p);
            for (int i = 0; i < cells.length; i++) {
                assertEquals("cell " + i, 0xFF0000, pixel(img, i * 10 + 5, 5));
            }
        });
    }

    /** Two key events of a widget posted from another thread before the UI thread runs: each arrives once, in order. */
    @Test
    public void eventsPostedOffTheUiThreadArriveOnceEach() throws InterruptedException {
        Widget w = new Widget();
        // Vector is synchronized: the listener adds on the UI thread while the test reads here.
        final Vector<Integer> got = new Vector<Integer>();
        w.addListener(e -> got.addElement(e.getKeyCode()));
        final CountDownLatch hold = new CountDownLatch(1);
        // This task holds the UI thread until the latch opens, so both events are posted while
        // nothing can deliver them.
        Navigator.getInstance().invokeLater(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        w.notifyPressed(49);
        w.notifyPressed(50);
        // Released only after both posts; the empty ui task that follows lets both deliveries
        // finish before the check.
        hold.countDown();
        MenuTest.ui(() -> { });
        assertEquals("[49, 50]", got.toString());
    }

    /** Painter draws the character, the transform and the place it is given. */
    @Test
    public void painterDrawsWhatItIsAsked() {
        Image chr = Image.createImage(20, 20), str = Image.createImage(20, 20);
        Painter p = new Painter(chr.getGraphics());
        p.setColor(0);
        p.drawChar('W', 2, 2, Graphics.TOP | Graphics.LEFT);
        p = new Painter(str.getGraphics());
        p.setColor(0);
        p.drawString("W", 2, 2, Graphics.TOP | Graphics.LEFT);
        // drawChar must match drawString of the same one-char string pixel for pixel.
        assertArrayEquals(pixels(str), pixels(chr));

        Image img = Image.createImage(20, 20);
        p = new Painter(img.getGraphics());
        p.setColor(0);
        // With zero arcs, the corner pixel at 10,10 is drawn as in a plain rectangle.
        p.drawRoundRect(10, 10, 5, 5, 0, 0);
        assertEquals(0, pixel(img, 10, 10));
        // A new mutable image starts white, so 0,0 shows nothing was drawn outside the shape.
        assertEquals(0xFFFFFF, pixel(img, 0, 0));

        Image src = Image.createRGBImage(new int[] {0xFFFF0000, 0xFF0000FF}, 2, 1, false);
        // Mirrored, the red left pixel lands on the right and the blue one on the left, at the
        // given place 0,0.
        p.drawImageRegion(src, 0, 0, 2, 1, Sprite.TRANS_MIRROR, 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(0x0000FF, pixel(img, 0, 0));
        assertEquals(0xFF0000, pixel(img, 1, 0));
    }

    /** A horizontal scroll bar draws its end image (a region of the bitmap) at its right end. */
    @Test
    public void horizontalScrollBarDrawsItsEndAtTheRight() {
        ImageProcessor end = new ImageProcessor();
        end.setPath("resource://img/folder.png");
        end.setMask(new Rect(1, 5, 14, 9));
        FrameData f = new FrameData();
        f.countsCopy = new int[] {5, 5, 1, 5};
        f.groupsCopy = new ImageProcessor[] {null, null, end};
        ImageLayoutItem bar = new ImageLayoutItem();
        bar.setSource(f);
        bar.applyConfig();
        bar.setBounds(0, 0, 100, 16);
        bar.setMaxValue(1);
        Image img = Image.createImage(100, 16);
        bar.paint(new Painter(img.getGraphics()));
        Image png = ImageCache.getImage("resource://img/folder.png", false);
        assertEquals(pixel(png, 11, 9), pixel(img, 95, 4)); // the 14 wide region ends at x 99: x 95 is its column 10
    }

    /** The down key on a list with no rows leaves it as it is. */
    @Test
    public void downOnAnEmptyListDoesNothing() {
        MenuTest.ui(() -> {
            CarouselView list = new CarouselView();
            list.notifyPressed(-202);
            // -1 means no row is selected, as before the key.
            assertEquals(-1, list.getSelectedIndex());
        });
    }
}
