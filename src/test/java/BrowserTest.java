import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The music browser (the skin's ListBox) and its file actions, on a folder tree made under the emulator's root
 * "c" (file:///c/), with TTPod started as on the phone.
 */
public class BrowserTest {
    private static MidletRunner r;
    private static ListBoxControl lb;
    private static File music;

    @BeforeClass
    public static void start() throws Exception {
        r = MidletRunner.start();
        lb = listBox();
    }

    /** The ListBox of the skin's "List" panel, shown on screen. */
    private static ListBoxControl listBox() {
        ViewPanel[] panels = Config.getCurrent().viewPanels;
        for (int i = 0; i < panels.length; i++) {
            for (Enumeration e = panels[i].getChildren(); e.hasMoreElements();) {
                Object w = e.nextElement();
                if (w instanceof ListBoxControl) {
                    return (ListBoxControl) w;
                }
            }
        }
        throw new AssertionError("no ListBox in the skin");
    }

    @Before
    public void tree() throws Exception {
        music = new File(MidletRunner.fileRoot(), "music");
        deleteTree(music);
        new File(music, "sub").mkdirs();
        Files.write(new File(music, "Alpha.mp3").toPath(), new byte[] {1});
        Files.write(new File(music, "Beta.mp3").toPath(), new byte[] {2});
        Files.write(new File(music, "notes.xyz").toPath(), new byte[] {3});
        Files.write(new File(music, "sub/gamma.mp3").toPath(), new byte[] {4});
        show((ViewPanel) lb.getParent());
        ui(() -> {
            ListBoxControl.clearDialog(lb, null);
            ((ViewPanel) lb.getParent()).closePopup();
            lb.setMode(0);
            lb.setPath("");
        });
    }

    private static void show(final ViewPanel panel) {
        Navigator.getInstance().setCurrent(panel);
        MidletRunner.waitFor(() -> Navigator.getInstance().getCurrentPanel() == panel, 5000);
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                deleteTree(k);
            }
        }
        f.delete();
    }

    /** Runs a job on the program's UI thread and rethrows what it threw. */
    private static void ui(final Runnable job) {
        final Throwable[] thrown = new Throwable[1];
        Navigator.getInstance().invokeAndWait(new Runnable() {
            public void run() {
                try {
                    job.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
            }
        });
        if (thrown[0] instanceof RuntimeException) {
            throw (RuntimeException) thrown[0];
        }
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    private static List<String> rows() {
        final List<String> texts = new ArrayList<String>();
        ui(() -> {
            for (Enumeration e = lb.getItems(); e.hasMoreElements();) {
                texts.add(((LabeledImage) e.nextElement()).getText());
            }
        });
        return texts;
    }

    /** Selects the row showing the text and presses FIRE on it, as the list does for the keypad. */
    private static void open(final String text) {
        ui(() -> {
            lb.selectAndScroll(rows().indexOf(text));
            lb.notifyReleased(-205);
        });
    }

    private static void menu(final MenuItem item) {
        ui(() -> lb.onEvent(new PixelBuffer(item)));
    }

    private static void mark(final String text) {
        ui(() -> {
            lb.selectAndScroll(rows().indexOf(text));
            if (lb.getMode() == 2) {
                lb.notifyReleased(-205);
            } else {
                lb.onEvent(new PixelBuffer(MenuFactory.items[64]));
            }
        });
    }

    /** Answers the command on the LCDUI screen shown now, as the phone's soft key does. */
    private static void command(int type, String text) {
        if (text != null) {
            MidletRunner.waitFor(() -> r.current() instanceof TextBox, 5000);
        }
        final Displayable d = r.current();
        if (text != null) {
            ((TextBox) d).setString(text);
        }
        final CommandListener listener = (CommandListener) hidden(d, "getCommandListener");
        for (Object c : (java.util.Vector) hidden(d, "getCommands")) {
            if (((Command) c).getCommandType() == type) {
                ui(() -> listener.commandAction((Command) c, d));
                return;
            }
        }
        throw new AssertionError("no command of type " + type + " on " + d);
    }

    /** MicroEmulator keeps a screen's commands and listener behind package-private getters. */
    private static Object hidden(Displayable d, String getter) {
        try {
            java.lang.reflect.Method m = Displayable.class.getDeclaredMethod(getter);
            m.setAccessible(true);
            return m.invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void listsRootsAndFolders() {
        String[] lines = LyricsReader.lines;
        assertEquals(java.util.Arrays.asList(lines[57], lines[59], lines[58], lines[61], lines[60], lines[62]),
                rows());

        open(lines[61]);
        assertEquals("file:///", lb.getCurrentPath());
        assertTrue(rows().containsAll(java.util.Arrays.asList(lines[4], "c/", "e/")));

        open("c/");
        open("music/");
        assertEquals("file:///c/music/", lb.getCurrentPath());
        assertEquals(java.util.Arrays.asList(lines[4], "Alpha.mp3", "Beta.mp3", "notes.xyz", "sub/"),
                sorted(rows()));

        // up: back to the parent folder, with the folder we came from selected
        open(lines[4]);
        assertEquals("file:///c/", lb.getCurrentPath());
        assertEquals("music/", lb.getSelectedItem().getText());
    }

    private static List<String> sorted(List<String> rows) {
        List<String> tail = new ArrayList<String>(rows.subList(1, rows.size()));
        java.util.Collections.sort(tail);
        tail.add(0, rows.get(0));
        return tail;
    }

    @Test
    public void deletesTheMarkedFiles() {
        ui(() -> lb.setPath("file:///c/music/"));
        mark("Beta.mp3");
        mark("notes.xyz");
        assertEquals(2, lb.getMode());
        assertTrue(lb.getSelectedItem().isHidden());

        menu(MenuFactory.items[101]);
        final ListDialog confirm = ListBoxControl.dialogOf(lb);
        assertNotNull("delete asks first", confirm);
        assertEquals(LyricsReader.lines[200], confirm.getItems()[0]);
        ui(() -> confirm.notifyReleased(-205));

        assertTrue(MidletRunner.waitFor(() -> ListBoxControl.dialogOf(lb) == null, 5000));
        assertFalse(new File(music, "Beta.mp3").exists());
        assertFalse(new File(music, "notes.xyz").exists());
        assertTrue(new File(music, "Alpha.mp3").exists());
        assertEquals(java.util.Arrays.asList(LyricsReader.lines[4], "Alpha.mp3", "sub/"), sorted(rows()));
        assertEquals(0, lb.getMode());
    }

    @Test
    public void addsTheSelectionToAFavouriteList() {
        ui(() -> lb.setPath("file:///c/music/"));
        mark("Alpha.mp3");
        mark("Beta.mp3");
        menu(MenuFactory.items[55]);
        MidletRunner.waitFor(() -> r.current() instanceof javax.microedition.lcdui.List, 5000);
        // the favourite lists, led by "New list"
        javax.microedition.lcdui.List lists = (javax.microedition.lcdui.List) r.current();
        assertEquals(LyricsReader.lines[63], lists.getString(0));
        lists.setSelectedIndex(0, true);
        command(Command.OK, null);
        command(Command.OK, "Моя/музыка");

        String url = Settings.storagePath + "favorite/Моя_музыка.m3u";
        Playlist saved = new Playlist(url);
        assertEquals(2, saved.size());
        // the marked rows, in the order the folder listed them
        List<String> files = rowsWithout(LyricsReader.lines[4], "notes.xyz", "sub/");
        assertEquals("file:///c/music/" + files.get(0), saved.getItemAt(0).fields[0]);
        assertEquals("file:///c/music/" + files.get(1), saved.getItemAt(1).fields[0]);

        // the list is among the favourites, and opens with its songs
        ui(() -> lb.setPath("favourite:///"));
        open("Моя_музыка");
        assertEquals(java.util.Arrays.asList(LyricsReader.lines[4], files.get(0), files.get(1)), rows());

        // move the second song up
        ui(() -> lb.selectAndScroll(2));
        menu(MenuFactory.items[59]);
        assertEquals(java.util.Arrays.asList(LyricsReader.lines[4], files.get(1), files.get(0)), rows());
        assertEquals(1, lb.getSelectedIndex());
        assertEquals(files.get(1), lb.getCurrentPlaylist().getItemAt(0).fields[1]);

        // sort by file name: the selected song stays selected, even when it goes to the top row
        ui(() -> lb.selectAndScroll(rows().indexOf("Alpha.mp3")));
        menu(MenuFactory.items[63]);
        assertEquals(java.util.Arrays.asList(LyricsReader.lines[4], "Alpha.mp3", "Beta.mp3"), rows());
        assertEquals(1, lb.getSelectedIndex());
    }

    private static List<String> rowsWithout(String... others) {
        List<String> rows = new ArrayList<String>(rows());
        rows.removeAll(java.util.Arrays.asList(others));
        return rows;
    }

    @Test
    public void searchForwardWrapsToTheTop() {
        ui(() -> lb.setPath("file:///c/music/"));
        List<String> rows = rows();
        ui(() -> lb.selectAndScroll(rows.size() - 1));
        menu(MenuFactory.items[52]);
        command(Command.OK, rows.get(1).toUpperCase());
        assertEquals(1, lb.getSelectedIndex());
    }

    @Test
    public void opensAFileOfEachKind() throws Exception {
        File png = new File(music, "cover.png");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(4, 3,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "png", png);
        Files.write(new File(music, "list.m3u").toPath(),
                "#EXTM3U\r\n#EXTINF:3,Гамма\r\nsub/gamma.mp3\r\n".getBytes("UTF-8"));
        Files.write(new File(music, "broken.tsk").toPath(), new byte[] {1, 2, 3});
        MediaFileHandler handler = new MediaFileHandler();
        Config config = Config.getInstance();

        // audio: a one-song list, played
        assertTrue(handler.openMedia("file:///c/music/Alpha.mp3", null));
        assertEquals("file:///c/music/Alpha.mp3", config.getPlaylist().getItemAt(0).fields[0]);
        assertEquals(Settings.storagePath + "data/Default.db", config.getPlaylist().getPath());

        // a playlist file: played as it is
        assertTrue(handler.openMedia("file:///c/music/list.m3u", null));
        assertEquals("file:///c/music/list.m3u", config.getPlaylist().getPath());
        assertEquals("file:///c/music/sub/gamma.mp3", config.getPlaylist().getItemAt(0).fields[0]);

        // a picture: the image viewer
        assertTrue(handler.openMedia("file:///c/music/cover.png", null));
        ViewPanel viewer = config.getView();
        assertEquals("GRPH", viewer.getName());
        assertNotNull(viewer.getIcon());

        // a skin that cannot be unpacked, and a file of no known kind: the dialog says so
        ListDialog dialog = new ListDialog("GL", "", null, 0);
        assertFalse(handler.openMedia("file:///c/music/broken.tsk", dialog));
        assertEquals(LyricsReader.lines[113], dialog.getText());
        dialog = new ListDialog("GL", "", null, 0);
        assertFalse(handler.openMedia("file:///c/music/notes.xyz", dialog));
        assertEquals(LyricsReader.lines[113], dialog.getText());
    }

    @Test
    public void clickingAnUnknownFileShowsTheError() {
        ui(() -> lb.setPath("file:///c/music/"));
        open("notes.xyz");
        assertTrue(MidletRunner.waitFor(() -> ListBoxControl.dialogOf(lb) != null
                && LyricsReader.lines[113].equals(ListBoxControl.dialogOf(lb).getText()), 5000));
        // the path goes back to the folder
        assertTrue(MidletRunner.waitFor(() -> "file:///c/music/".equals(lb.getCurrentPath()), 5000));
    }
}
