// Stand-in for the licence servers (primary and fallback endpoint) on 127.0.0.1: refuses every purchase code.
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LicenseServer {

    /** The refusal text sent as {"message": ...}. */
    public volatile String message = "This purchase code is not valid.";
    /** Path and query of each request received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    /** Binds 127.0.0.1:port (0 = any free port). */
    public LicenseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public LicenseServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        // primary: api/v1/licenses/{code}/verify, fallback: /?code=
        boolean known = path.matches("/api/v1/licenses/[^/]+/verify")
                || (path.equals("/") && query != null && query.matches("(.*&)?code=.*"));
        byte[] body = known ? new Gson().toJson(Collections.singletonMap("message", message))
                .getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(known ? 403 : 404, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
