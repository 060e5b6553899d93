// Stand-in for the app's back end (not the real service): one request as the handlers see it.
package fleetserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Method, base, path, query and body of one request, with the logged-in user once checked. */
public final class Call {

    public final String method;
    /** The first path segment: auth, fleet-ws, fleet-web, equipment-ws. */
    public final String base;
    /** The path after the base, without the query: e.g. v3/groups/12. */
    public final String path;
    public final String body;
    public final Map<String, String> query = new LinkedHashMap<>();
    /** Form fields: urlencoded body or multipart text parts. */
    public final Map<String, String> form = new LinkedHashMap<>();
    public final Map<String, String> pathVars = new LinkedHashMap<>();
    public final HttpExchange exchange;
    /** The user record of the session, set by the router when the call needs a login. */
    public JsonObject user;

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        String raw = exchange.getRequestURI().getPath();
        String trimmed = raw.startsWith("/") ? raw.substring(1) : raw;
        int slash = trimmed.indexOf('/');
        this.base = slash < 0 ? trimmed : trimmed.substring(0, slash);
        String rest = slash < 0 ? "" : trimmed.substring(slash + 1);
        this.path = rest.endsWith("/") ? rest.substring(0, rest.length() - 1) : rest;
        parsePairs(exchange.getRequestURI().getRawQuery(), query);
        this.body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parsePairs(body, form);
        } else if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(type, body, form);
        }
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** A parameter from the path pattern, the query or the form, in that order. */
    public String param(String name) {
        if (pathVars.containsKey(name)) {
            return pathVars.get(name);
        }
        if (query.containsKey(name)) {
            return query.get(name);
        }
        if (form.containsKey(name)) {
            return form.get(name);
        }
        JsonElement j = jsonOrNull();
        if (j != null && j.isJsonObject() && j.getAsJsonObject().has(name)) {
            return Store.text(j.getAsJsonObject().get(name));
        }
        return null;
    }

    public String param(String name, String fallback) {
        String v = param(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(param(name, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public long longParam(String name, long fallback) {
        try {
            return Long.parseLong(param(name, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The body as JSON, or null when it is empty or not JSON. */
    public JsonElement jsonOrNull() {
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        try {
            return JsonParser.parseString(body);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The body as a JSON object; form, multipart or query fields when it is not JSON. */
    public JsonObject jsonObject() {
        JsonElement j = jsonOrNull();
        if (j != null && j.isJsonObject()) {
            return j.getAsJsonObject();
        }
        JsonObject o = new JsonObject();
        Map<String, String> fields = form.isEmpty() ? query : form;
        for (Map.Entry<String, String> e : fields.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        return o;
    }

    /** http://127.0.0.1:port/ of this server, for links it hands out. */
    public String serverUrl() {
        return "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/";
    }

    public String userId() {
        return user == null ? null : Store.text(user.get("id"));
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void parsePairs(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static void parseMultipart(String type, String body, Map<String, String> into) {
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = "--" + type.substring(b + 9).trim();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            int n = head.indexOf("name=\"");
            if (n < 0 || head.contains("filename=\"")) {
                continue;
            }
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            String value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            into.put(name, value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            return s;
        }
    }

    @Override
    public String toString() {
        return method + " /" + base + "/" + path + (query.isEmpty() ? "" : " " + query) + (body.isEmpty() ? "" : " " + body);
    }

    static List<String> segments(String path) {
        return java.util.Arrays.asList(path.split("/"));
    }
}
