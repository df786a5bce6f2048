// Stand-in for the ads backend the library talks to, and for the FB bidder: a small HTTP server on
// 127.0.0.1 that answers every endpoint from the files of a data folder, encoding with the
// library's own StringCodec where the library decodes.
package adsbackend;

import com.elravo.giads.utils.StringCodec;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Data folder: config.json, internal.json, get_video.json, external-PROVIDER.json,
 * impression.json, fb-bid.json, and the media files under files/. "{{BASE}}" in a JSON file
 * becomes the backend's base URL (ending in "/v3/"), "{{HOST}}" the server's root, where the FB
 * bidder's endpoints (fb/bid, fb/win, fb/loss) live. A missing file answers 404.
 */
public class AdsBackend {
    private final File dataDir;
    private HttpServer server;
    private String baseUrl;
    private final List<String> served = Collections.synchronizedList(new ArrayList<String>());

    public AdsBackend(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) and returns the base URL for SetServer. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/v3/";
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** Every request served so far, as "METHOD path?query". */
    public List<String> getServed() {
        synchronized (served) {
            return new ArrayList<String>(served);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getPath();
        String line = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query);
        served.add(line);
        System.out.println("[backend] " + line);
        try {
            String func = path.startsWith("/v3/") ? path.substring(4) : path.substring(1);
            if (func.startsWith("files/")) {
                File file = new File(new File(dataDir, "files"), func.substring(6));
                reply(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            } else if (func.equals("batch")) {
                reply(exchange, 200, batch(param(query, "q")).getBytes(StandardCharsets.UTF_8));
            } else if (func.equals("fb/bid")) {
                exchange.getRequestBody().readAllBytes();
                String body = data("fb-bid.json");
                reply(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
            } else if (func.startsWith("fb/")) {
                reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                String body = answer(func, query == null ? "" : query);
                reply(exchange, body == null ? 404 : 200, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            System.out.println("[backend] failed: " + e);
            reply(exchange, 500, new byte[0]);
        }
    }

    /** The encoded body for one endpoint, or null when the data folder has no answer for it. */
    private String answer(String func, String params) throws IOException {
        String name = func.equals("external") ? "external-" + param(params, "provider") + ".json" : func + ".json";
        String body = data(name);
        return body == null ? null : StringCodec.encode(body);
    }

    /** Answers each request of a batch as its endpoint would, in one plain JSON reply. */
    private String batch(String q) throws Exception {
        JSONArray requests = new JSONObject(q).getJSONArray("requests");
        JSONArray responses = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            String body = answer(request.getString("func"), request.getString("params"));
            JSONObject result = new JSONObject()
                    .put("statusCode", body == null ? 404 : 200)
                    .put("body", body == null ? "" : body);
            responses.put(new JSONObject()
                    .put("func", request.getString("func"))
                    .put("params", request.getString("params"))
                    .put("result", result));
        }
        return new JSONObject().put("reponses", responses).toString();
    }

    private String data(String name) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{{BASE}}", baseUrl)
                .replace("{{HOST}}", baseUrl.substring(0, baseUrl.length() - 3));
    }

    private static String param(String query, String name) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return "";
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Standalone: AdsBackend PORT DATA_DIR; serves until stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/adsbackend/data");
        String base = new AdsBackend(dir).start(port);
        System.out.println("[backend] serving " + dir + " at " + base);
    }
}
