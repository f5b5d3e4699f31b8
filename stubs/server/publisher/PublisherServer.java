/*
 * Stand-in for the publisher's servers (sign-in and package lists, edition content, login sites,
 * statistics, push-token backend, newsstand account and sync, app update, ping and the speed-test
 * host that Tools calls). One local HTTP server on 127.0.0.1 that routes on path and query only,
 * whatever host the app's code names. Its content is the sample library in data/ beside this file;
 * images, audio, video and APK bytes are generated here.
 *
 * Routes (method, path: answer)
 *   POST /requests/publications_list_xml.php  Basic sign-in: package XML with <loginStatus>1</loginStatus>
 *                                             (filtered by user and cat; eid first), or <loginStatus>0</loginStatus>
 *   GET  /requests/publications_list_xml.asp  public package XML (no user), filtered by cat
 *   POST /rest/getFireFolioDigitalContent.php newsstand sign-in (Basic, client_uid): package XML as above
 *   POST /rest/syncFolioDigitalContent.php    purchase sync (Basic, stored=base64 JSON): <success>1|0</success>
 *   POST /requests/login_site.php?site=&eid=  login-site token: &user_login=ok&token=T& | ...token=err& | &login_error&
 *   GET  /requests/edition_xml.asp?eid=[&token=][&googleplay_receipt=]  edition XML or <tokenerror number="203"/>
 *   GET  /requests/canvas.asp, canvas_HD.asp?eid=&p=   page JPEG (JFIF), HD at twice the size
 *   GET  /requests/cover.asp?eid=[&hq=1], thumb.asp?eid=   cover / thumbnail JPEG
 *   GET  /requests/picture.asp?eid=&id=       picture PNG or JPEG
 *   GET  /requests/gallery_xml.asp?eid=&gid=  gallery XML; gallery_image.asp?eid=&gid=&img=&size=thumb|img|big JPEG
 *   GET  /requests/video.asp, video_image.asp?eid=&id=   MP4 bytes (ranges) / poster JPEG
 *   GET  /requests/audio.asp?eid=&id=         WAV (ranges)
 *   GET  /requests/textbox.asp?eid=&id=       text box HTML
 *   GET  /requests/linkicon.asp?i=            link icon PNG
 *   GET  /requests/s_xml_ipad.asp?eid=        edition text XML (offline search data)
 *   GET  /editionFlashFiles/search.asp?ty=&vid=&src=   text search: sr=page||label||count||word,x1,y1,x2,y2|...|||
 *   POST /app_stat/stat.android.php?st=&rqh=  statistics (body st=encoded): &ok=true&records=N& (decoded and kept)
 *   GET  /requests/add_fcm.php?regid=&appid=&package=&timezone=[&remove=1]   push token add/remove: &ok=true&...
 *   GET  /android/get_new_version.php?site=&apkid=   APK (application/vnd.android.package-archive)
 *   GET  /android/ping.php?p=                 ok
 *   GET  /exec/download.asp, /exec/ip.asp     speed-test bytes / caller's address
 *   GET  /infinity/{eid}/index.html|files.txt|style.css|app.js|font.woff|pageN.html|pageN.jpg   infinity edition
 *   GET  /, /landing/user.html, /subscriptions, /shop/product.asp?eid=   small HTML pages
 * Anything else: 404.
 *
 * Run alone: java stubs/server/publisher/PublisherServer.java 8089   (data: -Dpublisher.data=DIR)
 */
