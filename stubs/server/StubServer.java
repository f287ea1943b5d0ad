// Stand-in for the app's backend and the outside web services it calls, which can't be had here:
// one small HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 and a free port. The app's URL
// "http://host[:port]/path?query" arrives as "/host[:port]/path?query" (the port is optional).
// Own hosts (*.example) go to Backend, the outside services and data feeds to Feeds.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

public final class StubServer {
    static final Charset UTF8 = Charset.forName("UTF-8");

    /** One incoming request, with the original host split off the path. */
    static final class Req {
        String method, host, path, client, body = "";
        Map<String, String> query = new HashMap<String, String>();
        Map<String, String> headers = new HashMap<String, String>();

        String q(String key) { return query.get(key); }
        String header(String key) { return headers.get(key.toLowerCase()); }
        Map<String, Object> json() {
            try { return Json.obj(body); } catch (Exception e) { return new HashMap<String, Object>(); }
        }
    }

    /** One answer: status, content type and bytes (null bytes: no body). */
    static final class Res {
        final int status; final String type; final byte[] bytes;
        Res(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }
    }

    static Res json(int status, Object body) {
        return new Res(status, "application/json; charset=utf-8", Json.write(body).getBytes(UTF8));
    }

    /** The backend's usual answer and error shape: {responseCode:"n", responseMsg}, with n as the HTTP status. */
    static Res msg(int code, String text) {
        return json(code, Json.map("responseCode", String.valueOf(code), "responseMsg", text));
    }

    static Res text(int status, String type, String body) {
        return new Res(status, type + "; charset=utf-8", body.getBytes(UTF8));
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final File dataDir;
    private final Map<String, Object> dataCache = new HashMap<String, Object>();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, Long> delays = new ConcurrentHashMap<String, Long>();
    final long startedAt = System.currentTimeMillis();
    final Backend backend;
    final Feeds feeds;
    final Astrology astrology;

    private StubServer(int port) throws IOException {
        dataDir = findDataDir();
        backend = new Backend(this);
        feeds = new Feeds(this);
        astrology = new Astrology(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { serve(ex); }
        });
        http.start();
    }

