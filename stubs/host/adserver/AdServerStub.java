/*
 * Stand-in for the ad server (it can't be had here): an HTTP server on 127.0.0.1 that answers
 * config requests from stubs/adserver/config.json and prints each event report it receives.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class AdServerStub {

    private static HttpServer sServer;

    /**
     * Serves on the port of the app's server address; a second start while it runs does nothing.
     */
    public static synchronized void start(String serverUrl) throws Exception {
        if (sServer != null) {
            return;
        }
        final JSONObject data = new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/adserver/config.json")), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(serverUrl).getPort()), 0);
        server.createContext("/config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                JSONObject app = data.optJSONObject(String.valueOf(query.get("appKey")));
                JSONObject type = app == null ? null : app.optJSONObject(String.valueOf(query.get("adType")));
                if (type == null) {
                    answer(exchange, 404, "{\"error\":\"unknown app key or ad type\"}");
                } else if ("2".equals(query.get("sspType"))) {
                    JSONObject aggregation = type.optJSONObject("aggregation");
                    answer(exchange, aggregation == null ? 404 : 200,
                            aggregation == null ? "{\"error\":\"no aggregation config\"}" : aggregation.toString());
                } else {
                    JSONObject adData = type.optJSONObject("AdData");
                    answer(exchange, adData == null ? 404 : 200,
                            adData == null ? "{\"error\":\"no DSP ad\"}" : "{\"AdData\":" + adData + "}");
                }
            }
        });
        server.createContext("/report", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("[ad server] report " + body);
                answer(exchange, 200, "{}");
            }
        });
        server.start();
        sServer = server;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
