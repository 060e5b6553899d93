// Stand-in for the app's back end (not the real service): TrackMe share links (create, keep
// alive, alive check, expire) and the page a link opens.
package fleetserver;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

public final class TrackMeApi implements Area {

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // POST v3/trackme/create {userId, time, ttl (seconds), destLatitude, destLongitude}
        r.on("POST", "fleet-ws", "v3/trackme/create", c -> {
            JsonObject body = c.jsonObject();
            JsonObject link = body.deepCopy();
            String token = UUID.randomUUID().toString().replace("-", "");
            link.addProperty("token", token);
            link.addProperty("userId", c.userId());
            link.addProperty("customerId", Store.text(c.user.get("customerId")));
            if (!link.has("time")) {
                link.addProperty("time", System.currentTimeMillis());
            }
            link.addProperty("ttl", body.has("ttl") ? body.get("ttl").getAsLong() : 3600L);
            link.addProperty("url", c.serverUrl() + "fleet-web/trackme/" + token);
            store.add("trackMeLinks", link);
            JsonObject o = new JsonObject();
            o.add("token", link.get("token"));
            o.add("url", link.get("url"));
            return Reply.data(o);
        });
        // POST v3/trackme/keepalive.json form token, noOfSeconds: extends the link.
        r.on("POST", "fleet-ws", "v3/trackme/keepalive.json", c -> {
            JsonObject link = store.find("trackMeLinks", "token", c.param("token"));
            if (link == null || !alive(link)) {
                return Reply.error(404, "404", "Link expired");
            }
            link.addProperty("ttl", link.get("ttl").getAsLong() + c.longParam("noOfSeconds", 0));
            return Reply.data(new JsonObject());
        });
        // GET v3/trackme/alive/{customerId}/{token}
        r.on("GET", "fleet-ws", "v3/trackme/alive/{customerId}/{token}", c -> {
            JsonObject link = store.find("trackMeLinks", "token", c.param("token"));
            JsonObject o = new JsonObject();
            o.addProperty("alive", link != null && alive(link) && c.param("customerId").equals(Store.text(link.get("customerId"))));
            return Reply.data(o);
        });
        // DELETE v3/trackme/expire/{token}
        r.on("DELETE", "fleet-ws", "v3/trackme/expire/{token}", c -> {
            store.remove("trackMeLinks", "token", c.param("token"));
            return Reply.data(new JsonObject());
        });
        // The shared page: the sharer's last known position while the link lives.
        r.open("GET", "fleet-web", "trackme/{token}", c -> {
            JsonObject link = store.find("trackMeLinks", "token", c.param("token"));
            if (link == null || !alive(link)) {
                return Reply.error(404, "404", "Link expired");
            }
            JsonObject o = new JsonObject();
            o.add("userId", link.get("userId"));
            JsonObject vehicle = store.find("trackees", "userId", Store.text(link.get("userId")));
            if (vehicle != null) {
                o.add("latitude", vehicle.get("latitude"));
                o.add("longitude", vehicle.get("longitude"));
            }
            o.add("destLatitude", link.get("destLatitude"));
            o.add("destLongitude", link.get("destLongitude"));
            return Reply.data(o);
        });
    }

    static boolean alive(JsonObject link) {
        return link.get("time").getAsLong() + link.get("ttl").getAsLong() * 1000 > System.currentTimeMillis();
    }

    /** The user's live link for the profile sync: {url, token, time, ttl}, or null. */
    static JsonObject activeLink(Store store, String userId) {
        List<JsonObject> links = store.where("trackMeLinks", l -> userId.equals(Store.text(l.get("userId"))) && alive(l));
        if (links.isEmpty()) {
            return null;
        }
        JsonObject l = links.get(links.size() - 1);
        JsonObject o = new JsonObject();
        o.add("url", l.get("url"));
        o.add("token", l.get("token"));
        o.add("time", l.get("time"));
        o.add("ttl", l.get("ttl"));
        return o;
    }
}
