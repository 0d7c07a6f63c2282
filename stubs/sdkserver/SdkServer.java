// Stand-in for the SDK's own server, for tests and the example game.
// Serves game details, server maps, sids, role reports and apk downloads from games.json.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.yy.gamesdk.logic.RoleReportDef;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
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

import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {

    /** Role reports decrypted from POST /data.do, oldest first. */
    public final List<Map<String, String>> roleReports = new CopyOnWriteArrayList<>();

    private final JSONObject games;
    private final Map<String, Long> apkSizes = new HashMap<>();
    private final HttpServer server;
    private final ExecutorService executor;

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
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static SdkServer start(int port) throws IOException {
        SdkServer s = new SdkServer(port);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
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
            Map<String, String> query = parseForm(uri.getRawQuery());

            if (method.equals("GET") && path.equals("/client/gameDetail.do")) {
                gameDetail(ex, query);
            } else if (method.equals("GET") && path.equals("/out/getServerByPartnerServerId.do")) {
                serverMap(ex, query);
            } else if (method.equals("GET") && path.equals("/sdk/getsid.do")) {
                getSid(ex, query);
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
        System.out.println("Point a JVM at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort());
    }
}
