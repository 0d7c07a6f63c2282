// Stand-in for the SDK's own server, for tests and the example game.
// Serves game details, server maps, sids, role reports and apk downloads from games.json.
// https URLs reach it as a proxy for CONNECT, with a certificate for sdkhost.example made by keytool
// at start; sids are served over https only.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import com.yy.gamesdk.logic.RoleReportDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {

    /** Role reports decrypted from POST /data.do, oldest first. */
    public final List<Map<String, String>> roleReports = new CopyOnWriteArrayList<>();

    private final JSONObject games;
    private final Map<String, Long> apkSizes = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService executor;
    private final File keyStore;
    private final SSLContext sslContext;
    private final HttpsServer httpsServer;
    private final ServerSocket tunnel;
    private volatile int tlsTarget;

    private SdkServer(int port) throws IOException {
        games = loadGames();
        Iterator<String> ids = games.keys();
        while (ids.hasNext()) {
            JSONObject game = games.optJSONObject(ids.next());
            String url = game.optString("apkUrl", "");
            if (!url.isEmpty()) {
                apkSizes.put(URI.create(url).getPath(), Long.parseLong(game.optString("apkSize", "0")));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        try {
            keyStore = makeKeyStore();
            sslContext = sslContext(keyStore);
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("no TLS key: " + e, e);
        }
        httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        httpsServer.createContext("/", this::handle);
        httpsServer.setExecutor(executor);
        tunnel = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static SdkServer start(int port) throws IOException {
        SdkServer s = new SdkServer(port);
        s.server.start();
        s.httpsServer.start();
        s.executor.execute(s::acceptTunnels);
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The port for https.proxyPort. */
    public int getTlsPort() {
        return tunnel.getLocalPort();
    }

    /** Holds the server's key and trusts its certificate. */
    public SSLContext getSslContext() {
        return sslContext;
    }

    /** Sends the tunnelled https requests to another TLS port on 127.0.0.1; 0 sends them here again. */
    public void setTlsTarget(int port) {
        tlsTarget = port;
    }

    public void stop() {
        server.stop(0);
        httpsServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        executor.shutdownNow();
    }

    private static final String STORE_PASSWORD = "sdkserver";

    private static File makeKeyStore() throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("sdkserver").toFile();
        File store = new File(dir, "sdkserver.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "sdkserver", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                "-dname", "CN=sdkhost.example", "-ext", "SAN=dns:sdkhost.example", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + output);
        }
        dir.deleteOnExit();
        store.deleteOnExit();
        return store;
    }

    private static SSLContext sslContext(File store) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                executor.execute(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers "CONNECT host:port", then pipes the TLS bytes both ways to the https side. */
    private void tunnel(Socket client) {
        int port = tlsTarget != 0 ? tlsTarget : httpsServer.getAddress().getPort();
        try (Socket c = client; Socket target = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            System.out.println("[sdkserver] " + head.substring(0, head.indexOf("\r\n")));
            if (!head.toString().startsWith("CONNECT ")) {
                c.getOutputStream().write("HTTP/1.1 405 CONNECT only\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            executor.execute(() -> pipe(target, c));
            pipe(c, target);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    private static JSONObject loadGames() throws IOException {
        try (InputStream in = SdkServer.class.getResourceAsStream("games.json")) {
            if (in == null) {
                throw new IOException("games.json not found next to SdkServer.class");
            }
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("games.json: " + e.getMessage(), e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath();
            System.out.println("[sdkserver] " + method + " " + uri);
            if (ex instanceof HttpsExchange) {
                // One request per tunnel, so that a new TLS target takes effect at once.
                ex.getResponseHeaders().set("Connection", "close");
            }
            Map<String, String> query = parseForm(uri.getRawQuery());

            if (method.equals("GET") && path.equals("/client/gameDetail.do")) {
                gameDetail(ex, query);
            } else if (method.equals("GET") && path.equals("/out/getServerByPartnerServerId.do")) {
                serverMap(ex, query);
            } else if (method.equals("GET") && path.equals("/sdk/getsid.do")) {
                if (ex instanceof HttpsExchange) {
                    getSid(ex, query);
                } else {
                    sendText(ex, 403, "login tokens are taken over https only");
                }
            } else if (method.equals("POST") && path.equals("/data.do")) {
                roleReport(ex);
            } else if (method.equals("GET") && apkSizes.containsKey(path)) {
                sendApk(ex, apkSizes.get(path));
            } else {
                sendText(ex, 404, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) {
                sendText(ex, 500, "error: " + e);
            }
        } finally {
            ex.close();
        }
    }

    private void gameDetail(HttpExchange ex, Map<String, String> query) throws IOException, JSONException {
        JSONObject game = games.optJSONObject(query.getOrDefault("game", ""));
        if (game == null) {
            sendText(ex, 404, "unknown game");
            return;
        }
        JSONObject detail = new JSONObject(game.toString());
        detail.remove("servers");
        String channel = query.get("channel");
        if (channel != null && !channel.isEmpty()) {
            detail.put("channel", channel);
        }
        sendJson(ex, 200, detail);
    }

    private void serverMap(HttpExchange ex, Map<String, String> query) throws IOException, JSONException {
        String gameId = query.getOrDefault("gameId", "");
        String partner = query.getOrDefault("partnerServerId", "");
        JSONObject game = games.optJSONObject(gameId);
        JSONObject servers = game == null ? null : game.optJSONObject("servers");
        JSONObject answer = new JSONObject();
        if (game == null) {
            answer.put("status", 404).put("message", "unknown game " + gameId);
        } else if (servers == null || !servers.has(partner)) {
            answer.put("status", 404).put("message", "unknown server " + partner + " for game " + gameId);
        } else {
            answer.put("status", 200).put("data", new JSONObject().put("serverId", servers.getString(partner)));
        }
        sendJson(ex, 200, answer);
    }

    private void getSid(HttpExchange ex, Map<String, String> query) throws IOException, JSONException {
        // The account stand-in's token is "<tokenId>:<account>".
        String token = query.getOrDefault("token", "");
        int colon = token.indexOf(':');
        String account = colon < 0 ? "" : token.substring(colon + 1);
        if (account.isEmpty()) {
            sendText(ex, 401, "bad token");
            return;
        }
        if (!games.has(query.getOrDefault("game", ""))) {
            sendText(ex, 404, "unknown game");
            return;
        }
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        JSONObject answer = new JSONObject();
        answer.put("sid", UUID.randomUUID().toString().replace("-", ""));
        answer.put("account", account);
        answer.put("time", now);
        answer.put("submitTime", now);
        sendJson(ex, 200, answer);
    }

    private void roleReport(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parseForm(body);
        if (!RoleReportDef.DESC_APPID.equals(form.get(RoleReportDef.YA_APPID))) {
            sendText(ex, 400, "bad " + RoleReportDef.YA_APPID);
            return;
        }
        String plain;
        try {
            byte[] data = Base64.getMimeDecoder().decode(form.getOrDefault(RoleReportDef.PARAMETER, ""));
            if (data.length == 0) {
                throw new IllegalArgumentException("empty");
            }
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(RoleReportDef.DESC_KEY.getBytes(), "DESede"));
            plain = new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            sendText(ex, 400, "cannot decrypt " + RoleReportDef.PARAMETER);
            return;
        }
        Map<String, String> report = parseForm(plain);
        System.out.println("[sdkserver] role report " + report);
        roleReports.add(report);
        sendText(ex, 200, "ok");
    }

    private static void sendApk(HttpExchange ex, long size) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, size);
        byte[] buf = new byte[8192];
        try (OutputStream out = ex.getResponseBody()) {
            for (long sent = 0; sent < size; ) {
                int n = (int) Math.min(buf.length, size - sent);
                for (int i = 0; i < n; i++) {
                    buf[i] = (byte) ((sent + i) % 251);
                }
                out.write(buf, 0, n);
                sent += n;
            }
        }
    }

    /** Parses "k=v&k=v" with URL-encoded (UTF-8) keys and values; null gives an empty map. */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                map.put(key, value);
            }
        }
        return map;
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.toString());
    }

    private static void sendText(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", text);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SdkServer s = start(port);
        System.out.println("SDK stand-in server on 127.0.0.1:" + s.getPort());
        System.out.println("Point a JVM at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort()
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + s.getTlsPort()
                + " -Djavax.net.ssl.trustStore=" + s.keyStore + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
    }
}
