// Stand-in for the app's back end (not the real service): the hourly profile sync, landing tile,
// usage events, contact-us feedback, generic mobile messages, panic alerts and coaching courses.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public final class ProfileApi implements Area {

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // POST v3/profile/info.json {lastSyncTime, averageDays, jobLastSyncTime, workFlowSyncTime, contactLastSyncTime}
        r.on("POST", "*", "v3/profile/info.json", c -> {
            store.object("pendingSync").remove(c.userId());
            return Reply.data(profileInfo(store, c));
        });

        // PATCH v3/users/landing/tile/{userId}.json?landingTile=TAG
        r.on("PATCH", "fleet-ws", "v3/users/landing/tile/{file}", c -> {
            String userId = stripJson(c.param("file"));
            if (!userId.equalsIgnoreCase(c.userId())) {
                return Reply.error(403, "403", "Not your profile");
            }
            c.user.addProperty("landingTile", c.param("landingTile"));
            touch(c.user);
            return Reply.data(new JsonObject());
        });

        // POST v1/mobileevents/capture.json: JSON array of usage events.
        r.on("POST", "fleet-ws", "v1/mobileevents/capture.json", c -> {
            JsonElement body = c.jsonOrNull();
            int count = 0;
            if (body != null && body.isJsonArray()) {
                for (JsonElement e : body.getAsJsonArray()) {
                    if (e.isJsonObject()) {
                        JsonObject event = e.getAsJsonObject().deepCopy();
                        event.addProperty("receivedFrom", c.userId());
                        store.add("mobileEvents", event);
                        count++;
                    }
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("saved", count);
            return Reply.feed("resultFeed", o);
        });

        // POST v1/feedback.json form: ccEmail, topic, comment
        r.on("POST", "fleet-ws", "v1/feedback.json", c -> {
            if (c.param("comment", "").trim().isEmpty()) {
                return Reply.feedError("resultFeed", 400, "Comment is required");
            }
            JsonObject fb = new JsonObject();
            fb.addProperty("id", String.valueOf(store.nextId()));
            fb.addProperty("userId", c.userId());
            fb.addProperty("topic", c.param("topic"));
            fb.addProperty("ccEmail", c.param("ccEmail"));
            fb.addProperty("comment", c.param("comment"));
            fb.addProperty("time", System.currentTimeMillis());
            store.add("feedback", fb);
            JsonObject o = new JsonObject();
            o.addProperty("message", "Thank you. Your feedback has been sent.");
            return Reply.feed("resultFeed", o);
        });

        // POST v3/mobilemessage.json {messageType, data}
        r.on("POST", "fleet-ws", "v3/mobilemessage.json", c -> {
            JsonObject m = c.jsonObject().deepCopy();
            m.addProperty("id", String.valueOf(store.nextId()));
            m.addProperty("userId", c.userId());
            m.addProperty("receivedAt", System.currentTimeMillis());
            store.add("mobileMessages", m);
            JsonObject o = new JsonObject();
            o.add("id", m.get("id"));
            return Reply.data(o);
        });

        // POST v3/panic.json {time, location}: raises a panic alert; reply {id (location store id), alertId}.
        r.on("POST", "fleet-ws", "v3/panic.json", c -> {
            JsonObject body = c.jsonObject();
            JsonObject alert = new JsonObject();
            String locationId = String.valueOf(store.nextId());
            alert.addProperty("id", locationId);
            alert.addProperty("alertId", String.valueOf(store.nextId()));
            alert.addProperty("locationStoreId", locationId);
            alert.addProperty("alertType", 22);
            alert.addProperty("alertName", "Panic");
            alert.addProperty("priority", "HIGH");
            alert.addProperty("alertTime", body.has("time") ? body.get("time").getAsLong() : System.currentTimeMillis());
            alert.addProperty("driverId", c.userId());
            alert.addProperty("driverName", Store.text(c.user.get("fullName")));
            alert.addProperty("userId", c.userId());
            alert.addProperty("acknowledgedAt", 0);
            if (body.has("location") && body.get("location").isJsonObject()) {
                JsonObject loc = body.getAsJsonObject("location");
                copyNumber(loc, "latitude", alert, "lat");
                copyNumber(loc, "longitude", alert, "lng");
            }
            store.add("alerts", alert);
            JsonObject o = new JsonObject();
            o.add("id", alert.get("id"));
            o.add("alertId", alert.get("alertId"));
            return Reply.data(o);
        });

        // GET v3/courses.json: the user's coaching courses.
        r.on("GET", "fleet-ws", "v3/courses.json", c -> Reply.data(Store.array(
                store.where("courses", o -> c.userId().equals(Store.text(o.get("userId")))))));
    }

    static JsonObject profileInfo(Store store, Call c) {
        long now = System.currentTimeMillis();
        JsonObject body = c.jsonObject();
        long lastSync = longOf(body, "lastSyncTime");
        JsonObject user = c.user;
        JsonObject customer = store.find("customers", "customerId", Store.text(user.get("customerId")));
        JsonObject o = new JsonObject();
        o.addProperty("generatedAtInMillis", now);
        if (customer != null) {
            o.add("customerName", customer.get("customerName"));
            o.add("countryName", customer.get("countryName"));
            o.add("countryId", customer.get("countryId"));
            o.add("subscribedBasePackage", customer.get("subscribedBasePackage"));
            o.add("hoo", customer.get("hoo"));
        }
        JsonElement tile = user.has("landingTile") ? user.get("landingTile")
                : customer == null ? null : customer.get("landingTile");
        if (tile != null) {
            o.add("landingTile", tile);
        }

        JsonObject profile = new JsonObject();
        JsonObject score = store.find("scores", "userId", Store.text(user.get("id")));
        if (score != null) {
            profile.add("fleetScore", score.get("fleetScore"));
        }
        String uid = Store.text(user.get("id"));
        profile.addProperty("pendingRewardCount", store.where("rewards", w -> uid.equals(Store.text(w.get("userId")))
                && "PENDING".equals(Store.text(w.get("status")))).size());
        profile.addProperty("processedRewardCount", store.where("rewards", w -> uid.equals(Store.text(w.get("userId")))
                && !"PENDING".equals(Store.text(w.get("status")))).size());
        JsonObject vehicle = store.find("trackees", "userId", uid);
        if (vehicle != null && vehicle.has("serialNum")) {
            profile.add("deviceSerialNum", vehicle.get("serialNum"));
        }
        o.add("profileInfo", profile);

        // Privileges of the user's role and the customer's preferences, as {k, v} rows.
        JsonArray privileges = new JsonArray();
        JsonObject byRole = store.object("privileges");
        JsonElement granted = byRole.get(Store.text(user.get("roleId")));
        if (granted != null && granted.isJsonArray()) {
            for (JsonElement p : granted.getAsJsonArray()) {
                privileges.add(kv(p.getAsString(), "true"));
            }
        }
        o.add("privileges", privileges);
        JsonArray preferences = new JsonArray();
        if (customer != null && customer.has("preferences")) {
            for (Map.Entry<String, JsonElement> e : customer.getAsJsonObject("preferences").entrySet()) {
                preferences.add(kv(e.getKey(), Store.text(e.getValue())));
            }
        }
        o.add("preferences", preferences);

        // The reward brands a driver can redeem for: {brandId: {brandName, supportedAmounts}}.
        JsonObject brands = new JsonObject();
        for (JsonObject b : store.all("rewardBrands")) {
            JsonObject def = new JsonObject();
            def.add("brandName", b.get("brand"));
            def.add("supportedAmounts", b.get("supportedAmounts"));
            brands.add(Store.text(b.get("brandId")), def);
        }
        o.add("rewardsBrands", brands);

        JsonObject trackMe = TrackMeApi.activeLink(store, uid);
        if (trackMe != null) {
            o.add("trackMe", trackMe);
        }

        // Job deltas since the app's last sync times.
        long jobSince = longOf(body, "jobLastSyncTime");
        long workflowSince = longOf(body, "workFlowSyncTime");
        long contactSince = longOf(body, "contactLastSyncTime");
        o.addProperty("jobUpdated", changedSince(store.all("jobs"), jobSince) || deleted(store, "jobs", jobSince).size() > 0 ? 1 : 0);
        o.addProperty("workFlowUpdated", changedSince(store.all("jobWorkflows"), workflowSince) ? 1 : 0);
        o.addProperty("contactUpdated", changedSince(store.all("jobContacts"), contactSince) ? 1 : 0);
        o.add("deletedJobs", deleted(store, "jobs", jobSince));
        o.add("deletedContacts", deleted(store, "jobContacts", contactSince));
        o.add("deletedWorkFlow", deleted(store, "jobWorkflows", workflowSince));
        if (lastSync > 0) {
            o.addProperty("lastSyncTime", lastSync);
        }
        return o;
    }

    /** Marks the user's profile as changed by someone else: their next request is answered with FPS: 1. */
    static void requestSync(Store store, String userId) {
        store.object("pendingSync").addProperty(userId, System.currentTimeMillis());
    }

    static JsonObject kv(String k, String v) {
        JsonObject o = new JsonObject();
        o.addProperty("k", k);
        o.addProperty("v", v);
        return o;
    }

    /** Records without an updatedAt count as changed only for a first sync (since 0). */
    static boolean changedSince(List<JsonObject> records, long since) {
        if (since <= 0) {
            return !records.isEmpty();
        }
        for (JsonObject o : records) {
            if (o.has("updatedAt") && o.get("updatedAt").getAsLong() > since) {
                return true;
            }
        }
        return false;
    }

    /** Ids of records of a collection deleted after the given time. */
    static JsonArray deleted(Store store, String collection, long since) {
        JsonArray ids = new JsonArray();
        for (JsonObject d : store.where("deleted", o -> collection.equals(Store.text(o.get("collection")))
                && o.get("time").getAsLong() > since)) {
            ids.add(d.get("id"));
        }
        return ids;
    }

    /** Notes a deletion so that a later sync reports it. */
    static void noteDeleted(Store store, String collection, String id) {
        JsonObject d = new JsonObject();
        d.addProperty("collection", collection);
        d.addProperty("id", id);
        d.addProperty("time", System.currentTimeMillis());
        store.add("deleted", d);
    }

    static void touch(JsonObject record) {
        record.addProperty("updatedAt", System.currentTimeMillis());
    }

    static long longOf(JsonObject o, String key) {
        try {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0L;
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    static String stripJson(String s) {
        return s == null ? "" : s.endsWith(".json") ? s.substring(0, s.length() - 5) : s;
    }

    static void copyNumber(JsonObject from, String key, JsonObject to, String as) {
        if (from.has(key) && !from.get(key).isJsonNull()) {
            to.add(as, from.get(key));
        }
    }
}