package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PublisherServer {

    static {
        System.setProperty("java.awt.headless", "true");
        ImageIO.setUseCache(false);
    }

    private static final String XML = "text/xml; charset=UTF-8";
    private static final String TEXT = "text/plain; charset=UTF-8";
    private static final String HTML = "text/html; charset=UTF-8";
    private static final Font TEXT_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 26);
    private static final int MARGIN = 56, TEXT_TOP = 170, LINE = 38, MAX_REQUESTS = 5000;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path dataDir;
    private final Properties lib;
    private final List<User> users = new ArrayList<>();
    private final Map<Integer, Edition> editions = new TreeMap<>();
    private final int pageW, pageH;
    private final long started = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();

    private final List<String> statistics = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> pushTokens = ConcurrentHashMap.newKeySet();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> purchases = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>(); // token -> user, eid, site
    private final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();
    private volatile int androidVersion;

    // ---------------------------------------------------------------------------------------
    // Start, stop and what was received

    private PublisherServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.lib = properties(dataDir.resolve("library.properties"));
        this.pageW = Integer.parseInt(lib.getProperty("pageWidth", "768").trim());
        this.pageH = Integer.parseInt(lib.getProperty("pageHeight", "1024").trim());
        this.androidVersion = Integer.parseInt(lib.getProperty("android_version", "1").trim());
        loadUsers();
        loadEditions();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "publisher-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static PublisherServer start(int port) {
        try {
            return new PublisherServer(port, dataDir());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Statistics records as decoded from the uploads, each "u=<uniqueId>#<record>". */
    public List<String> statistics() {
        synchronized (statistics) { return new ArrayList<>(statistics); }
    }

    /** Push registration ids currently registered through add_fcm.php. */
    public Set<String> pushTokens() {
        return new HashSet<>(pushTokens);
    }

    /** Requested paths with their raw query ("/android/ping.php?p=..."), oldest first. */
    public List<String> requests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    /** Purchases received by the newsstand sync, each "user:productId". */
    public List<String> syncedPurchases() {
        synchronized (purchases) { return new ArrayList<>(purchases); }
    }

    /** Publishes a new app version: android_version in the package and the APK follow it. */
    public void setAndroidVersion(int version) {
        androidVersion = version;
    }

    public static void main(String[] a) throws Exception {
        PublisherServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8089);
        System.out.println("Publisher stand-in on " + s.url() + " (data " + s.dataDir + ")");
        Thread.currentThread().join();
    }

    private static Path dataDir() {
        String prop = System.getProperty("publisher.data");
        if (prop != null) return Paths.get(prop);
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get("").toAbsolutePath());
        try {
            starts.add(Paths.get(PublisherServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception | Error ignored) {
            // source-file launch: no code source
        }
        for (Path start : starts) {
            for (Path d = start; d != null; d = d.getParent()) {
                for (String c : new String[] {"stubs/server/publisher/data", "publisher/data", "data"}) {
                    Path p = d.resolve(c);
                    if (Files.isRegularFile(p.resolve("library.properties"))) return p;
                }
            }
        }
        throw new IllegalStateException("publisher data not found: run from the project's root or set -Dpublisher.data");
    }

    // ---------------------------------------------------------------------------------------
    // Sample library

    static final class User {
        final int id;
        final String name, password;
        final Set<String> sites = new HashSet<>();

        User(int id, String name, String password, String sites) {
            this.id = id;
            this.name = name;
            this.password = password;
            if (!sites.equals("-")) this.sites.addAll(Arrays.asList(sites.split(",")));
        }
    }

    static final class Element {
        final String kind;
        final int page, id;
        final Map<String, String> a = new LinkedHashMap<>();

        Element(String line) {
            String[] t = line.trim().split("\\s+");
            kind = t[0];
            for (int i = 1; i < t.length; i++) {
                int eq = t[i].indexOf('=');
                a.put(eq < 0 ? t[i] : t[i].substring(0, eq), eq < 0 ? "" : t[i].substring(eq + 1));
            }
            page = Integer.parseInt(a.getOrDefault("page", "1"));
            id = Integer.parseInt(a.getOrDefault("id", "0"));
        }

        int num(String k, int d) {
            try { return Integer.parseInt(a.get(k)); } catch (Exception e) { return d; }
        }
    }

    static final class Edition {
        final int id;
        final Properties p;
        final String[] pages;
        final List<Element> elements = new ArrayList<>();

        Edition(Properties p) {
            this.p = p;
            id = Integer.parseInt(get("id"));
            pages = new String[Integer.parseInt(get("pages"))];
            for (int i = 0; i < pages.length; i++) pages[i] = get("page." + (i + 1));
            TreeMap<Integer, String> els = new TreeMap<>();
            for (String k : p.stringPropertyNames())
                if (k.startsWith("el.")) els.put(Integer.parseInt(k.substring(3)), p.getProperty(k));
            for (String line : els.values()) elements.add(new Element(line));
        }

        String get(String k) {
            return p.getProperty(k, "").trim();
        }

        boolean is(String k) {
            return get(k).equals("true");
        }

        Element element(String kind, int elementId) {
            for (Element e : elements) if (e.kind.equals(kind) && e.id == elementId) return e;
            return null;
        }

        Color colour() {
            return new Color(Integer.parseInt(get("colour").isEmpty() ? "336699" : get("colour"), 16));
        }

        boolean visibleTo(User u) {
            if (get("users").isEmpty()) return true;
            return u != null && Arrays.asList(get("users").split("\\s*,\\s*")).contains(u.name);
        }
    }

    private static Properties properties(Path f) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private void loadUsers() throws IOException {
        int id = 0;
        for (String line : Files.readAllLines(dataDir.resolve("users.txt"), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] t = line.split("\\s+");
            users.add(new User(++id, t[0], t[1], t.length > 2 ? t[2] : "-"));
        }
    }

    private void loadEditions() throws IOException {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dataDir.resolve("editions"), "*.properties")) {
            for (Path f : ds) {
                Edition e = new Edition(properties(f));
                editions.put(e.id, e);
            }
        }
    }

    private List<String> list(String key) {
        List<String> out = new ArrayList<>();
        for (String s : lib.getProperty(key, "").split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    final class Req {
        final HttpExchange ex;
        final String method, rawQuery, base;
        String path;
        final Map<String, String> q = new LinkedHashMap<>();
        final byte[] body;
        String user, pass;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            // from the raw target: "//requests/x" (a base ending in "/" plus a path starting with
            // one) would otherwise read as an authority
            String target = ex.getRequestURI().toString();
            int qm = target.indexOf('?');
            path = (qm < 0 ? target : target.substring(0, qm)).replaceFirst("^[a-zA-Z]+://[^/]*", "").replaceAll("/{2,}", "/");
            if (path.isEmpty()) path = "/";
            rawQuery = qm < 0 ? null : target.substring(qm + 1);
            parseForm(rawQuery, q);
            body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            base = host != null && !host.isBlank() ? "http://" + host.trim() : url();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                try {
                    String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                    int c = s.indexOf(':');
                    if (c >= 0) {
                        user = s.substring(0, c);
                        pass = s.substring(c + 1);
                    }
                } catch (IllegalArgumentException ignored) {
                    // not Base64: no credentials
                }
            }
        }

        String p(String k) {
            return q.getOrDefault(k, "");
        }

        int i(String k, int d) {
            try { return Integer.parseInt(p(k).trim()); } catch (NumberFormatException e) { return d; }
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                into.put(k, v);
            }
        }
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            synchronized (requests) {
                if (requests.size() >= MAX_REQUESTS) requests.remove(0);
                requests.add(r.path + (r.rawQuery == null ? "" : "?" + r.rawQuery));
            }
            route(r);
        } catch (Throwable t) {
            try {
                send(ex, 500, TEXT, ("server error: " + t).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private void route(Req r) throws IOException {
        String p = r.path.toLowerCase(Locale.ROOT);
        if (p.startsWith("/infinity/")) {
            if (method(r, "GET")) infinity(r);
            return;
        }
        switch (p) {
            case "/requests/publications_list_xml.php": if (method(r, "POST")) signIn(r); break;
            case "/requests/publications_list_xml.asp": if (method(r, "GET")) xml(r, packageXml(r, null, r.p("cat"), 0, false)); break;
            case "/rest/getfirefoliodigitalcontent.php": if (method(r, "POST")) signIn(r); break;
            case "/rest/syncfoliodigitalcontent.php": if (method(r, "POST")) sync(r); break;
            case "/requests/login_site.php": if (method(r, "POST")) loginSite(r); break;
            case "/requests/edition_xml.asp": if (method(r, "GET")) editionXml(r); break;
            case "/requests/canvas.asp": if (method(r, "GET")) page(r, 1); break;
            case "/requests/canvas_hd.asp": if (method(r, "GET")) page(r, 2); break;
            case "/requests/cover.asp": if (method(r, "GET")) cover(r, r.p("hq").equals("1") ? 600 : 300); break;
            case "/requests/thumb.asp": if (method(r, "GET")) cover(r, 150); break;
            case "/requests/picture.asp": if (method(r, "GET")) picture(r); break;
            case "/requests/gallery_xml.asp": if (method(r, "GET")) galleryXml(r); break;
            case "/requests/gallery_image.asp": if (method(r, "GET")) galleryImage(r); break;
            case "/requests/video.asp": if (method(r, "GET")) video(r); break;
            case "/requests/video_image.asp": if (method(r, "GET")) videoImage(r); break;
            case "/requests/audio.asp": if (method(r, "GET")) audio(r); break;
            case "/requests/textbox.asp": if (method(r, "GET")) textbox(r); break;
            case "/requests/linkicon.asp": if (method(r, "GET")) linkIcon(r); break;
            case "/requests/s_xml_ipad.asp": if (method(r, "GET")) searchData(r); break;
            case "/editionflashfiles/search.asp": if (method(r, "GET")) search(r); break;
            case "/app_stat/stat.android.php": if (method(r, "POST")) stats(r); break;
            case "/requests/add_fcm.php": if (method(r, "GET")) fcm(r); break;
            case "/android/get_new_version.php": if (method(r, "GET")) apk(r); break;
            case "/android/ping.php": if (method(r, "GET")) text(r, 200, "ok"); break;
            case "/exec/download.asp": if (method(r, "GET")) speedTest(r); break;
            case "/exec/ip.asp": if (method(r, "GET")) text(r, 200, r.ex.getRemoteAddress().getAddress().getHostAddress()); break;
            case "/": case "/landing/user.html": case "/subscriptions": case "/shop/product.asp":
                if (method(r, "GET")) htmlPage(r, p); break;
            default: notFound(r);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Responses

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static void send(Req r, int code, String type, byte[] body) throws IOException {
        send(r.ex, code, type, body);
    }

    private static void xml(Req r, String s) throws IOException {
        send(r, 200, XML, s.getBytes(StandardCharsets.UTF_8));
    }

    private static void text(Req r, int code, String s) throws IOException {
        send(r, code, TEXT, s.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(Req r) throws IOException {
        text(r, 404, "not found: " + r.path);
    }

    private static boolean method(Req r, String m) throws IOException {
        if (r.method.equals(m)) return true;
        r.ex.getResponseHeaders().set("Allow", m);
        text(r, 405, "method not allowed: " + r.method);
        return false;
    }

    /** Sends media honouring a single "Range: bytes=a-b", as a streaming player asks. */
    private static void media(Req r, String type, byte[] data) throws IOException {
        r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = r.ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        // Only a single range is honoured. A multi-range header such as "bytes=0-9,20-29" does not
        // match the pattern and gets the whole body with 200, which HTTP allows. Example with the
        // 16044-byte WAV: "bytes=-100" gives from=15944, to=16043 and a 206 with "Content-Range:
        // bytes 15944-16043/16044".
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            send(r, 200, type, data);
            return;
        }
        int from, to;
        if (m.group(1).isEmpty()) {
            from = Math.max(0, data.length - Integer.parseInt(m.group(2)));
            to = data.length - 1;
        } else {
            from = Integer.parseInt(m.group(1));
            to = m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
        }
        if (from >= data.length || from > to) {
            r.ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            text(r, 416, "range not satisfiable");
            return;
        }
        r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        send(r, 206, type, Arrays.copyOfRange(data, from, to + 1));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String attr(String k, Object v) {
        return " " + k + "=\"" + esc(String.valueOf(v)) + "\"";
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in, package XML, login sites, newsstand sync

    private User checkUser(Req r) {
        if (r.user == null) return null;
        for (User u : users) if (u.name.equals(r.user) && u.password.equals(r.pass)) return u;
        return null;
    }

    /** App sign-in (publications_list_xml.php) and newsstand sign-in share the answer. */
    private void signIn(Req r) throws IOException {
        User u = checkUser(r);
        if (u == null) {
            xml(r, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package>\n<loginStatus>0</loginStatus>\n"
                    + "<message>" + (r.user == null ? "No credentials" : "Invalid user name or password") + "</message>\n</package>\n");
            return;
        }
        xml(r, packageXml(r, u, r.p("cat"), r.i("eid", 0), true));
    }

    private String packageXml(Req r, User u, String cat, int eid, boolean loginStatus) {
        List<Edition> items = new ArrayList<>();
        for (Edition e : editions.values())
            if (e.visibleTo(u) && (cat.isEmpty() || cat.equals(e.get("category")))) items.add(e);
        Edition only = editions.get(eid);
        if (eid != 0 && only != null && only.visibleTo(u)) { // open by id: that one first
            items.remove(only);
            items.add(0, only);
        }

        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package>\n");
        if (loginStatus) sb.append("<loginStatus>1</loginStatus>\n");
        sb.append("<head>\n<path_stat").append(attr("dat", r.base + "/app_stat/stat.android.php?st=")).append("/>\n");
        sb.append("<android_version").append(attr("dat", androidVersion)).append("/>\n<categories>\n");
        sb.append("<category id=\"\" title=\"All publications\"/>\n");
        for (String c : list("categories"))
            sb.append("<category").append(attr("id", c)).append(attr("title", lib.getProperty("category." + c, c).trim())).append("/>\n");
        sb.append("</categories>\n");
        if (cat.isEmpty() && !lib.getProperty("push.id", "").isBlank()) {
            sb.append("<push_notification").append(attr("id", lib.getProperty("push.id").trim()))
                    .append(attr("datestamp", new SimpleDateFormat("yyyy-M-dd H:m:s").format(new Date(started))))
                    .append(attr("msg", lib.getProperty("push.msg", "").trim() + " " + r.base + "/")).append("/>\n");
        }
        sb.append("</head>\n<items>\n");
        for (Edition e : items) {
            String id = String.valueOf(e.id);
            sb.append("<item").append(attr("editionName", e.get("name"))).append(attr("projectName", e.get("project")))
                    .append(attr("edition_id", id)).append(attr("AllPages", e.pages.length))
                    .append(attr("cover", "requests/cover.asp?eid=" + id)).append(attr("thumb", "requests/thumb.asp?eid=" + id))
                    .append(attr("type", e.get("type"))).append(attr("status", e.get("status")))
                    .append(attr("password", e.is("password")));
            if (!e.get("googleProductId").isEmpty()) sb.append(attr("googleProductId", e.get("googleProductId")));
            sb.append(">\n<edition_xml").append(attr("dat", r.base + "/requests/edition_xml.asp?eid=" + id))
                    .append(attr("version", e.get("version"))).append("/>\n");
            sb.append("<edition_title>").append(esc(e.get("title"))).append("</edition_title>\n");
            sb.append("<edition_description>").append(esc(e.get("description"))).append("</edition_description>\n");
            sb.append("<edition_pubdate>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    LocalDate.parse(e.get("date")).atStartOfDay().atOffset(ZoneOffset.UTC))).append("</edition_pubdate>\n");
            if (!e.get("site").isEmpty())
                sb.append("<login_site").append(attr("url", r.base + "/requests/login_site.php?site=" + e.get("site")))
                        .append(attr("title", lib.getProperty("site." + e.get("site"), e.get("site")).trim())).append("/>\n");
            if (e.is("product"))
                sb.append("<product").append(attr("url", r.base + "/shop/product.asp?eid=" + id)).append("/>\n");
            if (e.get("type").equals("infinity"))
                sb.append("<download_html").append(attr("dat", r.base + "/infinity/" + id + "/index.html")).append("/>\n");
            sb.append("</item>\n");
        }
        return sb.append("</items>\n</package>\n").toString();
    }

    /** Login site: checks the user and whether the site grants the edition, then hands out a token. */
    private void loginSite(Req r) throws IOException {
        User u = checkUser(r);
        if (u == null) {
            text(r, 200, "&login_error&");
            return;
        }
        String site = r.p("site");
        Edition e = editions.get(r.i("eid", 0));
        if (e == null || !site.equals(e.get("site")) || !u.sites.contains(site) || !e.visibleTo(u)) {
            text(r, 200, "&user_login=ok&token=err&");
            return;
        }
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        tokens.put(token.toString(), new String[] {u.name, String.valueOf(e.id), site});
        text(r, 200, "&user_login=ok&token=" + token + "&");
    }

    /** Newsstand purchase sync: stored is Base64 of [{"id":"gp<sku>"},...]. */
    private void sync(Req r) throws IOException {
        User u = checkUser(r);
        int n = 0;
        if (u != null) {
            String json;
            try {
                json = new String(Base64.getDecoder().decode(r.p("stored").replace(' ', '+')), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                json = "";
            }
            Matcher m = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
            while (m.find()) {
                purchases.add(u.name + ":" + m.group(1));
                n++;
            }
        }
        xml(r, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sync><success>" + (u != null ? 1 : 0)
                + "</success><stored>" + n + "</stored></sync>\n");
    }

    // ---------------------------------------------------------------------------------------
    // Edition XML and its parts

    private Edition edition(Req r, String key) throws IOException {
        Edition e = editions.get(r.i(key, 0));
        if (e == null) notFound(r);
        return e;
    }

    private void editionXml(Req r) throws IOException {
        Edition e = edition(r, "eid");
        if (e == null) return;
        String[] grant = tokens.get(r.p("token"));
        boolean tokenOk = grant != null && grant[1].equals(String.valueOf(e.id));
        // A payable edition is always refused: no purchase can be verified here.
        boolean refused = e.get("status").equals("notallowed")
                || (!e.get("site").isEmpty() && !tokenOk)
                || e.get("status").equals("payable");
        if (refused) {
            xml(r, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<edition>\n<tokenerror number=\"203\"/>\n</edition>\n");
            return;
        }
        String id = String.valueOf(e.id), b = r.base + "/";
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<edition").append(attr("id", id)).append(">\n");
        sb.append("<pageWidth").append(attr("dat", pageW)).append("/>\n<pageHeight").append(attr("dat", pageH)).append("/>\n");
        sb.append("<ipad><useHiresHTML5 dat=\"1\"/></ipad>\n");
        sb.append("<path><global_path").append(attr("path", b)).append("><gallerydata_path").append(attr("path", b))
                .append("/><mp4_path").append(attr("path", b)).append("/><mp3_path").append(attr("path", b))
                .append("/></global_path></path>\n");
        if (!e.get("style").isEmpty()) sb.append("<params><linkStyle").append(attr("dat", e.get("style"))).append("/></params>\n");
        sb.append("<pages>\n");
        for (int p = 1; p <= e.pages.length; p++) {
            sb.append("<page").append(attr("id", p)).append(attr("canvas", "requests/canvas.asp?eid=" + id + "&p=" + p)).append(">\n");
            StringBuilder rect = new StringBuilder(), poly = new StringBuilder(), shape = new StringBuilder(), inter = new StringBuilder();
            for (Element el : e.elements) {
                if (el.page != p) continue;
                String q = "?eid=" + id + "&id=" + el.id;
                switch (el.kind) {
                    case "link":
                        String type = el.a.getOrDefault("type", "rect");
                        if (type.equals("poly")) poly.append("<polyLink").append(pass(el, r, "page", "type")).append("/>\n");
                        else if (type.equals("shape")) shape.append("<shapelink").append(attr("shapeparam", "ellipse(" + el.a.get("x") + ","
                                + el.a.get("y") + "," + el.a.get("rx") + "," + el.a.get("ry") + ")"))
                                .append(pass(el, r, "page", "type", "x", "y", "rx", "ry")).append("/>\n");
                        else rect.append("<link").append(pass(el, r, "page", "type")).append("/>\n");
                        break;
                    case "picture":
                        inter.append("<eDition_").append(el.a.getOrDefault("format", "png")).append(attr("dat", "requests/picture.asp" + q))
                                .append(pass(el, r, "page", "format", "colour")).append("/>\n");
                        break;
                    case "gallery":
                        inter.append("<eDition_gallery params_edmodul=\"gallery\"").append(attr("id", el.id))
                                .append(attr("params_xmlpath", "requests/gallery_xml.asp?eid=" + id + "&gid=" + el.id));
                        for (String k : new String[] {"x", "y", "width", "height"}) inter.append(attr(k, el.a.getOrDefault(k, "0")));
                        inter.append("/>\n");
                        break;
                    case "video":
                        inter.append("<eDition_flv").append(attr("mp4", "requests/video.asp" + q))
                                .append(attr("videoImage", "requests/video_image.asp" + q)).append(pass(el, r, "page")).append("/>\n");
                        break;
                    case "youtube":
                        inter.append("<eDition_youtube").append(pass(el, r, "page")).append("/>\n");
                        break;
                    case "audio":
                        inter.append("<eDition_mp3").append(attr("mp3", "requests/audio.asp" + q)).append(pass(el, r, "page", "freq")).append("/>\n");
                        break;
                    case "textbox":
                        inter.append("<eDition_textbox").append(attr("dat", "requests/textbox.asp" + q + "&dev=[DEVICE]"))
                                .append(pass(el, r, "page")).append("/>\n");
                        break;
                    default:
                        break;
                }
            }
            if (rect.length() > 0) sb.append("<links>\n").append(rect).append("</links>\n");
            if (poly.length() > 0) sb.append("<polyLinks>\n").append(poly).append("</polyLinks>\n");
            if (shape.length() > 0) sb.append("<shapeLinks>\n").append(shape).append("</shapeLinks>\n");
            if (inter.length() > 0) sb.append("<interactive>\n").append(inter).append("</interactive>\n");
            sb.append("</page>\n");
        }
        sb.append("</pages>\n</edition>\n");
        // Tail read by the app from the last 100 bytes: site, site user, open id for statistics, review flag.
        String ra = Long.toString(Math.abs(random.nextLong()), 36);
        // The app looks for "<!-- si=" and keeps a site id only above 0.
        int si = 0, sui = 0;
        for (User u : users)
            if (tokenOk && u.name.equals(grant[0])) {
                si = list("sites").indexOf(grant[2]) + 1;
                sui = u.id;
            }
        sb.append("<!-- si=").append(si).append(" sui=").append(sui).append(" ra=").append(ra).append(" fr=0 -->\n");
        xml(r, sb.toString());
    }

    /** The element's data attributes (named as the app's fields) except the listed ones, {base} resolved. */
    private static String pass(Element el, Req r, String... skip) {
        List<String> s = Arrays.asList(skip);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> a : el.a.entrySet())
            if (!s.contains(a.getKey())) sb.append(attr(a.getKey(), a.getValue().replace("{base}", r.base)));
        return sb.toString();
    }

    private Element element(Req r, Edition e, String kind, String key) throws IOException {
        Element el = e == null ? null : e.element(kind, r.i(key, -1));
        if (e != null && el == null) notFound(r);
        return el;
    }

    private void galleryXml(Req r) throws IOException {
        Edition e = edition(r, "eid");
        Element g = element(r, e, "gallery", "gid");
        if (g == null) return;
        String[] text = e.get("text." + g.id).split("\\|", 2);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gallery").append(attr("id", g.id)).append(">\n<settings")
                .append(attr("width", g.a.getOrDefault("width", "0"))).append(attr("height", g.a.getOrDefault("height", "0")))
                .append(attr("albumTitle", text[0])).append(attr("albumDesc", text.length > 1 ? text[1] : ""))
                .append(pass(g, r, "page", "id", "x", "y", "width", "height", "images", "video")).append("/>\n<images>\n");
        for (int i = 1; i <= g.num("images", 1); i++) {
            String q = "requests/gallery_image.asp?eid=" + e.id + "&gid=" + g.id + "&img=" + i + "&size=";
            sb.append("<image").append(attr("id", i)).append("><thumb>").append(esc(q + "thumb")).append("</thumb><img>")
                    .append(esc(q + "img")).append("</img><bigimg>").append(esc(q + "big")).append("</bigimg>");
            // video = image:video id, the page's video that image plays
            if (g.a.getOrDefault("video", "").startsWith(i + ":")) sb.append("<mediaId>").append(g.a.get("video").substring((i + ":").length())).append("</mediaId>");
            sb.append("</image>\n");
        }
        xml(r, sb.append("</images>\n</gallery>\n").toString());
    }

    private void textbox(Req r) throws IOException {
        Edition e = edition(r, "eid");
        Element t = element(r, e, "textbox", "id");
        if (t == null) return;
        String html = e.get("text." + t.id).replace("{base}", r.base);
        send(r, 200, HTML, ("<div class=\"textbox\" id=\"tb" + t.id + "\">" + html + "</div>").getBytes(StandardCharsets.UTF_8));
    }

    private void video(Req r) throws IOException {
        Edition e = edition(r, "eid");
        Element v = element(r, e, "video", "id");
        if (v == null) return;
        // A minimal MP4: an ftyp box and a free box naming the clip.
        byte[] label = (e.get("title") + " - video " + v.id).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file has only these two boxes, with no moov or mdat box, so it carries no tracks or
        // samples. An MP4 player can read its file type but finds nothing to play, unlike a real
        // clip.
        writeBox(out, "ftyp", concat("isom".getBytes(StandardCharsets.US_ASCII), new byte[] {0, 0, 2, 0},
                "isomiso2mp41".getBytes(StandardCharsets.US_ASCII)));
        writeBox(out, "free", label);
        media(r, "video/mp4", out.toByteArray());
    }

    private void audio(Req r) throws IOException {
        Edition e = edition(r, "eid");
        Element a = element(r, e, "audio", "id");
        if (a == null) return;
        media(r, "audio/wav", wav(a.num("freq", 440), 1000));
    }

    private void searchData(Req r) throws IOException {
        Edition e = edition(r, "eid");
        if (e == null) return;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<search").append(attr("eid", e.id)).append(">\n");
        for (int p = 1; p <= e.pages.length; p++)
            sb.append("<page").append(attr("id", p)).append(">").append(esc(e.pages[p - 1])).append("</page>\n");
        xml(r, sb.append("</search>\n").toString());
    }

    // ---------------------------------------------------------------------------------------
    // Text search over the page texts, with the boxes the page images draw them in

    static final class Word {
        final String text, norm;
        final int x1, y1, x2, y2;

        Word(String text, int x1, int y1, int x2, int y2) {
            this.text = text;
            this.norm = norm(text);
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
    }

    static String norm(String w) {
        return w.replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase(Locale.ROOT);
    }

    private static FontMetrics metrics;

    private static synchronized List<Word> layout(String text, int pageWidth) {
        if (metrics == null) metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(TEXT_FONT);
        List<Word> words = new ArrayList<>();
        int x = MARGIN, y = TEXT_TOP, space = metrics.stringWidth(" "), h = metrics.getAscent() + metrics.getDescent();
        for (String w : text.split("\\s+")) {
            if (w.isEmpty()) continue;
            int wd = metrics.stringWidth(w);
            if (x > MARGIN && x + wd > pageWidth - MARGIN) {
                x = MARGIN;
                y += LINE;
            }
            words.add(new Word(w, x, y, x + wd, y + h));
            x += wd + space;
        }
        return words;
    }

    /** ty=1 exact phrase, ty=2 any word; answers "sr=" records "page||label||count||hits" joined by "|||". */
    private void search(Req r) throws IOException {
        Edition e = editions.get(r.i("vid", 0));
        List<String> terms = new ArrayList<>();
        for (String t : r.p("src").split("\\s+")) if (!norm(t).isEmpty()) terms.add(norm(t));
        List<String> records = new ArrayList<>();
        for (int p = 1; e != null && !terms.isEmpty() && p <= e.pages.length; p++) {
            List<Word> words = layout(e.pages[p - 1], pageW);
            List<String> hits = new ArrayList<>();
            for (int i = 0; i < words.size(); i++) {
                if (r.i("ty", 1) == 2) {
                    Word w = words.get(i);
                    if (terms.contains(w.norm)) hits.add(w.norm + "," + w.x1 + "," + w.y1 + "," + w.x2 + "," + w.y2);
                } else if (i + terms.size() <= words.size()) {
                    boolean match = true;
                    for (int k = 0; k < terms.size() && match; k++) match = words.get(i + k).norm.equals(terms.get(k));
                    if (!match) continue;
                    int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE, x2 = 0, y2 = 0;
                    for (Word w : words.subList(i, i + terms.size())) {
                        x1 = Math.min(x1, w.x1); y1 = Math.min(y1, w.y1); x2 = Math.max(x2, w.x2); y2 = Math.max(y2, w.y2);
                    }
                    hits.add(String.join(" ", terms) + "," + x1 + "," + y1 + "," + x2 + "," + y2);
                }
            }
            if (!hits.isEmpty()) records.add(p + "||Page " + p + "||" + hits.size() + "||" + String.join("|", hits));
        }
        text(r, 200, records.isEmpty() ? "sr=searchNotFound" : "sr=" + String.join("|||", records) + "|||");
    }

    // ---------------------------------------------------------------------------------------
    // Statistics, push tokens, app update, speed test

    /** Body "st=" + the app's encoding (Common.urlencodeAll): decoded, checked and split into records. */
    private void stats(Req r) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) if (pair.startsWith("st=")) form.put("st", pair.substring(3));
        String data = decodeStats(form.getOrDefault("st", ""));
        if (data == null) {
            text(r, 200, "&ok=false&error=undecodable&");
            return;
        }
        // "a=<agent>#u=<uniqueId>#" then records "m=..#..#t=<age>" separated by "$$"
        int u = data.indexOf("#u="), end = u < 0 ? -1 : data.indexOf('#', u + 3);
        if (!data.startsWith("a=") || end < 0) {
            text(r, 200, "&ok=false&error=header&");
            return;
        }
        String unique = data.substring(u + 3, end);
        int n = 0;
        for (String rec : data.substring(end + 1).split("\\$\\$")) {
            if (rec.isEmpty()) continue;
            statistics.add("u=" + unique + "#" + rec);
            n++;
        }
        text(r, 200, "&ok=true&records=" + n + "&");
    }

    static String decodeStats(String s) {
        String table = "pgijolmrsthuknvz", digits = "0123456789abcdef";
        StringBuilder hex = new StringBuilder();
        for (char c : s.toCharArray()) {
            int k = table.indexOf(c);
            if (k < 0) return null;
            hex.append(digits.charAt(k));
        }
        if (hex.length() < 2 || hex.length() % 2 != 0) return null;
        String pairs = hex.substring(2);
        int sum = 0;
        for (char c : pairs.toCharArray()) sum += c;
        if (Integer.parseInt(hex.substring(0, 2), 16) != sum % 256) return null;
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < pairs.length(); i += 2) plain.append((char) (Integer.parseInt(pairs.substring(i, i + 2), 16) & 0x7F));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if (c == '%' && i + 2 < plain.length()) {
                out.append((char) Integer.parseInt(plain.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private void fcm(Req r) throws IOException {
        String regid = r.p("regid");
        if (regid.isBlank() || r.p("appid").isBlank()) {
            text(r, 200, "&ok=false&error=missing_regid_or_appid&");
        } else if (r.p("remove").equals("1")) {
            text(r, 200, "&ok=true&removed=" + (pushTokens.remove(regid) ? 1 : 0) + "&");
        } else {
            text(r, 200, "&ok=true&registered=" + (pushTokens.add(regid) ? 1 : 0) + "&");
        }
    }

    private void apk(Req r) throws IOException {
        if (r.p("apkid").isEmpty()) {
            notFound(r);
            return;
        }
        // This archive holds only a JAR-style manifest and version.txt, with no
        // AndroidManifest.xml, classes.dex or signature. Android's package installer rejects it,
        // unlike a real APK, so only the download and the version code it names (androidVersion,
        // also sent in the package XML) can be checked.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\r\nVersion-Code: " + androidVersion + "\r\n").getBytes(StandardCharsets.US_ASCII));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("versionCode=" + androidVersion + "\nsite=" + r.p("site") + "\napkid=" + r.p("apkid") + "\n").getBytes(StandardCharsets.US_ASCII));
            zip.closeEntry();
        }
        send(r, 200, "application/vnd.android.package-archive", out.toByteArray());
    }

    private void speedTest(Req r) throws IOException {
        int size = Math.max(1, Math.min(r.i("size", 256 * 1024), 4 * 1024 * 1024));
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        send(r, 200, "application/octet-stream", b);
    }

    // ---------------------------------------------------------------------------------------
    // Infinity edition: start page, file list, its files

    private void infinity(Req r) throws IOException {
        String[] parts = r.path.split("/");
        Edition e = parts.length == 4 ? editions.get(parseInt(parts[2])) : null;
        if (e == null || !e.get("type").equals("infinity")) {
            notFound(r);
            return;
        }
        String dir = r.base + "/infinity/" + e.id + "/", file = parts[3];
        Matcher page = Pattern.compile("page(\\d+)\\.(html|jpg)").matcher(file);
        if (page.matches()) {
            int p = parseInt(page.group(1));
            if (p < 1 || p > e.pages.length) notFound(r);
            else if (page.group(2).equals("jpg")) send(r, 200, "image/jpeg", pageImage(e, p, 1));
            else send(r, 200, HTML, infinityPage(e, p));
            return;
        }
        switch (file) {
            case "index.html":
                StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html>\n<head>\n<title>").append(esc(e.get("title"))).append("</title>\n");
                sb.append("<link href=\"").append(dir).append("style.css\" rel=\"stylesheet\">\n");
                sb.append("<script language=\"javascript\" src=\"").append(dir).append("app.js\" ></script>\n</head>\n");
                sb.append("<body offline_files_list=\"").append(dir).append("files.txt\">\n<h1>").append(esc(e.get("title"))).append("</h1>\n");
                for (int p = 1; p <= e.pages.length; p++)
                    sb.append("<p><a href=\"page").append(p).append(".html\">Page ").append(p).append("</a></p>\n");
                send(r, 200, HTML, sb.append("</body>\n</html>\n").toString().getBytes(StandardCharsets.UTF_8));
                break;
            case "files.txt":
                // rows separated by "|\n": the root, then one row per file with its size, then the total
                StringBuilder list = new StringBuilder("root=\"").append(dir).append("\"");
                int total = 0;
                for (int p = 1; p <= e.pages.length; p++) {
                    int html = infinityPage(e, p).length, jpg = pageImage(e, p, 1).length;
                    list.append("|\nsrc=\"page").append(p).append(".html\" size=\"").append(html).append("\"");
                    list.append("|\nsrc=\"page").append(p).append(".jpg\" size=\"").append(jpg).append("\"");
                    total += html + jpg;
                }
                list.append("|\ntotal_kb=\"").append((total + 1023) / 1024).append("\"");
                text(r, 200, list.toString());
                break;
            case "style.css":
                String c = String.format("#%06X", e.colour().getRGB() & 0xFFFFFF);
                send(r, 200, "text/css; charset=UTF-8", ("@font-face { font-family: Atlas; src: url(/infinity/" + e.id + "/font.woff); }\n"
                        + "body { font-family: Atlas, sans-serif; color: " + c + "; }\n"
                        // minified, its url relative to the style sheet
                        + "h1{color:rgb(" + e.colour().getRed() + "," + e.colour().getGreen() + "," + e.colour().getBlue() + ");background:url(page1.jpg)}\n")
                        .getBytes(StandardCharsets.UTF_8));
                break;
            case "app.js":
                send(r, 200, "application/javascript; charset=UTF-8", ("var edition = " + e.id + ", pages = " + e.pages.length + ";\n")
                        .getBytes(StandardCharsets.UTF_8));
                break;
            case "font.woff":
                // fonts are given only to the edition's own style sheet
                String ref = r.ex.getRequestHeaders().getFirst("Referer");
                // On success the body is the WOFF signature followed by the title's UTF-8 bytes,
                // with none of the WOFF header or font tables. A browser therefore fails to load
                // it as a font; only the request and this referer check can be observed.
                if (ref == null || !ref.endsWith("/infinity/" + e.id + "/style.css")) text(r, 403, "font needs the style sheet as referer");
                else send(r, 200, "font/woff", concat("wOFF".getBytes(StandardCharsets.US_ASCII), e.get("title").getBytes(StandardCharsets.UTF_8)));
                break;
            default:
                notFound(r);
        }
    }

    private static byte[] infinityPage(Edition e, int p) {
        return ("<!DOCTYPE html>\n<html>\n<head><title>" + esc(e.get("title")) + " - page " + p + "</title></head>\n<body>\n"
                + "<img src=\"page" + p + ".jpg\" >\n<p>" + esc(e.pages[p - 1]) + "</p>\n</body>\n</html>\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------------------------------
    // HTML pages: publisher site, landing page, subscriptions, product page

    private void htmlPage(Req r, String p) throws IOException {
        StringBuilder sb = new StringBuilder();
        String title;
        if (p.equals("/landing/user.html")) {
            title = "Welcome back";
            sb.append("<p>Your library is waiting.</p><p><a href=\"android://login\">Continue</a></p>");
        } else if (p.equals("/shop/product.asp")) {
            Edition e = edition(r, "eid");
            if (e == null) return;
            title = e.get("title");
            sb.append("<p>").append(esc(e.get("description"))).append("</p><p>").append(e.pages.length)
                    .append(" pages, published ").append(esc(e.get("date"))).append(".</p>");
        } else {
            boolean subs = p.equals("/subscriptions");
            title = subs ? "Subscriptions" : "Publisher";
            sb.append("<ul>");
            for (Edition e : editions.values())
                if (!subs || e.get("status").equals("notallowed"))
                    sb.append("<li><b>").append(esc(e.get("title"))).append("</b> - ").append(esc(e.get("description"))).append("</li>");
            sb.append("</ul>");
        }
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head>\n<body><h1>"
                + esc(title) + "</h1>\n" + sb + "\n</body></html>\n";
        send(r, 200, HTML, page.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------------------------------
    // Generated images and sounds

    private void page(Req r, int scale) throws IOException {
        Edition e = edition(r, "eid");
        if (e == null) return;
        int p = r.i("p", 0);
        if (p < 1 || p > e.pages.length) notFound(r);
        else send(r, 200, "image/jpeg", pageImage(e, p, scale));
    }

    private byte[] pageImage(Edition e, int p, int scale) {
        return imageCache.computeIfAbsent("page/" + e.id + "/" + p + "/" + scale, k -> {
            BufferedImage img = new BufferedImage(pageW * scale, pageH * scale, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = graphics(img);
            g.scale(scale, scale);
            Color c = e.colour();
            g.setColor(mix(c, Color.WHITE, 0.88f));
            g.fillRect(0, 0, pageW, pageH);
            g.setColor(c);
            g.fillRect(0, 0, pageW, 120);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
            g.drawString(e.get("title"), MARGIN, 74);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
            g.drawString("Page " + p + " of " + e.pages.length, pageW - MARGIN - 130, 104);
            g.setColor(new Color(0x222222));
            g.setFont(TEXT_FONT);
            int ascent = g.getFontMetrics().getAscent();
            for (Word w : layout(e.pages[p - 1], pageW)) g.drawString(w.text, w.x1, w.y1 + ascent);
            g.setColor(c);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
            g.drawString(e.get("name") + "  " + e.get("date"), MARGIN, pageH - 12);
            g.dispose();
            return encode(img, "jpg");
        });
    }

    private void cover(Req r, int width) throws IOException {
        Edition e = edition(r, "eid");
        if (e == null) return;
        byte[] jpg = imageCache.computeIfAbsent("cover/" + e.id + "/" + width, k -> {
            int h = width * 4 / 3;
            BufferedImage img = new BufferedImage(width, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = graphics(img);
            g.setColor(e.colour());
            g.fillRect(0, 0, width, h);
            g.setColor(Color.WHITE);
            g.fillRect(0, h * 3 / 4, width, h / 4);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, width / 12));
            int y = width / 6;
            for (String line : wrap(e.get("title"), g.getFontMetrics(), width - width / 10)) {
                g.drawString(line, width / 20, y);
                y += width / 10;
            }
            g.setColor(e.colour());
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, width / 16));
            g.drawString(e.get("date"), width / 20, h * 3 / 4 + width / 8);
            g.dispose();
            return encode(img, "jpg");
        });
        send(r, 200, "image/jpeg", jpg);
    }

    private void picture(Req r) throws IOException {
        Edition e = edition(r, "eid");
        Element el = element(r, e, "picture", "id");
        if (el == null) return;
        String format = el.a.getOrDefault("format", "png").equals("jpg") ? "jpg" : "png";
        Color c = new Color(Integer.parseInt(el.a.getOrDefault("colour", "E67E22"), 16));
        byte[] b = imageCache.computeIfAbsent("picture/" + e.id + "/" + el.id, k ->
                labelled(el.num("width", 200), el.num("height", 150), c, "Picture " + el.id, format));
        send(r, 200, format.equals("jpg") ? "image/jpeg" : "image/png", b);
    }

    private void galleryImage(Req r) throws IOException {
        Edition e = edition(r, "eid");
        Element g = element(r, e, "gallery", "gid");
        if (g == null) return;
        int img = r.i("img", 0);
        String size = r.p("size");
        int w = size.equals("thumb") ? 120 : size.equals("big") ? g.num("width", 400) * 2 : size.equals("img") ? g.num("width", 400) : -1;
        if (img < 1 || img > g.num("images", 1) || w < 0) {
            notFound(r);
            return;
        }
        int h = size.equals("thumb") ? 90 : w * g.num("height", 300) / Math.max(1, g.num("width", 400));
        Color c = Color.getHSBColor(((g.id * 5 + img) % 12) / 12f, 0.45f, 0.85f);
        send(r, 200, "image/jpeg", imageCache.computeIfAbsent("gallery/" + e.id + "/" + g.id + "/" + img + "/" + size,
                k -> labelled(w, h, c, "Gallery " + g.id + " / " + img, "jpg")));
    }

    private void videoImage(Req r) throws IOException {
        Edition e = edition(r, "eid");
        Element v = element(r, e, "video", "id");
        if (v == null) return;
        send(r, 200, "image/jpeg", imageCache.computeIfAbsent("poster/" + e.id + "/" + v.id,
                k -> labelled(v.num("width", 320), v.num("height", 180), new Color(0x34495E), "Video " + v.id, "jpg")));
    }

    private void linkIcon(Req r) throws IOException {
        int i = r.i("i", 0);
        if (i < 1) {
            notFound(r);
            return;
        }
        send(r, 200, "image/png", imageCache.computeIfAbsent("icon/" + i,
                k -> labelled(48, 48, Color.getHSBColor((i % 8) / 8f, 0.7f, 0.8f), String.valueOf(i), "png")));
    }

    private static byte[] labelled(int w, int h, Color c, String label, String format) {
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(img);
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(mix(c, Color.BLACK, 0.4f));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(h / 3, w / Math.max(1, label.length()) * 3 / 2))));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(label, (w - fm.stringWidth(label)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
        g.dispose();
        return encode(img, format);
    }

    private static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    private static Color mix(Color a, Color b, float t) {
        return new Color((int) (a.getRed() * (1 - t) + b.getRed() * t), (int) (a.getGreen() * (1 - t) + b.getGreen() * t),
                (int) (a.getBlue() * (1 - t) + b.getBlue() * t));
    }

    private static List<String> wrap(String text, FontMetrics fm, int width) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String w : text.split("\\s+")) {
            String next = line.isEmpty() ? w : line + " " + w;
            if (!line.isEmpty() && fm.stringWidth(next) > width) {
                lines.add(line);
                line = w;
            } else {
                line = next;
            }
        }
        if (!line.isEmpty()) lines.add(line);
        return lines;
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, format, out)) throw new IOException("no " + format + " writer");
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One second (or millis) of a sine tone as 8 kHz 16-bit mono PCM WAV. */
    private static byte[] wav(int freq, int millis) {
        int rate = 8000, n = rate * millis / 1000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 8000));
        return b.array();
    }

    private static void writeBox(ByteArrayOutputStream out, String type, byte[] payload) {
        int size = 8 + payload.length;
        out.write(size >>> 24);
        out.write(size >>> 16);
        out.write(size >>> 8);
        out.write(size);
        out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(payload);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }
}
