// Stand-in for the app's backend (not served here): appStart.php, sendMessage.php, clearData.php,
// notificationFeedback.php, the media list, the report server, the ip2location API, the sample
// streams and pages over HTTPS on port 443, and socket.io over TLS on port 8080. Replies are computed from the
// request and the data files under stubs/server/data.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.socket.engineio.server.EngineIoServer;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The app's backend, run in-process. The key store named by javax.net.ssl.trustStore holds its
 * certificate, and the data folder lies beside that file. Robolectric loads this class again in
 * each sandbox, so every copy hands its calls to the copy of the system class loader, which holds
 * the servers and the records: one server per JVM, however often start() is called.
 */
public final class Backend {
    private static final Map<String, List<Map<String, String>>> POSTS = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> EVENTS = new ConcurrentHashMap<>();
    private static final Map<String, List<Map<String, String>>> REQUESTS = new ConcurrentHashMap<>();
    // Registered devices by number, each with the fields of its last appStart post
    private static final Map<Long, Map<String, String>> DEVICES = new ConcurrentHashMap<>();
    private static final AtomicLong LAST_DEVICE = new AtomicLong();
    private static final Map<String, String> TYPES = Map.of("m3u8", "application/vnd.apple.mpegurl",
            "ts", "video/mp2t", "mp3", "audio/mpeg", "html", "text/html; charset=UTF-8");
    private static File data;
    private static JSONObject settings;
    private static boolean started;

    private Backend() {
    }

