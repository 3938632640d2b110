/*
 * Stand-in for the maker's two HTTP services, which can't be had here: the cover search (CoverLoader) and the
 * list of recommended downloads (RecommDownloader). One small HTTP server on 127.0.0.1; the program reaches it
 * as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, direct network route), so the program
 * keeps its own host names and nothing goes anywhere else. What it answers comes from the covers folder and the
 * catalog file given at its start:
 *   GET /picsearch?title=T&artist=A...   cover search over the folder's images: "<Artist>.jpg" is the artist's
 *        picture, "<Artist> - <Title>.jpg" the album picture of that song (names compared case-insensitively);
 *        the picture's path is TEA-encrypted into uid0..uid3 so that StringUtil.encodeToken gives it back.
 *   GET /<16 hex digits>[...]            the picture of that path.
 *   GET /gg/client/client_gg.php?&ggv=V  redirect to /gg/data/ttpod_tj_<version>.gz, the gzip of the
 *        ttpod_tj_list XML built from the catalog; when V is the catalog's version, to
 *        /gg/data/uptodate_<version>.gz, a gzip of nothing ("up to date").
 * Catalog file (UTF-8): "version=<v>", then "[Category]" lines each followed by "Name|Intro|url" or
 * "Name|Intro|send|url" lines; "#" starts a comment line.
 * Run: java -cp target/classes standin.ServiceStandin <port> <coversFolder> <catalogFile>
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class ServiceStandin {
    private static final int DELTA = 0x9E3779B9;

    private final ServerSocket server;
    private final File covers;
    private final File catalog;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, File> pictures = Collections.synchronizedMap(new HashMap<String, File>());
    private final SecureRandom random = new SecureRandom();
    private volatile boolean running = true;

    private ServiceStandin(int port, File covers, File catalog) throws IOException {
        this.covers = covers;
        this.catalog = catalog;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port) in a daemon thread. */
    public static ServiceStandin start(int port, File covers, File catalog) throws IOException {
        final ServiceStandin s = new ServiceStandin(port, covers, catalog);
        Thread t = new Thread("ServiceStandin") {
            public void run() {
                s.serve();
            }
        };
        t.setDaemon(true);
        t.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: standin.ServiceStandin <port> <coversFolder> <catalogFile>");
            System.exit(2);
        }
        ServiceStandin s = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("stand-in on 127.0.0.1:" + s.getPort() + "; start the program with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The request targets received so far, as sent (absolute URLs when sent through the proxy setting). */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException e) { }
    }

    private void serve() {
        while (running) {
            final Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread("ServiceStandin request") {
                public void run() {
                    try {
                        handle(s);
                    } catch (Exception e) {
                        // the client went away
                    } finally {
                        try {
                            s.close();
                        } catch (IOException e) { }
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    private void handle(Socket s) throws IOException {
        s.setSoTimeout(10000);
        InputStream in = s.getInputStream();
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        String host = null;
        String onlineHost = null;
        for (String h; (h = readLine(in)) != null && h.length() > 0;) {
            String lower = h.toLowerCase(Locale.ROOT);
            if (lower.startsWith("host:")) {
                host = h.substring(5).trim();
            } else if (lower.startsWith("x-online-host:")) {
                onlineHost = h.substring(14).trim();
            }
        }
        String[] parts = requestLine.split(" ");
        OutputStream out = s.getOutputStream();
        if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("POST"))) {
            reply(out, 405, "text/plain", "GET only".getBytes("UTF-8"), null);
            return;
        }
        String target = parts[1];
        requests.add(target);
        if (target.startsWith("http://")) {
            int slash = target.indexOf('/', 7);
            host = slash < 0 ? target.substring(7) : target.substring(7, slash);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        if (onlineHost != null) {
            // the WAP gateway's form (HttpOpener's second route): the site is named in X-Online-Host
            host = onlineHost;
        }
        String path = target;
        String query = "";
        int q = target.indexOf('?');
        if (q >= 0) {
            path = target.substring(0, q);
            query = target.substring(q + 1);
        }
        Map<String, String> params = parseQuery(query);
        if (path.equals("/picsearch")) {
            reply(out, 200, "text/xml; charset=utf-8", search(params, host).getBytes("UTF-8"), null);
        } else if (path.equals("/gg/client/client_gg.php")) {
            String version = readCatalog().version;
            String asked = params.get("ggv");
            String name = version.equals(asked) ? "uptodate_" : "ttpod_tj_";
            reply(out, 302, "text/plain", new byte[0], "http://" + host + "/gg/data/" + name + version + ".gz");
        } else if (path.startsWith("/gg/data/ttpod_tj_")) {
            reply(out, 200, "application/octet-stream", gzip(readCatalog().toXml().getBytes("UTF-8")), null);
        } else if (path.startsWith("/gg/data/uptodate_")) {
            reply(out, 200, "application/octet-stream", gzip(new byte[0]), null);
        } else {
            File f = path.length() >= 17 ? pictures.get(path.substring(1, 17).toLowerCase(Locale.ROOT)) : null;
            if (f != null && f.isFile()) {
                String n = f.getName().toLowerCase(Locale.ROOT);
                String type = n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : "image/jpeg";
                reply(out, 200, type, Files.readAllBytes(f.toPath()), null);
            } else {
                reply(out, 404, "text/plain", "not found".getBytes("UTF-8"), null);
            }
        }
    }

    // ---- cover search ----

    private String search(Map<String, String> params, String host) {
        String title = norm(params.get("title"));
        String artist = norm(params.get("artist"));
        String uuid = params.get("uid");
        if (uuid == null || uuid.length() == 0) {
            uuid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        }
        File album = null, face = null;
        String foundArtist = null;
        File[] files = covers.listFiles();
        if (files == null) {
            files = new File[0];
        }
        for (File f : files) {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            if (!f.isFile() || dot <= 0 || !isImage(name.substring(dot + 1))) {
                continue;
            }
            String base = name.substring(0, dot);
            int sep = base.indexOf(" - ");
            if (sep > 0) {
                String a = norm(base.substring(0, sep));
                String t = norm(base.substring(sep + 3));
                if (t.equals(title) && title.length() > 0 && (artist.length() == 0 || a.equals(artist))) {
                    album = f;
                    foundArtist = base.substring(0, sep).trim();
                }
            } else if (artist.length() > 0 && norm(base).equals(artist)) {
                face = f;
                if (foundArtist == null) {
                    foundArtist = base.trim();
                }
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<tt_song_list uuid=\"").append(esc(uuid)).append("\" ip=\"http://").append(esc(host))
                .append("\">");
        File pic = album != null ? album : face;
        if (pic != null) {
            xml.append("<tt_songinfo artist=\"").append(esc(foundArtist)).append("\">");
            xml.append(picTag(album != null ? "album" : "artist", pic));
            xml.append("</tt_songinfo>");
        }
        xml.append("</tt_song_list>\n");
        return xml.toString();
    }

    /** A pic element whose uid0..uid3 decrypt (StringUtil.encodeToken) to the path the picture is served at. */
    private String picTag(String type, File f) {
        int v0 = random.nextInt(), v1 = random.nextInt(), key = random.nextInt();
        pictures.put(String.format("%08x%08x", v0, v1), f);
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            sum += DELTA;
            v0 += ((v1 << 4) + key) ^ (v1 + sum) ^ ((v1 >>> 5) + key);
            v1 += ((v0 << 4) + key) ^ (v0 + sum) ^ ((v0 >>> 5) + key);
        }
        return "<pic type=\"" + type + "\" uid0=\"" + Integer.toHexString(v0) + "\" uid1=\""
                + Integer.toHexString(v1) + "\" uid2=\"" + Integer.toHexString(key) + "\" uid3=\"\"/>";
    }

    private static boolean isImage(String ext) {
        ext = ext.toLowerCase(Locale.ROOT);
        return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif");
    }

    private static String norm(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    // ---- downloads list ----

    static final class Catalog {
        String version = "";
        final List<String> categories = new ArrayList<String>();
        final List<List<String[]>> entries = new ArrayList<List<String[]>>();

        String toXml() {
            StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            // the program takes a list without any non-ASCII byte for a non-UTF-8 one
            x.append("<!-- Список загрузок -->\n<ttpod_tj_list>\n");
            x.append("<ttpod_tjversion value=\"").append(esc(version)).append("\"/>\n");
            for (int i = 0; i < categories.size(); i++) {
                x.append("<ttpod_type value=\"").append(esc(categories.get(i))).append("\">\n");
                for (String[] e : entries.get(i)) {
                    x.append("<ttpod_tj name=\"").append(esc(e[0])).append("\" intro=\"").append(esc(e[1]))
                            .append("\" send=\"").append(esc(e[2])).append("\" url=\"").append(esc(e[3]))
                            .append("\"/>\n");
                }
                x.append("</ttpod_type>\n");
            }
            return x.append("</ttpod_tj_list>\n").toString();
        }
    }

    private Catalog readCatalog() throws IOException {
        Catalog c = new Catalog();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(catalog), "UTF-8"));
        try {
            for (String line; (line = r.readLine()) != null;) {
                line = line.trim();
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("version=")) {
                    c.version = line.substring(8).trim();
                } else if (line.startsWith("[") && line.endsWith("]")) {
                    c.categories.add(line.substring(1, line.length() - 1).trim());
                    c.entries.add(new ArrayList<String[]>());
                } else if (!c.entries.isEmpty()) {
                    String[] f = line.split("\\|", -1);
                    if (f.length == 3) {
                        f = new String[] { f[0], f[1], "", f[2] };
                    }
                    if (f.length == 4) {
                        for (int i = 0; i < 4; i++) {
                            f[i] = f[i].trim();
                        }
                        c.entries.get(c.entries.size() - 1).add(f);
                    }
                }
            }
        } finally {
            r.close();
        }
        return c;
    }

    // ---- HTTP ----

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0) {
                return b.size() == 0 ? null : b.toString("ISO-8859-1");
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString("ISO-8859-1");
    }

    private static void reply(OutputStream out, int code, String type, byte[] body, String location)
            throws IOException {
        String status = code == 200 ? "OK" : code == 302 ? "Found" : code == 404 ? "Not Found" : "Method Not Allowed";
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(status).append("\r\n");
        h.append("Content-Type: ").append(type).append("\r\n");
        h.append("Content-Length: ").append(body.length).append("\r\n");
        if (location != null) {
            h.append("Location: ").append(location).append("\r\n");
        }
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> m = new HashMap<String, String>();
        for (String p : query.split("&")) {
            int eq = p.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                m.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                m.put(p.substring(0, eq), p.substring(eq + 1));
            }
        }
        return m;
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        GZIPOutputStream z = new GZIPOutputStream(b);
        z.write(data);
        z.close();
        return b.toByteArray();
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': b.append("&amp;"); break;
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '"': b.append("&quot;"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }
}
