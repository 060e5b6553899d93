// Stand-in for the app's back end (not the real service): alert notifications, acknowledgement
// and per-device alert sounds.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class AlertsApi implements Area {

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // POST v3/notifications.json {startTime, endTime, alertType, sendMobileNotification}
        r.on("POST", "fleet-ws", "v3/notifications.json", c -> {
            JsonObject body = c.jsonObject();
            long from = body.has("startTime") ? body.get("startTime").getAsLong() : 0L;
            long to = body.has("endTime") ? body.get("endTime").getAsLong() : Long.MAX_VALUE;
            String types = Lists.text(body, "alertType");
            String uid = c.userId();
            boolean admin = UsersApi.canManage(c);
            return Reply.data(Store.array(store.where("alerts", a -> {
                long t = ProfileApi.longOf(a, "alertTime");
                boolean mine = admin || uid.equals(Lists.text(a, "driverId")) || isRecipient(a, uid);
                boolean typeOk = types == null || types.isEmpty()
                        || ("," + types + ",").contains("," + Lists.text(a, "alertType") + ",");
                return mine && typeOk && t >= from && t <= to;
            })));
        });
        // POST v3/alerts/{alertId}/{locationStoreId}/ack.json
        r.on("POST", "fleet-ws", "v3/alerts/{alertId}/{locationStoreId}/ack.json", c -> {
            JsonObject alert = null;
            for (JsonObject a : store.where("alerts", a -> c.param("alertId").equals(Lists.text(a, "alertId"))
                    && c.param("locationStoreId").equals(Lists.text(a, "locationStoreId")))) {
                alert = a;
            }
            if (alert == null) {
                throw ApiException.notFound("Alert");
            }
            long now = System.currentTimeMillis();
            JsonArray recipients = alert.has("recipients") ? alert.getAsJsonArray("recipients") : new JsonArray();
            JsonObject me = null;
            for (JsonElement e : recipients) {
                if (c.userId().equals(Lists.text(e.getAsJsonObject(), "userId"))) {
                    me = e.getAsJsonObject();
                }
            }
            if (me == null) {
                me = new JsonObject();
                me.addProperty("userId", c.userId());
                recipients.add(me);
                alert.add("recipients", recipients);
            }
            if (ProfileApi.longOf(me, "acknowledgedAt") <= 0) {
                me.addProperty("acknowledgedAt", now);
                me.addProperty("acknowledgedBy", c.userId());
                me.add("acknowledgerUserName", c.user.get("userName"));
                alert.addProperty("acknowledgedAt", now);
                alert.addProperty("acknowledgedBy", c.userId());
                alert.add("acknowledgerUserName", c.user.get("userName"));
            }
            return Reply.data(new JsonObject());
        });
        // GET v3/alerts/alertSounds?serialNumber=: sound settings of the device's alerts.
        r.on("GET", "fleet-ws", "v3/alerts/alertSounds", c -> {
            JsonObject device = store.find("devices", "serialNum", c.param("serialNumber"));
            if (device == null) {
                return Reply.error(200, "1017", "Unknown device");
            }
            return Reply.data(Store.array(store.where("alertSounds",
                    s -> !s.has("deviceTypeId") || s.get("deviceTypeId").equals(device.get("deviceTypeId")))));
        });
    }

    static boolean isRecipient(JsonObject alert, String userId) {
        if (!alert.has("recipients")) {
            return false;
        }
        for (JsonElement e : alert.getAsJsonArray("recipients")) {
            if (userId.equals(Lists.text(e.getAsJsonObject(), "userId"))) {
                return true;
            }
        }
        return false;
    }
}