    /** Serves the backend unless this JVM already does. */
    public static synchronized void start() throws Exception {
        if (shared() != Backend.class) {
            delegate("start");
            return;
        }
        if (started) {
            return;
        }
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        data = new File(new File(store).getParentFile(), "data");
        settings = new JSONObject(read("settings.json"));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", Backend::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        // socket.io: every event is recorded, and a registering device is asked for its location
        EngineIoServer engine = new EngineIoServer();
        new SocketIoServer(engine).namespace("/").on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            socket.registerAllEventListener((event, eventArgs) -> {
                events(event).add(eventArgs.length > 0 ? String.valueOf(eventArgs[0]) : "");
                if (event.equals("deviceRegister")) {
                    socket.send("getIP2Location");
                }
            });
        });
        ServletHolder holder = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engine.handleRequest(request, response);
            }
        });
        // Polling answers later, from the engine's own threads
        holder.setAsyncSupported(true);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(holder, "/socket.io/*");
        Server jetty = new Server();
        // TLS with the same certificate as port 443; no SNI host check, which the JVM's TLS
        // provider under Robolectric (Conscrypt) cannot answer
        SslContextFactory.Server jettyTls = new SslContextFactory.Server();
        jettyTls.setSslContext(tls);
        HttpConfiguration secure = new HttpConfiguration();
        secure.addCustomizer(new SecureRequestCustomizer(false));
        ServerConnector connector = new ServerConnector(jetty, jettyTls, new HttpConnectionFactory(secure));
        connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        connector.setPort(8080);
        jetty.addConnector(connector);
        jetty.setHandler(context);
        jetty.start();
        started = true;
    }

    /** The form posts received by the path ending in name (e.g. "appStart.php"), oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> posts(String name) {
        if (shared() != Backend.class) {
            return (List<Map<String, String>>) delegate("posts", name);
        }
        return POSTS.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
    }

    /** The headers of each request for the path ending in name (e.g. "index.m3u8"), oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> requests(String name) {
        if (shared() != Backend.class) {
            return (List<Map<String, String>>) delegate("requests", name);
        }
        return REQUESTS.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
    }

    /** The first argument of each socket.io event of that name, as JSON text, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<String> events(String name) {
        if (shared() != Backend.class) {
            return (List<String>) delegate("events", name);
        }
        return EVENTS.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
    }

    /** The hash that goes with a device number: hex SHA-256 of the number and the server secret. */
    public static String deviceHash(long deviceNo) throws Exception {
        if (shared() != Backend.class) {
            return (String) delegate("deviceHash", deviceNo);
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        return HexFormat.of().formatHex(sha.digest((deviceNo + ":" + settings.getString("secret")).getBytes(UTF_8)));
    }

    private static Class<?> shared() {
        try {
            return Class.forName(Backend.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return Backend.class;
        }
    }

    private static Object delegate(String name, Object... args) {
        try {
            for (Method method : shared().getMethods()) {
                if (method.getName().equals(name)) {
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "text/plain; charset=UTF-8";
        byte[] body;
        try {
            String hostName = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            // apps.localhost and www.localhost give the app's host, localhost
            String host = hostName.substring(hostName.indexOf('.') + 1);
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> head = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((key, values) -> head.put(key, values.get(0)));
            requests(name).add(head);
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            if (!form.isEmpty()) {
                posts(name).add(form);
            }
            Object reply;
            if (path.startsWith("/v2/")) {
                // ip2location: the caller's address; the country of a loopback address is not known
                reply = new JSONObject().put("ip", exchange.getRemoteAddress().getAddress().getHostAddress())
                        .put("country_code", "-").put("country_name", "-");
            } else if (path.equals("/item") || path.startsWith("/item/")) {
                reply = item(form.containsKey("source") ? form.get("source") : "https://" + hostName + path.substring(5), host);
            } else if (path.endsWith(".php")) {
                reply = php(name, form, host, path.split("/")[1]);
            } else {
                Path root = new File(data, "www").toPath().normalize();
                Path file = root.resolve(path.substring(1)).normalize();
                reply = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
                String extension = name.substring(name.lastIndexOf('.') + 1);
                type = TYPES.getOrDefault(extension, "application/octet-stream");
                if (reply != null && extension.equals("html")) {
                    reply = new String((byte[]) reply, UTF_8).replace("{host}", host);
                }
            }
            if (reply instanceof JSONObject) {
                type = "application/json; charset=UTF-8";
            }
            if (reply == null) {
                status = 404;
                reply = "not found";
            }
            body = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = "error".getBytes(UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The app's own endpoints under /<package>/1.1.0/. Answers "ok" or "error" unless noted. */
    private static Object php(String name, Map<String, String> form, String host, String packageName) throws Exception {
        switch (name) {
            case "appStart.php":
                // DeviceNo 0 registers a new device; a known one must bring its own hash
                long deviceNo = Long.parseLong(form.get("DeviceNo"));
                if (deviceNo == 0) {
                    deviceNo = LAST_DEVICE.incrementAndGet();
                } else if (!deviceHash(deviceNo).equals(form.get("DeviceHash"))) {
                    return "error";
                }
                DEVICES.put(deviceNo, form);
                JSONObject start = new JSONObject();
                start.put("deviceNo", deviceNo);
                start.put("deviceHash", deviceHash(deviceNo));
                start.put("updateStatus", Integer.parseInt(form.get("VersionCode")) < settings.getInt("versionCode"));
                for (String key : new String[] {"updateMessage", "updatePackageName", "updateServer", "adsPeriod",
                        "adsTimeout", "adMobBannerAds", "adMobInterstitialAds", "mediaServerUrl", "reportServerUrl"}) {
                    Object value = settings.get(key);
                    start.put(key, value instanceof String
                            ? ((String) value).replace("{host}", host).replace("{package}", packageName) : value);
                }
                return start;
            case "sendMessage.php":
            case "report.php":
                return known(form) ? "ok" : "error";
            case "clearData.php":
                if (!known(form)) {
                    return "error";
                }
                DEVICES.remove(Long.parseLong(form.get("DeviceNo")));
                return "ok";
            case "notificationFeedback.php":
                // No device number comes with it: the user must be one a registered device named
                for (Map<String, String> device : DEVICES.values()) {
                    if (device.get("UserID").equals(form.get("UserID"))) {
                        return "ok";
                    }
                }
                return "error";
            case "mediaList.php":
                // "pass" tells a client whose copy is of this list version and not older than it
                JSONObject list = mediaList(host);
                if (list.getString("ListVersion").equals(form.get("ListVersion"))
                        && Long.parseLong(form.get("UpdateTime")) >= list.getLong("UpdateTime")) {
                    return "pass";
                }
                return new JSONObject().put("MediaList", list.getJSONArray("MediaList"));
            default:
                return null;
        }
    }

    private static boolean known(Map<String, String> form) throws Exception {
        long deviceNo = Long.parseLong(form.get("DeviceNo"));
        return deviceNo > 0 && deviceHash(deviceNo).equals(form.get("DeviceHash"));
    }

    /** The direct list item whose MediaUrl is the first of the links in source that has one. */
    private static JSONObject item(String source, String host) throws Exception {
        JSONArray list = mediaList(host).getJSONArray("MediaList");
        Matcher links = Pattern.compile("https?://[^\"'\\s<>]+").matcher(source);
        while (links.find()) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                if (item.getString("OpenType").equals("direct") && item.getString("MediaUrl").equals(links.group())) {
                    return item;
                }
            }
        }
        return null;
    }

    private static JSONObject mediaList(String host) throws Exception {
        return new JSONObject(read("medialist.json").replace("{host}", host));
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), UTF_8);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (!text.isEmpty()) {
            for (String pair : text.split("&")) {
                int i = pair.indexOf('=');
                form.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return form;
    }
}
