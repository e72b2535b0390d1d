/*
 * Stand-in for the generative-language API server (not the real service), for the start and the
 * tests: POST /v1beta/models/{model}:generateContent answers with a text made from the request's
 * last "contents" text. A missing x-goog-api-key gives 403, a body that isn't JSON 400, and any
 * other path 404, each with a JSON error body.
 */
package generativelanguage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    private ApiServer() {}

    /** Starts the server on a free loopback port and returns the models address under it. */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        InetSocketAddress a = server.getAddress();
        return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/v1beta/models/";
    }

    private static void handle(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = x.getRequestURI().getPath();
        // Any model name matches here, whereas the real service answers 404 for a model it doesn't
        // have.
        if (!x.getRequestMethod().equals("POST") || !path.matches("/v1beta/models/[^/:]+:generateContent")) {
            answer(x, 404, error(404, "Not found: " + path, "NOT_FOUND"));
            return;
        }
        String key = x.getRequestHeaders().getFirst("x-goog-api-key");
        // Only the header is read, and any non-empty value passes; the real API also takes a key
        // query parameter and rejects an invalid key.
        if (key == null || key.isEmpty()) {
            answer(x, 403, error(403, "The request has no API key.", "PERMISSION_DENIED"));
            return;
        }
        try {
            JSONArray contents = new JSONObject(body).getJSONArray("contents");
            JSONArray parts = contents.getJSONObject(contents.length() - 1).getJSONArray("parts");
            String text = parts.getJSONObject(parts.length() - 1).getString("text");
            JSONObject content = new JSONObject().put("role", "model")
                    .put("parts", new JSONArray().put(new JSONObject().put("text", "You said: " + text)));
            JSONObject candidate = new JSONObject().put("content", content).put("finishReason", "STOP");
            answer(x, 200, new JSONObject().put("candidates", new JSONArray().put(candidate)));
        } catch (JSONException e) {
            answer(x, 400, error(400, "Invalid JSON payload received. " + e.getMessage(), "INVALID_ARGUMENT"));
        }
    }

    private static JSONObject error(int code, String message, String status) {
        try {
            return new JSONObject().put("error",
                    new JSONObject().put("code", code).put("message", message).put("status", status));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange x, int code, JSONObject json) throws IOException {
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        x.sendResponseHeaders(code, out.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(out);
        }
    }
}
