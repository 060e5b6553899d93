// Stand-in for the Watson Assistant v2 service (not the real service): a plain JDK HTTP server on
// 127.0.0.1 that keeps sessions and answers messages from a small intent table (Dialog).
// The app reaches it through the settings WATSON_URL, WATSON_ASSISTANT_ID, WATSON_API_KEY.
package watsonstub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Endpoints (all under /v2/assistants/{assistant_id}, Basic auth "apikey:&lt;key&gt;"):
 * POST sessions (new session), DELETE sessions/{id}, POST sessions/{id}/message.
 * Settings: port (system property watsonstub.port, default 8091; 0 = a free port), assistant id
 * (watsonstub.assistantId, default "fleet-assistant"), API key (watsonstub.apiKey, default
 * "local-assistant-key"). A session unused for SESSION_TIMEOUT_MILLIS is gone (404).
 */
public final class WatsonStub {

    public static final int DEFAULT_PORT = 8091;
    static final long SESSION_TIMEOUT_MILLIS = 5 * 60 * 1000;

    /** One conversation: its dialog state and when it was last used. */
    static final class Session {
        final Dialog.State state = new Dialog.State();
        long lastUsed = System.currentTimeMillis();
    }

    private final HttpServer http;
    public final String assistantId;
    public final String apiKey;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private static WatsonStub shared;

    private WatsonStub(int port, String assistantId, String apiKey) throws IOException {
        this.assistantId = assistantId;
        this.apiKey = apiKey;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "watsonstub");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public static WatsonStub start(int port, String assistantId, String apiKey) throws IOException {
        return new WatsonStub(port, assistantId, apiKey);
    }

    public static WatsonStub start(int port) throws IOException {
        return start(port, System.getProperty("watsonstub.assistantId", "fleet-assistant"),
                System.getProperty("watsonstub.apiKey", "local-assistant-key"));
    }

    /**
     * The one stand-in of this JVM for the app's tests: started on a free port at first use, with
     * the app's settings pointed at it (exportSettings).
     */
    public static synchronized WatsonStub shared() throws IOException {
        if (shared == null) {
            shared = start(0).exportSettings();
        }
        return shared;
    }

    /** Sets the system properties that override the app's WATSON_* settings. */
    public WatsonStub exportSettings() {
        System.setProperty("WATSON_URL", url());
        System.setProperty("WATSON_ASSISTANT_ID", assistantId);
        System.setProperty("WATSON_API_KEY", apiKey);
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Drops every session and the request log. */
    public void reset() {
        sessions.clear();
        received.clear();
    }

    /** The requests received so far, as "METHOD path body". */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("watsonstub.port", DEFAULT_PORT);
        WatsonStub stub = start(port);
        System.out.println("Watson Assistant stand-in on " + stub.url() + " (assistant " + stub.assistantId + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        // Only the path is read. The query string is ignored here, including the version parameter
        // that Watson Assistant requires on every call.
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(method + " " + path + " " + body);
        int status;
        JsonObject reply;
        try {
            String[] parts = path.replaceAll("^/+|/+$", "").split("/");
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                reply = error(401, "Unauthorized");
            } else if (parts.length < 4 || !"v2".equals(parts[0]) || !"assistants".equals(parts[1])
                    || !"sessions".equals(parts[3])) {
                status = 404;
                reply = error(404, "Not found");
            } else if (!assistantId.equals(parts[2])) {
                status = 404;
                reply = error(404, "Resource not found");
            } else if (parts.length == 4 && "POST".equals(method)) {
                String id = UUID.randomUUID().toString();
                sessions.put(id, new Session());
                status = 201;
                reply = new JsonObject();
                reply.addProperty("session_id", id);
            } else {
                Session session = session(parts[4]);
                if (session == null) {
                    status = 404;
                    reply = error(404, "Invalid Session");
                } else if (parts.length == 5 && "DELETE".equals(method)) {
                    sessions.remove(parts[4]);
                    status = 200;
                    reply = new JsonObject();
                } else if (parts.length == 6 && "message".equals(parts[5]) && "POST".equals(method)) {
                    JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                    synchronized (session) {
                        reply = Dialog.answer(session.state, request);
                    }
                    status = 200;
                } else {
                    status = 404;
                    reply = error(404, "Not found");
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = error(400, String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Session session(String id) {
        Session session = sessions.get(id);
        long now = System.currentTimeMillis();
        if (session == null || now - session.lastUsed > SESSION_TIMEOUT_MILLIS) {
            sessions.remove(id);
            return null;
        }
        session.lastUsed = now;
        return session;
    }

    private boolean authorized(String header) {
        // Only Basic auth with the user apikey passes in this stub; Watson Assistant also accepts
        // IAM bearer tokens.
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return pair.equals("apikey:" + apiKey);
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("error", message);
        return o;
    }
}
