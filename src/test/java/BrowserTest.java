import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The music browser (the skin's ListBox), its file actions and the FileBrowser, on a folder tree made under the
 * emulator's root "c" (file:///c/), with TTPod started as on the phone.
 */
public class BrowserTest {
    private static MidletRunner r;
    private static ListBoxControl lb;
    private static File music;
    private static final String UP = "\u0000up";

    @BeforeClass
    public static void start() {
        r = MidletRunner.start();
        for (ViewPanel panel : Config.getInstance().viewPanels) {
            for (Enumeration e = panel.getChildren(); e.hasMoreElements();) {
                Object w = e.nextElement();
                if (w instanceof ListBoxControl) {
                    lb = (ListBoxControl) w;
                }
            }
        }
        assertNotNull("the skin has a ListBox", lb);
    }

    @AfterClass
    public static void stop() {
        // the one-song list of a file played from the browser is kept for the next start
        File saved = new File(MidletRunner.fileRoot().getParentFile(), Settings.storagePath.substring(8) + "data/Default.db");
        saved.delete();
        ui(() -> new MediaFileHandler().openMedia("file:///c/music/Alpha.mp3", null));
        r.stop();
        assertTrue(saved.exists());
    }

    @Before
    public void tree() throws Exception {
        music = new File(MidletRunner.fileRoot(), "music");
        deleteTree(music);
        new File(music, "sub").mkdirs();
        for (String name : new String[] {"Alpha.mp3", "Beta.mp3", "notes.xyz", "sub/gamma.mp3"}) {
            Files.write(new File(music, name).toPath(), new byte[] {1});
        }
        final ViewPanel panel = (ViewPanel) lb.getParent();
        Config.getInstance().showScreen(panel.getName());
        MidletRunner.waitFor(() -> Navigator.getInstance().getCurrentPanel() == panel, 5000);
        ui(() -> {
            Navigator.getInstance().back();
            ListBoxControl.clearDialog(lb, null);
            panel.closePopup();
            lb.setMode(0);
            lb.setPath("");
        });
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        for (int i = 0; kids != null && i < kids.length; i++) {
            deleteTree(kids[i]);
        }
        f.delete();
    }

    /** Runs a job on the program's UI thread and rethrows what it threw. */
    private static void ui(final Runnable job) {
        final RuntimeException[] thrown = new RuntimeException[1];
        Navigator.getInstance().invokeAndWait(() -> {
            try {
                job.run();
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
        });
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    /** The rows' texts; the "up" row is UP. */
    private static List<String> rows() {
        final List<String> texts = new ArrayList<String>();
        ui(() -> {
            for (Enumeration e = lb.getItems(); e.hasMoreElements();) {
                LabeledImage row = (LabeledImage) e.nextElement();
                texts.add(texts.isEmpty() && row.getText() == LyricsReader.lines[4] ? UP : row.getText());
            }
        });
        return texts;
    }

    /** The rows after the "up" row, sorted: a folder lists in no set order. */
    private static List<String> sortedRows() {
        List<String> rows = rows();
        assertEquals(UP, rows.remove(0));
        Collections.sort(rows);
        return rows;
    }

    private static void select(final String text) {
        ui(() -> lb.selectAndScroll(rows().indexOf(text)));
    }

    /** Selects the row and presses FIRE on it, as the list does for the keypad. */
    private static void open(final String text) {
        select(text);
        ui(() -> lb.notifyReleased(-205));
    }

    private static void menu(final MenuItem item) {
        ui(() -> lb.onEvent(new PixelBuffer(item)));
    }

    /** Marks a row: "Mark" from the menu, then FIRE while marking. */
    private static void mark(final String text) {
        select(text);
        ui(() -> {
            if (lb.getMode() == 2) {
                lb.notifyReleased(-205);
            } else {
                lb.onEvent(new PixelBuffer(MenuFactory.items[64]));
            }
        });
    }

    /** Delete from the menu, then OK in the dialog that asks first. */
    private static void deleteMarked(MenuItem delete) {
        menu(delete);
        final ListDialog confirm = ListBoxControl.dialogOf(lb);
        assertSame("shown on the list's panel", confirm, ((ViewPanel) lb.getParent()).getPopup());
        assertEquals(LyricsReader.lines[200], confirm.getItems()[0]);
        ui(() -> confirm.notifyReleased(-205));
        assertTrue(MidletRunner.waitFor(() -> ListBoxControl.dialogOf(lb) == null, 5000));
    }

    private static <T extends Displayable> T screen(Class<T> type) {
        assertTrue(MidletRunner.waitFor(() -> type.isInstance(r.current()), 5000));
        return type.cast(r.current());
    }

    /** Gives a screen's command (by type, or by label) to its listener, as the phone's soft key does. */
    private static void command(final Displayable d, int type, String label) {
        final CommandListener listener = (CommandListener) hidden(d, "getCommandListener");
        for (Object o : (java.util.Vector) hidden(d, "getCommands")) {
            final Command c = (Command) o;
            if (label == null ? c.getCommandType() == type : label.equals(c.getLabel())) {
                ui(() -> listener.commandAction(c, d));
                return;
            }
        }
        throw new AssertionError("no such command on " + d);
    }

    /** MicroEmulator's package-private getters of a screen's commands and listener. */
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
        String[] l = LyricsReader.lines;
        assertEquals(Arrays.asList(l[57], l[59], l[58], l[61], l[60], l[62]), rows());
        // the keypad on the list panel: DOWN to the files root, FIRE opens it
        ui(() -> lb.selectAndScroll(0));
        for (int i = 0; i < 3; i++) {
            r.key(-2);
        }
        r.key(-5);
        assertTrue(MidletRunner.waitFor(() -> rows().contains("c/"), 3000));
        assertEquals(Arrays.asList("c/", "e/"), sortedRows());
        open("c/");
        open("music/");
        assertEquals("file:///c/music/", lb.getCurrentPath());
        assertEquals(Arrays.asList("Alpha.mp3", "Beta.mp3", "notes.xyz", "sub/"), sortedRows());
        // up: the parent folder, with the folder we came from selected
        open(UP);
        assertEquals("file:///c/", lb.getCurrentPath());
        assertEquals("music/", lb.getSelectedItem().getText());
    }

    @Test
    public void deletesTheMarkedFiles() {
        ui(() -> lb.setPath("file:///c/music/"));
        mark("Beta.mp3");
        mark("notes.xyz");
        assertEquals(2, lb.getMode());
        assertTrue(lb.getSelectedItem().isHidden());
        deleteMarked(MenuFactory.items[101]);
        assertFalse(new File(music, "Beta.mp3").exists());
        assertFalse(new File(music, "notes.xyz").exists());
        assertEquals(Arrays.asList("Alpha.mp3", "sub/"), sortedRows());
        assertEquals(0, lb.getMode());
    }

    /** After a "please wait" dialog has come and gone, deleting asks again on screen. */
    @Test
    public void deleteAsksAfterAnEarlierWaitDialog() {
        ui(() -> lb.setPath("file:///c/music/"));
        select("Alpha.mp3");
        menu(MenuFactory.items[58]); // delete the song's lyrics: "please wait", then closed
        ListDialog wait = ListBoxControl.dialogOf(lb);
        assertTrue(MidletRunner.waitFor(() -> !wait.isActive(), 5000));
        mark("Beta.mp3");
        deleteMarked(MenuFactory.items[101]);
        assertFalse(new File(music, "Beta.mp3").exists());
    }

    @Test
    public void aFailedDeleteKeepsTheSongInTheList() {
        final Playlist playing = new Playlist();
        playing.setPath(Settings.storagePath + "data/Default.db");
        for (String name : new String[] {"gone.mp3", "Alpha.mp3"}) {
            SongInfo s = new SongInfo();
            s.fields[0] = "file:///c/music/" + name;
            s.fields[1] = name;
            playing.addItem(s);
        }
        ui(() -> {
            Config.getInstance().setPlaylist(playing);
            lb.setPath("playlist:///");
        });
        mark("gone.mp3");
        mark("Alpha.mp3");
        deleteMarked(MenuFactory.items[100]);
        assertFalse(new File(music, "Alpha.mp3").exists());
        // the file that could not be deleted keeps its row and its place in the list
        assertEquals(Arrays.asList(UP, "gone.mp3"), rows());
        assertEquals(1, playing.size());
        assertEquals("gone.mp3", playing.getItemAt(0).fields[1]);
    }

    @Test
    public void addsTheSelectionToAFavouriteList() {
        ui(() -> lb.setPath("file:///c/music/"));
        mark("Alpha.mp3");
        mark("Beta.mp3");
        List<String> files = rows();
        files.removeAll(Arrays.asList(UP, "notes.xyz", "sub/"));
        menu(MenuFactory.items[55]);
        // the favourite lists, led by "New list"
        javax.microedition.lcdui.List lists = screen(javax.microedition.lcdui.List.class);
        assertEquals(LyricsReader.lines[63], lists.getString(0));
        lists.setSelectedIndex(0, true);
        command(lists, Command.OK, null);
        TextBox name = screen(TextBox.class);
        name.setString("Моя/музыка");
        command(name, Command.OK, null);

        // the marked songs, in the order of their rows
        Playlist saved = new Playlist(Settings.storagePath + "favorite/Моя_музыка.m3u");
        assertEquals(2, saved.size());
        assertEquals("file:///c/music/" + files.get(0), saved.getItemAt(0).fields[0]);
        assertEquals("file:///c/music/" + files.get(1), saved.getItemAt(1).fields[0]);

        ui(() -> lb.setPath("favourite:///"));
        open("Моя_музыка");
        assertEquals(Arrays.asList(UP, files.get(0), files.get(1)), rows());

        // move the second song up: rows and list move together
        ui(() -> lb.selectAndScroll(2));
        menu(MenuFactory.items[59]);
        assertEquals(Arrays.asList(UP, files.get(1), files.get(0)), rows());
        assertEquals(1, lb.getSelectedIndex());
        assertEquals(files.get(1), lb.getCurrentPlaylist().getItemAt(0).fields[1]);

        // sort by file name: the selected song stays selected, also when it goes to the top row
        select("Alpha.mp3");
        menu(MenuFactory.items[63]);
        assertEquals(Arrays.asList(UP, "Alpha.mp3", "Beta.mp3"), rows());
        assertEquals(1, lb.getSelectedIndex());
    }

    @Test
    public void searchForwardWrapsToTheTop() {
        ui(() -> lb.setPath("file:///c/music/"));
        List<String> rows = rows();
        ui(() -> lb.selectAndScroll(rows.size() - 1));
        menu(MenuFactory.items[52]);
        TextBox box = screen(TextBox.class);
        box.setString(rows.get(1).toUpperCase());
        command(box, Command.OK, null);
        assertEquals(1, lb.getSelectedIndex());
    }

    @Test
    public void clickingAFileOfNoKnownKindSaysSo() {
        ui(() -> lb.setPath("file:///c/music/"));
        open("notes.xyz");
        assertTrue(MidletRunner.waitFor(() -> ListBoxControl.dialogOf(lb) != null
                && LyricsReader.lines[113].equals(ListBoxControl.dialogOf(lb).getText()), 5000));
        assertTrue(MidletRunner.waitFor(() -> "file:///c/music/".equals(lb.getCurrentPath()), 5000));
    }

    @Test
    public void opensAFileOfEachKind() throws Exception {
        for (String name : new String[] {"cover.png", "dawn.png"}) {
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3,
                    java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(music, name));
        }
        Files.write(new File(music, "list.m3u").toPath(), "#EXTINF:3,Гамма\r\nsub/gamma.mp3\r\n".getBytes("UTF-8"));
        Files.write(new File(music, "broken.tsk").toPath(), new byte[] {1, 2, 3});
        final MediaFileHandler handler = new MediaFileHandler();
        final Config config = Config.getInstance();

        // audio: a one-song list
        assertTrue(handler.openMedia("file:///c/music/Alpha.mp3", null));
        assertEquals(Settings.storagePath + "data/Default.db", config.getPlaylist().getPath());
        assertEquals("file:///c/music/Alpha.mp3", config.getPlaylist().getItemAt(0).fields[0]);

        // a playlist file: played as it is
        assertTrue(handler.openMedia("file:///c/music/list.m3u", null));
        assertEquals("file:///c/music/list.m3u", config.getPlaylist().getPath());
        assertEquals("file:///c/music/sub/gamma.mp3", config.getPlaylist().getItemAt(0).fields[0]);

        // a picture: the image viewer, whose menu steps to the folder's next picture
        ui(() -> handler.openMedia("file:///c/music/cover.png", null));
        final ViewPanel viewer = config.getView();
        assertEquals("GRPH", viewer.getName());
        assertNotNull(viewer.getIcon());
        ui(() -> handler.onEvent(new PixelBuffer(MenuFactory.items[88])));
        assertEquals("file:///c/music/dawn.png", viewer.getProperty("path"));
        ui(() -> handler.onEvent(new PixelBuffer(MenuFactory.items[90]))); // "set as background": the one shown
        assertEquals("file:///c/music/dawn.png", Settings.customBackgroundImage);
        assertSame(ImageCache.getImage(Settings.customBackgroundImage, false), config.viewPanels[0].getIcon()); // shown at once

        // a skin that cannot be unpacked: the dialog says so
        ListDialog dialog = new ListDialog("GL", "", null, 0);
        assertFalse(handler.openMedia("file:///c/music/broken.tsk", dialog));
        assertEquals(LyricsReader.lines[113], dialog.getText());
    }

    @Test
    public void fileBrowserAddsTheMarkedFilesWhateverTheirCase() throws Exception {
        Files.write(new File(music, "LOUD.MP3").toPath(), new byte[] {1});
        final FileBrowser fb = new FileBrowser();
        for (String folder : new String[] {"c/", "music/"}) {
            fb.setSelectedIndex(indexOf(fb, folder), true);
            command(fb, 0, LyricsReader.lines[73]);
        }
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < fb.size(); i++) {
            names.add(fb.getString(i));
        }
        Collections.sort(names);
        assertEquals(Arrays.asList("..", "Alpha.mp3", "Beta.mp3", "LOUD.MP3", "sub/"), names);

        fb.setSelectedIndex(indexOf(fb, "LOUD.MP3"), true);
        ui(() -> fb.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, fb));
        command(fb, 0, LyricsReader.lines[16]);
        assertTrue(MidletRunner.waitFor(() -> {
            Playlist library = Config.getInstance().getLibrary();
            for (int i = 0; i < library.size(); i++) {
                if ("file:///c/music/LOUD.MP3".equals(library.getItemAt(i).fields[0])) {
                    return true;
                }
            }
            return false;
        }, 5000));
    }

    private static int indexOf(javax.microedition.lcdui.List list, String s) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(s)) {
                return i;
            }
        }
        return -1;
    }
}
