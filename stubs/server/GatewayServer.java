// Stand-in for the user's gateway web server on 127.0.0.1: answers the app's ApiService from what a run sets, records what it receives.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GatewayServer {

    // What the server answers with
    public volatile String apiKey;
    public volatile Integer deviceId;
    public volatile String deviceName;
    public volatile String userName;
    public volatile String language;
    public volatile String delay;
    public volatile Integer reportDelivery;
    public volatile int ussdDelay;
    public volatile String purchaseCode;
    public volatile int versionCode;
    public volatile String updateUrl;
    /** Handed out once by get-pending: message objects (ID, number, message, type, ...) and USSD requests (ID, request, simSlot). */
    public final List<JsonObject> pendingMessages = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> pendingUssd = Collections.synchronizedList(new ArrayList<>());
    /** While set, every services/ call (still recorded) gets this HTTP status with an empty body (0 = off). */
    public volatile int failStatus;
    /** While set, every services/ call gets {"success":false,"error":{"code":failCode,"message":failMessage}} (0 = off). */
    public volatile int failCode;
    public volatile String failMessage;
    /** The cookie (name=value) set by the last login. */
    public volatile String sessionCookie;

    // What the server received
    public final List<Map<String, String>> logins = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> logouts = Collections.synchronizedList(new ArrayList<>());
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> ussdReplies = Collections.synchronizedList(new ArrayList<>());
    /** Cookie header of each dashboard.php request (null when none was sent). */
    public final List<String> dashboardCookies = Collections.synchronizedList(new ArrayList<>());

    private final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private final HttpServer server;

    /** Binds 127.0.0.1:port (0 = any free port). */
    public GatewayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public GatewayServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Serves data at getUrl() + path, e.g. an MMS attachment. */
    public void addFile(String path, String contentType, byte[] data) {
        files.put("/" + path.replaceFirst("^/", ""), new Object[]{contentType, data});
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        Object[] file = files.get(path);
        if (file != null) {
            send(exchange, 200, (String) file[0], (byte[]) file[1]);
        } else if (path.equals("/dashboard.php")) {
            dashboardCookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            send(exchange, 200, "text/html; charset=utf-8", ("<html><head><title>Dashboard</title></head><body><h1>Dashboard</h1><p>"
                    + Objects.toString(userName, "") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (!path.startsWith("/services/")) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            String name = path.substring("/services/".length());
            record(name, form);
            int status = failStatus;
            JsonObject reply = status != 0 ? null : failCode != 0 ? error(failCode, failMessage) : service(name, form, exchange);
            if (reply == null) {
                send(exchange, status != 0 ? status : 404, "text/plain", new byte[0]);
            } else {
                json(exchange, reply);
            }
        }
    }

    private void record(String name, Map<String, String> form) {
        switch (name) {
            case "login.php":
                logins.add(form);
                break;
            case "logout.php":
                logouts.add(form);
                break;
            case "update-messages.php":
                reports.add(form.get("messages"));
                break;
            case "update-ussd.php":
                ussdReplies.add(form);
                break;
            default:
        }
    }

    private JsonObject service(String name, Map<String, String> form, HttpExchange exchange) {
        boolean keyed = name.equals("login.php") || name.equals("logout.php") || name.equals("get-pending.php");
        if (keyed && !Objects.equals(apiKey, form.get("key"))) {
            return error(401, "Invalid API key.");
        }
        JsonObject data = new JsonObject();
        switch (name) {
            case "login.php":
                sessionCookie = "PHPSESSID=" + UUID.randomUUID().toString().replace("-", "");
                exchange.getResponseHeaders().add("Set-Cookie", sessionCookie + "; Path=/; HttpOnly");
                JsonObject device = new JsonObject();
                device.addProperty("ID", deviceId);
                device.addProperty("name", deviceName);
                device.addProperty("androidID", form.get("androidId"));
                data.add("device", device);
                data.add("user", user());
                data.addProperty("purchaseCode", purchaseCode);
                break;
            case "get-pending.php":
                data.add("user", user());
                data.add("messages", drain(pendingMessages));
                data.add("ussdRequests", drain(pendingUssd));
                break;
            case "logout.php":
            case "update-messages.php":
            case "update-ussd.php":
                break;
            case "latest-version.php":
                // The one reply that is an AppUpdate, not an ApiResponse
                data.addProperty("versionCode", versionCode);
                data.addProperty("url", updateUrl);
                return data;
            default:
                return null;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("data", data);
        return reply;
    }

    private JsonObject user() {
        JsonObject user = new JsonObject();
        user.addProperty("name", userName);
        user.addProperty("language", language);
        user.addProperty("delay", delay);
        user.addProperty("reportDelivery", reportDelivery);
        user.addProperty("ussdDelay", ussdDelay);
        return user;
    }

    private static JsonArray drain(List<JsonObject> queue) {
        JsonArray out = new JsonArray();
        synchronized (queue) {
            queue.forEach(out::add);
            queue.clear();
        }
        return out;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.add("error", error);
        return reply;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private void json(HttpExchange exchange, JsonObject reply) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
