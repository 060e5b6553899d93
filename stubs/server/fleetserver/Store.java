// Stand-in for the app's back end (not the real service): the one in-memory store that every
// area of the local server reads and writes. It starts from the seed file (stubs/server/seed.json).
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/** Named collections of JSON records, plus named singleton objects ("settings"), all in memory. */
public final class Store {

    private final Map<String, List<JsonObject>> collections = new LinkedHashMap<>();
    private final Map<String, JsonObject> objects = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(5000);

    private String seedPath;

    /** Loads the seed: top-level arrays become collections, top-level objects singleton objects. */
    public static Store load(String seedPath) throws IOException {
        Store store = new Store();
        store.fill(seedPath);
        return store;
    }

    /** Drops everything and loads the seed again (the same file as at start). */
    public synchronized void reload() throws IOException {
        collections.clear();
        objects.clear();
        fill(seedPath);
    }

    private synchronized void fill(String seedPath) throws IOException {
        this.seedPath = seedPath;
        Store store = this;
        JsonObject seed;
        Path path = Paths.get(seedPath);
        if (Files.exists(path)) {
            try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                seed = JsonParser.parseReader(r).getAsJsonObject();
            }
        } else {
            InputStream in = Store.class.getResourceAsStream("/seed.json");
            if (in == null) {
                throw new IOException("Seed file not found: " + seedPath);
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                seed = JsonParser.parseReader(r).getAsJsonObject();
            }
        }
        if (seed.has("_referenceTime")) {
            shiftTimes(seed, System.currentTimeMillis() - seed.get("_referenceTime").getAsLong());
        }
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (e.getValue().isJsonArray()) {
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement el : e.getValue().getAsJsonArray()) {
                    list.add(el.getAsJsonObject());
                }
                store.collections.put(e.getKey(), list);
            } else if (e.getValue().isJsonObject()) {
                store.objects.put(e.getKey(), e.getValue().getAsJsonObject());
            }
        }
    }

    /** Replaces a text in every string value (the seed's {server} placeholder becomes the server's URL). */
    public synchronized void replaceText(String from, String to) {
        for (List<JsonObject> list : collections.values()) {
            for (JsonObject o : list) {
                replaceText(o, from, to);
            }
        }
        for (JsonObject o : objects.values()) {
            replaceText(o, from, to);
        }
    }

    private static void replaceText(JsonElement e, String from, String to) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                JsonElement v = m.getValue();
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().contains(from)) {
                    m.setValue(new com.google.gson.JsonPrimitive(v.getAsString().replace(from, to)));
                } else {
                    replaceText(v, from, to);
                }
            }
        } else if (e.isJsonArray()) {
            for (JsonElement v : e.getAsJsonArray()) {
                replaceText(v, from, to);
            }
        }
    }

    /** Moves every epoch-millis number (years 2001..2286) by the offset, so seeded events stay recent. */
    private static void shiftTimes(JsonElement e, long offset) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                JsonElement v = m.getValue();
                if (isEpochMillis(v)) {
                    m.setValue(new com.google.gson.JsonPrimitive(v.getAsLong() + offset));
                } else {
                    shiftTimes(v, offset);
                }
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                if (isEpochMillis(a.get(i))) {
                    a.set(i, new com.google.gson.JsonPrimitive(a.get(i).getAsLong() + offset));
                } else {
                    shiftTimes(a.get(i), offset);
                }
            }
        }
    }

    private static boolean isEpochMillis(JsonElement v) {
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) {
            return false;
        }
        double d = v.getAsDouble();
        return d >= 1e12 && d < 1e13 && d == Math.rint(d);
    }

    public synchronized List<JsonObject> all(String collection) {
        return new ArrayList<>(collections.computeIfAbsent(collection, k -> new ArrayList<>()));
    }

    public synchronized List<JsonObject> where(String collection, Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : collections.computeIfAbsent(collection, k -> new ArrayList<>())) {
            if (filter.test(o)) {
                out.add(o);
            }
        }
        return out;
    }

    /** The first record whose field (compared as text, case-insensitive) equals value. */
    public synchronized JsonObject find(String collection, String field, Object value) {
        if (value == null) {
            return null;
        }
        for (JsonObject o : collections.computeIfAbsent(collection, k -> new ArrayList<>())) {
            if (o.has(field) && !o.get(field).isJsonNull() && text(o.get(field)).equalsIgnoreCase(String.valueOf(value))) {
                return o;
            }
        }
        return null;
    }

    public synchronized JsonObject add(String collection, JsonObject record) {
        collections.computeIfAbsent(collection, k -> new ArrayList<>()).add(record);
        return record;
    }

    /** Removes the records whose field equals value; returns how many went. */
    public synchronized int remove(String collection, String field, Object value) {
        List<JsonObject> list = collections.computeIfAbsent(collection, k -> new ArrayList<>());
        int before = list.size();
        list.removeIf(o -> o.has(field) && !o.get(field).isJsonNull() && text(o.get(field)).equalsIgnoreCase(String.valueOf(value)));
        return before - list.size();
    }

    /** Copies every field of changes onto the record (a null value clears it). */
    public synchronized JsonObject merge(JsonObject record, JsonObject changes) {
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            record.add(e.getKey(), e.getValue());
        }
        return record;
    }

    public synchronized JsonObject object(String name) {
        return objects.computeIfAbsent(name, k -> new JsonObject());
    }

    /** A new numeric id, unique in this run. */
    public long nextId() {
        return ids.incrementAndGet();
    }

    public static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        return a;
    }
}
