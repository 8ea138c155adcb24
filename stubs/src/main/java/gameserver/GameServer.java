/*
 * Stand-in for the game's API server (not available here): a plain HTTP server on loopback, built
 * on the JDK's com.sun.net.httpserver. It keeps in memory what the clients sent and answers from
 * that. A success answers {"entry": ...}; a failure answers an HTTP error status with
 * {"code": N, "message": "..."}. Each part of the API registers its paths in the constructor.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    /** What a path answers: the entry (JSONObject, JSONArray or null), or an ApiError. */
    public interface Handler {
        Object handle(Request request) throws ApiError, JSONException;
    }

    public static class Request {
        public String method;
        public String path;
        public Map<String, String> query = new HashMap<>();
        public JSONObject body;
    }

    public static class ApiError extends Exception {
        public final int code;
        public final int status;

        public ApiError(int code, String message) {
            this(400, code, message);
        }

        public ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer mServer;
    private final Map<String, Handler> mRoutes = new HashMap<>();
    /** Every dev log received, in order. */
    public final List<JSONObject> devLogs = new ArrayList<>();
    /** Users by uuid, each at least {"uuid", "token"}; the parts of the API add what they keep. */
    public final Map<String, JSONObject> users = new HashMap<>();
    /** Purchases the shop committed, in order: uuid, purchase_id, product_id, price, unit_id, amount, time. */
    public final List<JSONObject> purchases = new ArrayList<>();

    public GameServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::serve);
        route("/develop/log", request -> {
            synchronized (devLogs) {
                devLogs.add(request.body);
            }
            System.out.println("devlog " + request.body);
            return null;
        });
        // Each part of the API registers its paths here.
        ShopApi.register(this);
        PaymentApi.register(this);
        DepositApi.register(this);
        MigrationApi.register(this);
    }

    /** The user whose uuid and token the request carries. */
    public JSONObject user(Request request) throws ApiError {
        JSONObject user = users.get(request.body.optString("uuid"));
        if (user == null || !user.optString("token").equals(request.body.optString("token"))) {
            throw new ApiError(401, 17010, "Unauthorized");
        }
        return user;
    }

    /** The product catalog, the data file that the billing stand-in reads too. */
    public static JSONArray catalog() {
        try (InputStream in = GameServer.class.getResourceAsStream("/gameserver/catalog.json")) {
            return new JSONArray(readAll(in));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers the handler of a path, e.g. "/v1.0/user/authorize". */
    public void route(String path, Handler handler) {
        mRoutes.put(path, handler);
    }

    public GameServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    request.query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
            String text = readAll(exchange.getRequestBody());
            request.body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Handler handler = mRoutes.get(request.path);
            if (handler == null) {
                throw new ApiError(404, 404, "Not found: " + request.path);
            }
            Object entry;
            synchronized (this) {
                entry = handler.handle(request);
            }
            answer = new JSONObject().put("entry", entry == null ? new JSONObject() : entry).toString();
        } catch (ApiError e) {
            status = e.status;
            answer = error(e.code, e.getMessage());
        } catch (JSONException e) {
            status = 400;
            answer = error(400, "Bad request: " + e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
