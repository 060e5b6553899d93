// Stand-in for the app's back end (not the real service): the phone trip engine's (mopho) event
// upload. The engine identifies itself by the paired device's serial number, not by a login.
package fleetserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class MophoApi implements Area {

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // POST v3/mopho/events.json {serialNum, appId, dataList: [trip events]} -> the tracking
        // thresholds {trackON, trackOFF (minutes), speedingThreshold (km/h), idlingThreshold (minutes)}
        r.open("POST", "fleet-ws", "v3/mopho/events.json", c -> {
            JsonObject body = c.jsonObject();
            String serial = Lists.text(body, "serialNum");
            if (serial == null || serial.isEmpty()) {
                return Reply.error(400, "INVALID_SERIAL", "serialNum is required");
            }
            if (body.has("dataList") && body.get("dataList").isJsonArray()) {
                for (JsonElement e : body.getAsJsonArray("dataList")) {
                    JsonObject event = e.getAsJsonObject().deepCopy();
                    event.addProperty("serialNum", serial);
                    store.add("mophoEvents", event);
                }
            }
            JsonObject thresholds = store.object("mophoThresholds");
            JsonObject o = new JsonObject();
            o.addProperty("trackON", thresholds.has("trackON") ? thresholds.get("trackON").getAsInt() : 1);
            o.addProperty("trackOFF", thresholds.has("trackOFF") ? thresholds.get("trackOFF").getAsInt() : 60);
            o.addProperty("speedingThreshold", thresholds.has("speedingThreshold") ? thresholds.get("speedingThreshold").getAsInt() : 105);
            o.addProperty("idlingThreshold", thresholds.has("idlingThreshold") ? thresholds.get("idlingThreshold").getAsInt() : 5);
            return Reply.json(200, o);
        });
    }
}
