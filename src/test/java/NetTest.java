import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import standin.ServiceStandin;

/** Covers (CoverLoader) and the downloads list (RecommDownloader), through the MIDlet started headless. */
public class NetTest {
    private static MidletRunner r;
    private static File root;
    private static File served;   // the stand-in's covers folder
    private static ServiceStandin standin;

    @BeforeClass
    public static void start() throws Exception {
        // This folder holds the covers the service serves and its catalog.
        File dir = Files.createTempDirectory("standin").toFile();
        served = new File(dir, "covers");
        served.mkdirs();
        File catalog = new File(dir, "catalog.txt");
        // Catalog version 7 comes back as the list's text, as Settings.deviceId and as "&ggv=7" on
        // an opened entry's URL. The extra "1" field in the Плеер line is not part of its URL.
        Files.write(catalog.toPath(), ("version=7\n[Игры]\nТетрис|Классика|http://a.example/get?id=1\n"
                + "[Музыка]\nПлеер|Новый плеер|1|http://a.example/get?id=2\nРадио|Онлайн|http://a.example/get?id=3\n")
                .getBytes("UTF-8"));
        // Port 0 takes any free port; getPort gives the one chosen.
        standin = ServiceStandin.start(0, served, catalog);
        // the program's own host names, all reached through the stand-in as the HTTP proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The JDK's default ProxySelector reads these properties on each connection. That lets the
        // tests below point http.proxyPort elsewhere, and they must set it back to standin's port.
        System.setProperty("http.proxyPort", String.valueOf(standin.getPort()));
        r = MidletRunner.start();
        root = MidletRunner.fileRoot();
        Settings.networkRoute = 1;                        // direct route only: never the operator gateway
        Settings.storagePath = "file:///c/ttpod/";
        Settings.coverFolder = "file:///c/covers/";   // the user's cover folder
        Settings.coverAutoLoad = false;               // no online search
        Settings.firstRun = false;
    }

    @AfterClass
    public static void stop() {
        r.stop();
        standin.stop();
    }

