import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ServiceStandin;

/** Covers (CoverLoader) and the downloads list (RecommDownloader), through the MIDlet started headless. */
public class NetTest {
    private static MidletRunner r;
    private static File root;
    private static File served;   // the stand-in's covers folder
    private static ServiceStandin standin;

    @BeforeClass
    public static void start() throws Exception {
        File dir = Files.createTempDirectory("standin").toFile();
        served = new File(dir, "covers");
        served.mkdirs();
        File catalog = new File(dir, "catalog.txt");
        Files.write(catalog.toPath(), ("version=7\n[Игры]\nТетрис|Классика|http://a.example/get?id=1\n"
                + "[Музыка]\nПлеер|Новый плеер|1|http://a.example/get?id=2\nРадио|Онлайн|http://a.example/get?id=3\n")
                .getBytes("UTF-8"));
        standin = ServiceStandin.start(0, served, catalog);
        // the program's own host names, all reached through the stand-in as the HTTP proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standin.getPort()));
        r = MidletRunner.start();
        root = MidletRunner.fileRoot();
        Settings.sleepTimer = 1;                        // direct route only: never the operator gateway
        Settings.storagePath = "file:///c/ttpod/";
        Settings.equalizerName = "file:///c/covers/";   // the user's cover folder
        Settings.surroundEnabled = false;               // no online search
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
        loader.join(10000);
        return loader.cover == null ? -1 : loader.cover.getWidth();
    }

    @Test
    public void localCoverByEachNamingRule() throws Exception {
        // album/<album> for a thumbnail; an artist image of the same song must not replace it
        image("covers/album/AlbumA", 11);
        image("covers/artist/ArtistA", 12);
        assertEquals(11, cover(song("music/", "SongA", "ArtistA", "AlbumA"), 20));
        // artist/<artist> at full size
        assertEquals(12, cover(song("music/", "SongB", "ArtistA", "AlbumA"), 5000));
        // <song>.idx naming the artist image (UTF-16LE, lower-cased keys)
        image("covers/artist/keyed", 13);
        try (FileOutputStream out = new FileOutputStream(new File(root, "covers/SongC.idx"))) {
            out.write("artist/keyed\n".getBytes("UTF-16LE"));
        }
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
        assertEquals(-1, cover(song("music/", "SongH", "ArtistH", "AlbumH"), 5000));
    }

    @Test
    public void coverFoundOnlineIsSavedInTheCoverFolder() throws Exception {
        ImageIO.write(new BufferedImage(21, 3, BufferedImage.TYPE_INT_RGB), "png", new File(served, "Remote.png"));
        Settings.surroundEnabled = true;
        try {
            assertEquals(21, cover(song("music/", "SongR", "Remote", "AlbumR"), 5000));
            assertTrue(new File(root, "covers/artist/Remote").isFile());
            assertTrue(standin.getRequests().stream().anyMatch(
                    q -> q.startsWith("http://picdown.ttpod.cn:9010/picsearch?title=SongR&artist=Remote&")));
        } finally {
            Settings.surroundEnabled = false;
        }
    }

    @Test
    public void downloadsListParsedIntoNodes() throws Exception {
        new File(root, "ttpod/data").mkdirs();
        Settings.deviceId = null;
        RecommDownloader d = new RecommDownloader();
        d.start();
        d.join(10000);
        assertEquals(2, RecommDownloader.downloadState);
        assertEquals("7", Settings.deviceId);               // from the redirected file name
        RecommNode list = RecommDownloader.loadRecomm();
        assertEquals("7", list.text);
        assertEquals(2, list.children.length);
        assertEquals("Игры", list.children[0].text);
        RecommNode player = list.children[1].children[0];
        assertEquals("Плеер", player.name);
        assertEquals("Новый плеер", player.text);
        assertEquals("http://a.example/get?id=2", player.url);
        assertEquals(2, list.children[1].children.length);
    }

    @Test
    public void failedDownloadDoesNotBlockTheNext() throws Exception {
        Settings.storagePath = "file:///c/nodata/";          // no data/ folder: the list can't be written
        new File(root, "nodata").mkdirs();
        try {
            new RecommDownloader().download(true);
            assertEquals(-1, RecommDownloader.downloadState);
            new File(root, "nodata/data").mkdirs();
            new RecommDownloader().download(true);
            assertEquals(2, RecommDownloader.downloadState);
            assertTrue(new File(root, "nodata/data/Recomm.dat").length() > 40);
        } finally {
            Settings.storagePath = "file:///c/ttpod/";
        }
    }
}
