// Stand-in for the app's back end (not the real service): the reply envelopes the app's parsers read.
package fleetserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Status, body and headers of one reply, with builders for each envelope the app parses. */
public final class Reply {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public final int status;
    public final byte[] body;
    public final String contentType;
    public final Map<String, String> headers = new LinkedHashMap<>();

    public Reply(int status, byte[] body, String contentType) {
        this.status = status;
        this.body = body;
        this.contentType = contentType;
    }

    public static Reply json(int status, JsonElement body) {
        return new Reply(status, GSON.toJson(body).getBytes(java.nio.charset.StandardCharsets.UTF_8),
                "application/json; charset=utf-8");
    }

    /** v3/v4 on fleet-ws: {"data": ..., "error": []}. */
    public static Reply data(JsonElement data) {
        JsonObject o = new JsonObject();
        o.add("data", data == null ? new JsonObject() : data);
        o.add("error", new JsonArray());
        return json(200, o);
    }

    /** v3 list: {"data": [...], "recordsFiltered": n, "error": []}. */
    public static Reply list(List<JsonObject> page, int total) {
        JsonObject o = new JsonObject();
        o.add("data", Store.array(page));
        o.addProperty("recordsFiltered", total);
        o.addProperty("recordsTotal", total);
        o.add("error", new JsonArray());
        return json(200, o);
    }

    /** v3 error: {"error": [{"code", "message"}]} with the HTTP status. */
    public static Reply error(int status, String code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonArray a = new JsonArray();
        a.add(e);
        JsonObject o = new JsonObject();
        o.add("error", a);
        return json(status, o);
    }

    /** v1/v2 feed: {"feedKey": {"code": 200, ...fields}}; a null key gives the fields at the top. */
    public static Reply feed(String feedKey, JsonObject fields) {
        JsonObject inner = fields == null ? new JsonObject() : fields;
        inner.addProperty("code", 200);
        if (feedKey == null) {
            return json(200, inner);
        }
        JsonObject o = new JsonObject();
        o.add(feedKey, inner);
        return json(200, o);
    }

    /** v1/v2 failure: the feed with a code other than 200 and a message. */
    public static Reply feedError(String feedKey, int code, String message) {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        if (feedKey == null) {
            return json(200, inner);
        }
        JsonObject o = new JsonObject();
        o.add(feedKey, inner);
        return json(200, o);
    }

    /** Equipment service: {"data": ..., "errorDetails": []}. */
    public static Reply equipment(JsonElement data) {
        JsonObject o = new JsonObject();
        o.add("data", data == null ? new JsonObject() : data);
        o.add("errorDetails", new JsonArray());
        return json(200, o);
    }

    /** Equipment service error: {"errorDetails": [{"code", "description"}]}. */
    public static Reply equipmentError(int status, String code, String description) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("description", description);
        JsonArray a = new JsonArray();
        a.add(e);
        JsonObject o = new JsonObject();
        o.add("errorDetails", a);
        return json(status, o);
    }

    public static Reply bytes(byte[] body, String contentType) {
        return new Reply(200, body, contentType);
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** Page of a list by limit/offset parameters. */
    public static List<JsonObject> page(List<JsonObject> all, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, all.size()));
        int to = limit <= 0 ? all.size() : Math.min(all.size(), from + limit);
        return all.subList(from, to);
    }

    /** A copy of a record without the fields the app must never get back (password, pin). */
    public static JsonObject publicCopy(JsonObject record) {
        JsonObject copy = record.deepCopy();
        copy.remove("password");
        copy.remove("pin");
        return copy;
    }
}