    /** An image whose width tells it apart. */
    private static void image(String path, int width) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        // Always PNG data, even under names ending in .jpg, so those lookups find the file by name
        // and still decode it. Only the width is checked.
        ImageIO.write(new BufferedImage(width, 3, BufferedImage.TYPE_INT_RGB), "png", f);
    }

    private static SongInfo song(String folder, String name, String artist, String album) {
        SongInfo s = new SongInfo();
        s.fields[0] = "file:///c/" + folder + name + ".mp3";
        s.fields[1] = name + ".mp3";
        s.fields[2] = name;
        s.fields[3] = artist;
        s.fields[4] = album;
        return s;
    }

    /** Width of the cover found for the song at that requested size, or -1. */
    private static int cover(SongInfo s, int size) throws Exception {
        CoverLoader loader = new CoverLoader(s, size, size, 0, 0, false);
        loader.start();
        // After 10 s the result is read whether or not the loader has finished; no cover gives -1.
        loader.join(10000);
        return loader.cover == null ? -1 : loader.cover.getWidth();
    }

    @Test
    public void localCoverByEachNamingRule() throws Exception {
        // album/<album> for a thumbnail; an artist image of the same song must not replace it
        image("covers/album/AlbumA", 11);
        image("covers/artist/ArtistA", 12);
        // SongB below has the same artist and album: size 20 must pick the album image (11), size
        // 5000 the artist image (12).
        assertEquals(11, cover(song("music/", "SongA", "ArtistA", "AlbumA"), 20));
        // artist/<artist> at full size
        assertEquals(12, cover(song("music/", "SongB", "ArtistA", "AlbumA"), 5000));
        // <song>.idx naming the artist image (UTF-16LE, lower-cased keys)
        image("covers/artist/keyed", 13);
        // Written without a byte order mark, with the key already in lower case.
        try (FileOutputStream out = new FileOutputStream(new File(root, "covers/SongC.idx"))) {
            out.write("artist/keyed\n".getBytes("UTF-16LE"));
        }
        // The artist "Nobody" has no image, so 13 can only come from the .idx file.
        assertEquals(13, cover(song("music/", "SongC", "Nobody", null), 5000));
        // <artist>.jpg, <album>.jpg, <song>.jpg in the cover folder, then <song>.jpg beside the song
        image("covers/ArtistD.jpg", 14);
        assertEquals(14, cover(song("music/", "SongD", "ArtistD", "AlbumD"), 5000));
        image("covers/AlbumE.jpg", 15);
        assertEquals(15, cover(song("music/", "SongE", "ArtistE", "AlbumE"), 5000));
        image("covers/SongF.jpg", 16);
        assertEquals(16, cover(song("music/", "SongF", "ArtistF", "AlbumF"), 5000));
        image("music/SongG.jpg", 17);
        assertEquals(17, cover(song("music/", "SongG", "ArtistG", "AlbumG"), 5000));
        // No file fits any rule and online search is off, so nothing is found.
        assertEquals(-1, cover(song("music/", "SongH", "ArtistH", "AlbumH"), 5000));
    }

    @Test
    public void coverFoundOnlineIsSavedInTheCoverFolder() throws Exception {
        // Served under the artist's name; the saved copy goes to covers/artist/Remote, with no
        // extension.
        ImageIO.write(new BufferedImage(21, 3, BufferedImage.TYPE_INT_RGB), "png", new File(served, "Remote.png"));
        Settings.coverAutoLoad = true;
        try {
            assertEquals(21, cover(song("music/", "SongR", "Remote", "AlbumR"), 5000));
            assertTrue(new File(root, "covers/artist/Remote").isFile());
            assertTrue(standin.getRequests().stream().anyMatch(
                    q -> q.startsWith("http://picdown.ttpod.cn:9010/picsearch?title=SongR&artist=Remote&")));
        } finally {
            // Settings are static and shared by every test, so the flag is put back even on
            // failure.
            Settings.coverAutoLoad = false;
        }
    }

    /** An album picture found for a song with no album is kept under the song's name, not as the album folder. */
    @Test
    public void coverOfSongWithoutAlbumIsSavedUnderItsName() throws Exception {
        // The served file name joins artist and song: "Solo - Lone".
        ImageIO.write(new BufferedImage(22, 3, BufferedImage.TYPE_INT_RGB), "png", new File(served, "Solo - Lone.png"));
        Settings.coverAutoLoad = true;
        try {
            assertEquals(22, cover(song("music/", "Lone", "Solo", null), 5000));
        } finally {
            Settings.coverAutoLoad = false;
        }
        // A missing album must not produce a file named like the "album" folder itself.
        assertFalse(new File(root, "covers/album").isFile());
        assertTrue(new File(root, "covers/Lone.jpg").isFile());
        // Lone.jpg in the cover folder matches the <song>.jpg rule with the search off.
        assertEquals(22, cover(song("music/", "Lone", "Solo", null), 5000)); // found again without the service
    }

    /** The job: "find cover" in the menu finds the playing song's cover online, saves it and shows it behind the panels. */
    @Test
    public void playingSongsCoverFoundOnlineSavedAndShown() throws Exception {
        ImageIO.write(new BufferedImage(23, 3, BufferedImage.TYPE_INT_RGB), "png", new File(served, "Shown.png"));
        new File(root, "music").mkdirs();
        // 20 s long, so it is still playing when the cover is shown.
        PlayerTest.mp3(new File(root, "music/shown.mp3"), "Tune", "Shown", "Disc", 20);
        Config c = Config.getInstance();
        // Set before playFiles, since the artist used for the search is read from the tag during
        // the scan.
        Settings.readId3v1 = true; // the ID3v1 tag names the artist
        Navigator.getInstance().invokeAndWait(() -> c.playFiles(new String[] {"file:///c/music/shown.mp3"}, true));
        assertTrue(MidletRunner.waitFor(() -> c.getState() == 400, 10000));
        ListDialog done = Config.scanDialogOf(c);
        r.key(-5); // OK closes the scan window
        assertTrue(MidletRunner.waitFor(() -> done.getParent() == null, 2000));
        Navigator.getInstance().invokeAndWait(() -> c.showScreen(Config.panelIds[0]));
        r.key(-6); // menu, "Current list", "Find cover"
        r.key('4');
        r.key('6');
        ViewPanel player = Config.getInstance().viewPanels[0];
        // The found cover must be the very image object used as the skin background.
        assertTrue(MidletRunner.waitFor(() -> player.getIcon() != null && player.getIcon() == c.getSkinBackground(), 10000));
        assertEquals(23, player.getIcon().getWidth());
        assertTrue(new File(root, "covers/artist/Shown").isFile());
    }

    private static String row(ListBoxControl lb, int i) {
        return lb.getItem(i).getText();
    }

    /** The job: hold 0 opens the recommended root, listed from the catalog, then from the saved list; an entry opens. */
    @Test
    public void recommendedRootListsTheCatalogAndOpensAnEntry() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Opened URLs appear as message text, which is how platformRequest is seen here.
        Message.addListener((level, title, text, e) -> requests.add(text));
        new File(root, "ttpod/data").mkdirs();
        new File(root, "ttpod/data/Recomm.dat").delete();
        // Clearing the saved file, the cached list and the state makes the hotkey ask to download
        // again.
        RecommDownloader.cachedRecomm = null;
        RecommDownloader.downloadState = 0; // as at the program's start
        ListBoxControl lb = (ListBoxControl) Config.getInstance().viewPanels[1].getProperty("ListBox");
        r.hold('0'); // the downloads hotkey
        assertTrue(MidletRunner.waitFor(() -> ListBoxControl.dialogOf(lb) != null, 5000));
        MidletRunner.pause(500);
        r.key(-6); // OK: "update the downloads list?"
        // Three rows: the "up" row, then the two catalog sections.
        assertTrue(MidletRunner.waitFor(() -> lb.getItemCount() == 3, 10000));
        assertEquals("Игры", row(lb, 1));
        assertEquals("Музыка", row(lb, 2));

        // a second visit, after a restart of the program, reads data/Recomm.dat and asks nothing
        int asked = standin.getRequests().size();
        // Dropping only the cache makes the next visit read data/Recomm.dat.
        RecommDownloader.cachedRecomm = null;
        // Back to the playlist root, so hold 0 opens the downloads root anew.
        Navigator.getInstance().invokeAndWait(() -> lb.setPath("playlist:///"));
        r.hold('0');
        assertTrue(MidletRunner.waitFor(() -> lb.getItemCount() == 3 && "Музыка".equals(row(lb, 2)), 10000));
        // No new request reached the service.
        assertEquals(asked, standin.getRequests().size());
        r.key(-2);
        r.key(-2);
        r.key(-5); // "Музыка"
        assertTrue(MidletRunner.waitFor(() -> lb.getItemCount() == 3 && "Плеер".equals(row(lb, 1)), 5000));
        r.key(-2);
        r.key(-5); // "Плеер" opens through platformRequest
        // The catalog version is appended to the entry's URL as ggv=7.
        assertTrue(MidletRunner.waitFor(() -> requests.stream().anyMatch(
                t -> t.endsWith("URL: http://a.example/get?id=2&ggv=7")), 5000));
    }

    /** Stand-in down: "network error" for the cover and a failed list download, asked of no host but the program's own. */
    @Test
    public void standInDownGivesNetworkErrorAndTriesNoOtherRoute() throws Exception {
        int closed;
        // Bound to a free loopback port and closed at once, so connections to that port are
        // expected to be refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        List<URI> asked = new CopyOnWriteArrayList<>();
        ProxySelector system = ProxySelector.getDefault();
        // Records every URI the HTTP stack picks a proxy for and leaves the choice to the default.
        // The default is JVM-wide and shared by all tests, so it is restored in finally.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                asked.add(uri);
                return system.select(uri);
            }
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                system.connectFailed(uri, sa, e);
            }
        });
        System.setProperty("http.proxyPort", String.valueOf(closed));
        try {
            // Remote has an image on the service, so only the failed connection can leave state
            // -1.
            CoverLoader loader = new CoverLoader(song("music/", "SongX", "Remote", null), 5000, 5000, 0, 0x8003, false);
            loader.searchRequested = true; // as "find cover" starts it
            loader.start();
            loader.join(10000);
            assertEquals(-1, loader.state);
            assertEquals("Ошибка сети", Config.getInstance().getStatus());
            new RecommDownloader().download(true);
            assertEquals(-1, RecommDownloader.downloadState);
            assertEquals(1, Settings.networkRoute); // still the direct route
            assertFalse(asked.isEmpty());
            for (URI u : asked) {
                // Only the program's own hosts may appear: a failed connection must not lead to
                // tries on any other host.
                assertTrue(u.toString(), u.getHost().equals("picdown.ttpod.cn") || u.getHost().equals("gg.ttpod.com"));
            }
        } finally {
            ProxySelector.setDefault(system);
            System.setProperty("http.proxyPort", String.valueOf(standin.getPort()));
        }
    }

    @Test
    public void downloadsListParsedIntoNodes() throws Exception {
        new File(root, "ttpod/data").mkdirs();
        Settings.deviceId = null;
        RecommDownloader d = new RecommDownloader();
        d.start();
        d.join(10000);
        // State 2 is what a completed download leaves, as in the tests below.
        assertEquals(2, RecommDownloader.downloadState);
        assertEquals("7", Settings.deviceId);               // from the redirected file name
        // Read back from data/Recomm.dat: the root text is the catalog version, and its children
        // are the sections in file order.
        RecommNode list = RecommDownloader.loadRecomm();
        assertEquals("7", list.text);
        assertEquals(2, list.children.length);
        assertEquals("Игры", list.children[0].text);
        // The URL is still the line's last field, past the extra "1".
        RecommNode player = list.children[1].children[0];
        assertEquals("Плеер", player.name);
        assertEquals("Новый плеер", player.text);
        assertEquals("http://a.example/get?id=2", player.url);
        assertEquals(2, list.children[1].children.length);
    }

    /** The list's address redirects to another site: the file is asked of that site. */
    @Test
    public void downloadFollowsRedirectToAnotherSite() throws Exception {
        // Version 9 differs from the catalog's 7, so a "9" can only come from this file.
        byte[] list = gzip("<ttpod_tj_list><ttpod_tjversion value=\"9\"/></ttpod_tj_list>");
        List<String> asked = new CopyOnWriteArrayList<>();
        // A one-off HTTP proxy. Each connection carries one request, whose request line's second
        // word is the absolute URI asked for; headers are read up to the blank line before
        // answering.
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                while (true) {
                    try (Socket c = proxy.accept()) {
                        // ISO-8859-1 maps every byte to one char, so the request line is read as
                        // sent.
                        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
                        String target = in.readLine().split(" ")[1];
                        while (!in.readLine().isEmpty()) { }
                        asked.add(target);
                        String head = target.contains("client_gg.php")
                                ? "302 Found\r\nLocation: http://mirror.example/gg/data/ttpod_tj_9.gz\r\nContent-Length: 0"
                                : target.startsWith("http://mirror.example/") ? "200 OK\r\nContent-Length: " + list.length
                                : "404 Not Found\r\nContent-Length: 0";
                        // "Connection: close" makes the client open a new connection for each
                        // request, which the accept loop relies on.
                        c.getOutputStream().write(("HTTP/1.1 " + head + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                        if (head.startsWith("200")) {
                            c.getOutputStream().write(list);
                        }
                    } catch (Exception e) {
                        // Closing the ServerSocket at the end of the try makes accept throw, which
                        // ends this thread.
                        return;
                    }
                }
            });
            // A daemon, so a thread still blocked in accept never keeps the JVM running.
            t.setDaemon(true);
            t.start();
            new File(root, "ttpod/data").mkdirs();
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            new RecommDownloader().download(true);
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(standin.getPort()));
        }
        assertEquals(2, RecommDownloader.downloadState);
        // Entry 0 is the client_gg.php request that got the 302; entry 1 must be the Location
        // target, asked through the same proxy.
        assertEquals("http://mirror.example/gg/data/ttpod_tj_9.gz", asked.get(1));
        // The id comes from the version in the redirected file name, ttpod_tj_9.gz.
        assertEquals("9", Settings.deviceId);
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(b)) {
            z.write(text.getBytes("UTF-8"));
        }
        return b.toByteArray();
    }

    private static byte[] inflate(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // One read() per byte, so the single-byte path is what these gzip tests cover.
        for (int c; (c = in.read()) >= 0;) {
            b.write(c);
        }
        return b.toByteArray();
    }

    /** The list's gzip stream: read byte by byte it ends with the data, skips what it is asked, checks the CRC. */
    @Test
    public void gzipStreamReadsSkipsAndChecksItsData() throws Exception {
        String text = "<ttpod_tj_list><ttpod_type value=\"Игры\"/></ttpod_tj_list>";
        byte[] gz = gzip(text);
        // Eight zero bytes follow the trailer, so the stream must stop at the gzip trailer and not
        // at the source's end.
        byte[] padded = Arrays.copyOf(gz, gz.length + 8); // zeros after the data: the source has not ended with it
        assertArrayEquals(text.getBytes("UTF-8"), inflate(new DeflateInputStream(new ByteArrayInputStream(padded), 1, true)));
        DeflateInputStream in = new DeflateInputStream(new ByteArrayInputStream(gz), 1, false);
        // "<ttpod": skipping 3 chars ('<', 't', 't') leaves 'p' next.
        assertEquals(3, in.skip(3));
        assertEquals('p', in.read());
        // The gzip trailer is the CRC-32 then the input size, 4 bytes each, so length - 8 is the
        // CRC's first byte.
        gz[gz.length - 8] ^= 1; // the CRC
        try {
            inflate(new DeflateInputStream(new ByteArrayInputStream(gz), 1, true));
            throw new AssertionError("bad CRC read");
        } catch (IOException e) {
            assertEquals("2", e.getMessage());
        }
    }

    /** A cut-off gzip stream, in the header's file name, after the magic bytes or in the data, ends in an error. */
    @Test(timeout = 10000)
    public void cutOffGzipStreamEnds() throws Exception {
        // Both start with the gzip magic 1f 8b and method 8. The first sets the file-name flag and
        // ends two bytes into a name with no closing zero, after the 10-byte header. The second
        // ends right after the method byte.
        byte[][] cut = {{0x1f, (byte) 0x8b, 8, 8, 0, 0, 0, 0, 0, 0, 'l', 'i'}, {0x1f, (byte) 0x8b, 8}};
        for (byte[] b : cut) {
            try {
                new DeflateInputStream(new ByteArrayInputStream(b), 1, false);
                throw new AssertionError("cut-off header read");
            } catch (IOException e) {
                assertEquals("0", e.getMessage());
            }
        }
        byte[] gz = gzip("Список загрузок, Список загрузок, Список загрузок");
        // 20 bytes is the 10-byte header and part of the deflate data, with no trailer.
        DeflateInputStream in = new DeflateInputStream(new ByteArrayInputStream(Arrays.copyOf(gz, 20)), 1, false);
        // The skip must end short instead of waiting for more data; the test timeout catches a
        // loop that never ends.
        assertTrue(in.skip(1000) < 1000);
    }

    @Test
    public void failedDownloadDoesNotBlockTheNext() throws Exception {
        // Without data/ the list can't be saved, so this first download fails with state -1.
        Settings.storagePath = "file:///c/nodata/";          // no data/ folder: the list can't be written
        new File(root, "nodata").mkdirs();
        try {
            new RecommDownloader().download(true);
            assertEquals(-1, RecommDownloader.downloadState);
            new File(root, "nodata/data").mkdirs();
            // The failed state must not stop a new download.
            new RecommDownloader().download(true);
            assertEquals(2, RecommDownloader.downloadState);
            // Something beyond a near-empty file was written.
            assertTrue(new File(root, "nodata/data/Recomm.dat").length() > 40);
        } finally {
            Settings.storagePath = "file:///c/ttpod/";
        }
    }
}