    /** Starts the server in-process on a free port of 127.0.0.1. */
    public static StubServer start() { return start(0); }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }

    // ---- accessors for the tests ----

    /** The last SMS verification code sent to this phone number, or null. */
    public String smsCode(String phone) { return backend.smsCode(phone); }

    /** The last e-mail verification code sent to this address, or null. */
    public String emailCode(String email) { return backend.emailCode(email); }

    /** The last mail sent to this address ("support" receives contact-us messages), or null. */
    public String mail(String to) { return backend.mail(to); }

    /** A copy of the account found by e-mail, device id (imei) or token, as the login answer shows it, or null. */
    public Map<String, Object> user(String emailImeiOrToken) { return backend.userView(emailImeiOrToken); }

    /** Every request served so far, as "METHOD /host/path?query". */
    public List<String> requests() { synchronized (requestLog) { return new ArrayList<String>(requestLog); } }

    /** The app version the server announces as latest, and the lowest it still serves. */
    public void setVersions(int latest, int minimum) { backend.setVersions(latest, minimum); }

    /** Holds every answer whose path contains the fragment for the given time (0 removes it), e.g. to make a client time out. */
    public void setDelay(String pathFragment, long millis) {
        if (millis <= 0) delays.remove(pathFragment); else delays.put(pathFragment, millis);
    }

    // ---- serving ----

    private void serve(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = read(ex);
            requestLog.add(r.method + " " + ex.getRequestURI().toString());
            for (Map.Entry<String, Long> d : delays.entrySet())
                if (ex.getRequestURI().toString().contains(d.getKey())) Thread.sleep(d.getValue());
            res = route(r);
        } catch (Exception e) {
            // Any exception becomes a 500 in the backend's responseCode/responseMsg shape,
            // whatever host was asked. A real outside service would answer in its own format.
            res = msg(500, "Internal error: " + e);
        }
        // Unrouted requests also get the backend's 404 shape, even for outside hosts.
        if (res == null) res = msg(404, "Not found");
        try {
            if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
            boolean empty = res.bytes == null || res.status == 204 || "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(res.status, empty ? -1 : res.bytes.length);
            if (!empty) {
                OutputStream out = ex.getResponseBody();
                out.write(res.bytes);
                out.close();
            }
        } finally {
            ex.close();
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.client = ex.getRemoteAddress().getAddress().getHostAddress();
        String path = ex.getRequestURI().getPath();
        if (path == null) path = "/";
        int slash = path.indexOf('/', 1);
        String first = slash < 0 ? path.substring(1) : path.substring(1, slash);
        int colon = first.indexOf(':');
        r.host = (colon < 0 ? first : first.substring(0, colon)).toLowerCase();
        r.path = slash < 0 ? "/" : path.substring(slash);
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                r.query.put(decode(k), decode(v));
            }
        }
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
            if (!h.getValue().isEmpty()) r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        r.body = new String(buf.toByteArray(), UTF8);
        return r;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private Res route(Req r) throws IOException {
        String p = r.path.toLowerCase();
        if (p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".gif") || p.endsWith(".webp"))
            return new Res(200, "image/png", png(r.host + r.path));
        if (r.host.equals("ip-api.com") || r.host.equals("ipinfo.io") || r.host.equals("freegeoip.net"))
            return feeds.geo(r);
        if (r.host.endsWith("accuweather.com")) return feeds.weather(r);
        if (r.host.endsWith("espncricinfo.com")) return feeds.cricket(r);
        if (r.host.equals("play.google.com")) return feeds.store(r);
        if (r.host.equals("maps.googleapis.com")) return astrology.places(r);
        if (r.host.equals("www.content-reader.example")) return feeds.content(r);
        if (r.host.equals("www.lockscreen.example")) return feeds.lyrics(r);
        if (r.path.equals("/adNetworks-postback/direct-rewards.php")) return backend.rewardPostback(r);
        // Hosts that are not listed and do not end in .example get a 404 here, where the real
        // network would reach them.
        if (!r.host.endsWith(".example")) return null;
        // own backend: /service/rest/... and /app/rest/... share one set of paths
        String api = r.path.replaceFirst("^/(service|app)/rest", "");
        if (api.startsWith("/theme")) return feeds.themes(r, api);
        if (api.startsWith("/astrology/profile") && !backend.signedIn(r)) return msg(401, "Unauthorized");
        if (api.startsWith("/astrology/")) return astrology.handle(r, api.replaceAll("^/+|/+$", ""));
        return backend.handle(r, api.replaceAll("^/+|/+$", ""));
    }

    // ---- data files ----

    private static File findDataDir() {
        String prop = System.getProperty("stubserver.data");
        if (prop != null) return new File(prop);
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (int up = 0; dir != null && up < 4; up++, dir = dir.getParentFile()) {
            File d = new File(dir, "stubs/server/data");
            if (d.isDirectory()) return d;
        }
        return new File("stubs/server/data");
    }

    /** The parsed content of data/NAME.json, read once. */
    synchronized Object data(String name) {
        Object v = dataCache.get(name);
        if (v == null) {
            try {
                v = Json.parse(new String(Files.readAllBytes(new File(dataDir, name + ".json").toPath()), UTF8));
            } catch (IOException e) {
                throw new IllegalStateException("missing data file " + name + ".json in " + dataDir, e);
            }
            dataCache.put(name, v);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> dataMap(String name) { return (Map<String, Object>) data(name); }

    List<Map<String, Object>> dataList(String name) { return Json.list(data(name)); }

    /** Copies an entry of a data file into a fresh ordered map, so an answer can be amended. */
    static Map<String, Object> copy(Map<String, Object> m) { return new LinkedHashMap<String, Object>(m); }

    // ---- placeholder images ----

    /** A solid-colour PNG whose colour follows from the name; large for lock-screen and theme images. */
    static byte[] png(String name) throws IOException {
        boolean large = name.contains("campaign") || name.contains("theme") || name.contains("content");
        int w = large ? 360 : 96, h = large ? 640 : 96;
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, 0x404040 + (name.hashCode() & 0x7f7f7f)); // each of r, g, b in 64..191
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
