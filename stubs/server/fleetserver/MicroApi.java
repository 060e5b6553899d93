// Stand-in for the app's back end (not the real service): the micro-service calls the app makes
// with Volley and raw requests (plain JSON, no envelope): impact events and crash feedback, push
// token registration, device validation, coaching-video email, session snapshots, service
// history and types, the latest app version, hardware orders, and violations with their fleet comparison.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MicroApi implements Area {

    static final String BASE = "fleet-ws";
    static final int DEVICES = 1, PACKAGES = 2, REPLACEMENT = 3, CABLES = 4;

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // GET make_it_faster/afm/impact-events/list?userId=&fromTime=&toTime= -> {impactEvents}
        r.on("GET", BASE, "make_it_faster/afm/impact-events/list", c -> {
            long from = c.longParam("fromTime", 0);
            long to = c.longParam("toTime", Long.MAX_VALUE);
            JsonObject o = new JsonObject();
            o.add("impactEvents", Store.array(store.where("impactEvents", e -> c.param("userId", "").equals(Lists.text(e, "userId"))
                    && ProfileApi.longOf(e, "eventTime") >= from && ProfileApi.longOf(e, "eventTime") <= to)));
            return Reply.json(200, o);
        });
        // POST make_it_faster/afm/impact-events/feedback {eventId, isCrash, driverId, feedbackTime, comments} -> {feedback: [{eventId, feedbackId}]}
        r.on("POST", BASE, "make_it_faster/afm/impact-events/feedback", c -> {
            JsonObject body = c.jsonObject();
            JsonObject event = store.find("impactEvents", "eventId", Lists.text(body, "eventId"));
            if (event == null) {
                return Reply.json(404, new JsonObject());
            }
            event.addProperty("isFeedbackSubmitted", 1);
            event.add("comments", body.get("comments"));
            event.add("isCrash", body.get("isCrash"));
            JsonObject entry = new JsonObject();
            entry.add("eventId", event.get("eventId"));
            entry.addProperty("feedbackId", (int) store.nextId());
            return Reply.json(200, SafetyCamApi.wrap("feedback", entry));
        });
        // POST make_it_faster/notification-token (headers User-Auth, Forward-URL): the device's push registration.
        r.on("POST", BASE, "make_it_faster/notification-token", c -> {
            JsonObject info = c.jsonObject().deepCopy();
            store.remove("pushTokens", "userId", c.userId());
            info.addProperty("userId", c.userId());
            info.addProperty("registeredAt", System.currentTimeMillis());
            store.add("pushTokens", info);
            return Reply.json(200, SafetyCamApi.wrap("response", SafetyCamApi.message("Registered")));
        });
        // GET make_it_faster/afm/trackee/device?serialNum=&customerId= -> {results: [device + vehicle]}; an empty body
        // when the customer has no device of that serial.
        r.on("GET", BASE, "make_it_faster/afm/trackee/device", c -> {
            JsonArray results = new JsonArray();
            JsonObject d = store.find("devices", "serialNum", c.param("serialNum"));
            if (d == null || !d.get("customerId").getAsString().equals(c.param("customerId", Lists.text(c.user, "customerId")))) {
                return new Reply(200, new byte[0], "application/json");
            }
            JsonObject o = new JsonObject();
            o.add("dvcTypeId", d.get("deviceTypeId"));
            o.add("vendorId", d.get("deviceVendorId"));
            o.add("serialNumber", d.get("serialNum"));
            o.add("groupId", d.get("groupId"));
            o.add("groupName", d.get("groupName"));
            JsonObject v = TripsMapsApi.trackee(store, Lists.text(d, "vehicleId"));
            o.addProperty("odo_support", v != null && v.has("odo_support") && v.get("odo_support").getAsBoolean());
            o.addProperty("fuelTypeId", 0);
            if (v != null) {
                o.add("vehicleId", v.get("trackeeId"));
                o.add("vehicleName", v.get("name"));
                o.add("make", v.get("make"));
                o.add("model", v.get("model"));
                o.add("year", v.get("year"));
                o.add("licensePlate", v.get("licensePlateNo"));
                o.add("assetNumber", v.get("assetno"));
                o.add("driverId", v.get("userId"));
                o.add("vin", v.get("vin"));
                o.add("odometer", v.get("vehicleDeviceCurrentodoReading"));
                o.add("costPerMile", v.get("costPerMile"));
                o.add("fuelTypeId", v.get("fuelTypeId"));
                o.add("vehicleType", v.get("vehicleTypeId"));
            }
            results.add(o);
            JsonObject reply = new JsonObject();
            reply.add("results", results);
            return Reply.json(200, reply);
        });
        // POST make_it_faster/afm/coach/email-link {coachingName, coachingType, emailId, userId, username, videoLink}
        r.on("POST", BASE, "make_it_faster/afm/coach/email-link", c -> {
            JsonObject body = c.jsonObject();
            String to = Lists.text(body, "emailId");
            if (to == null || !to.contains("@")) {
                return Reply.json(400, SafetyCamApi.wrap("response", SafetyCamApi.message("Invalid email")));
            }
            JsonObject mail = new JsonObject();
            mail.addProperty("to", to);
            mail.addProperty("subject", "Coaching video: " + Lists.text(body, "coachingName"));
            mail.add("link", body.get("videoLink"));
            mail.addProperty("time", System.currentTimeMillis());
            // The stub sends no mail: it only appends the message to the outbox collection, yet
            // still replies that the email was sent.
            store.add("outbox", mail);
            return Reply.json(200, SafetyCamApi.wrap("response", SafetyCamApi.message("Email sent successfully")));
        });
        // POST make_it_faster/afm/session/snapshot (one app-session record)
        r.on("POST", BASE, "make_it_faster/afm/session/snapshot", c -> {
            JsonObject s = c.jsonObject().deepCopy();
            s.addProperty("userId", c.userId());
            store.add("sessionSnapshots", s);
            return Reply.json(200, SafetyCamApi.wrap("response", SafetyCamApi.message("Saved")));
        });
        // GET make_it_faster/afm/maintenance/service-history?userId=|vehicleId= -> {serviceHistory}
        r.on("GET", BASE, "make_it_faster/afm/maintenance/service-history", c -> {
            String userId = c.param("userId");
            String vehicleId = c.param("vehicleId");
            JsonObject o = new JsonObject();
            o.add("serviceHistory", Store.array(store.where("serviceHistory", h -> (userId != null && userId.equals(Lists.text(h, "createdById")))
                    || (vehicleId != null && vehicleId.equals(Lists.text(h, "vehicleId"))))));
            return Reply.json(200, o);
        });
        // GET make_it_faster/afm/maintenance/service-type?customerId= -> {serviceTypes}
        r.on("GET", BASE, "make_it_faster/afm/maintenance/service-type", c -> {
            JsonObject o = new JsonObject();
            // The stub ignores the customerId the route takes and returns every stored service
            // type to any caller.
            o.add("serviceTypes", Store.array(store.all("serviceTypes")));
            return Reply.json(200, o);
        });

        // GET make_it_faster/afm/app/version?platform=android&versionCode= -> {versionCode, versionName, forceUpdate}:
        // the latest published version; an update is forced when the caller is below the minimum.
        r.on("GET", BASE, "make_it_faster/afm/app/version", c -> {
            JsonObject latest = store.object("appVersions").getAsJsonObject(c.param("platform", "android"));
            if (latest == null) {
                return Reply.json(404, SafetyCamApi.message("Unknown platform"));
            }
            int mine = c.intParam("versionCode", 0);
            JsonObject o = new JsonObject();
            o.add("versionCode", latest.get("versionCode"));
            o.add("versionName", latest.get("versionName"));
            o.addProperty("forceUpdate", latest.get("forceUpdate").getAsBoolean()
                    || mine < latest.get("minimumVersionCode").getAsInt());
            return Reply.json(200, o);
        });

        // Hardware orders: {buyMore: [...]}.
        r.on("GET", BASE, "make_it_faster/buy-more/order-detail", c -> {
            JsonObject order = store.find("orders", "orderId", c.param("orderId"));
            JsonArray a = new JsonArray();
            if (order != null && c.userId().equals(Lists.text(order, "userId"))) {
                a.add(order);
            }
            return buyMore(a);
        });
        r.on("GET", BASE, "make_it_faster/buy-more/order-status", c ->
                buyMore(Store.array(store.where("orders", o -> c.param("userId", "").equals(Lists.text(o, "userId"))))));
        r.on("GET", BASE, "make_it_faster/buy-more/packages", c -> buyMore(Store.array(store.all("servicePackages"))));
        r.on("POST", BASE, "make_it_faster/buy-more/cables", c -> placeOrder(store, c, CABLES));
        r.on("POST", BASE, "make_it_faster/buy-more/devices", c -> placeOrder(store, c, DEVICES));
        r.on("POST", BASE, "make_it_faster/buy-more/packages", c -> placeOrder(store, c, PACKAGES));
        r.on("POST", BASE, "make_it_faster/buy-more/replace", c -> {
            JsonObject d = store.find("devices", "serialNum", Lists.text(c.jsonObject(), "defectiveSerialNum"));
            if (d == null || !UsersApi.sameCustomer(d, c)) {
                return buyMore(new JsonArray());
            }
            return placeOrder(store, c, REPLACEMENT);
        });
        // GET make_it_faster/buy-more/devices/validate?serialNum= -> {buyMore: [{deviceTypeId, serialNum, isValid}]}
        r.on("GET", BASE, "make_it_faster/buy-more/devices/validate", c -> {
            JsonObject d = store.find("devices", "serialNum", c.param("serialNum"));
            JsonObject v = new JsonObject();
            v.addProperty("serialNum", c.param("serialNum"));
            v.addProperty("deviceTypeId", d == null ? null : Lists.text(d, "deviceTypeId"));
            v.addProperty("isValid", d != null && UsersApi.sameCustomer(d, c));
            JsonArray a = new JsonArray();
            a.add(v);
            return buyMore(a);
        });

        // POST make_it_faster/afm/events {from, to, userId} -> {data: {violations: {PSLViolations, FMFViolations}}}: the user's own
        // as a driver, and those of the groups he administers.
        r.on("POST", BASE, "make_it_faster/afm/events", c -> {
            JsonObject body = c.jsonObject();
            JsonObject lists = new JsonObject();
            lists.add("PSLViolations", Store.array(strip(violations(store, body, "PSL", Lists.text(body, "userId")))));
            lists.add("FMFViolations", Store.array(strip(violations(store, body, "FMF", Lists.text(body, "userId")))));
            JsonObject data = new JsonObject();
            data.add("violations", lists);
            JsonObject o = new JsonObject();
            o.add("data", data);
            return Reply.json(200, o);
        });
        // POST make_it_faster/afm/events/counts {from, to, userId} -> {data: {PSLViolations, PSLGroupData, FMFViolations, FMFGroupData}}
        r.on("POST", BASE, "make_it_faster/afm/events/counts", c -> {
            JsonObject body = c.jsonObject();
            JsonObject data = new JsonObject();
            for (String type : new String[] {"PSL", "FMF"}) {
                data.add(type + "Violations", summary(violations(store, body, type, Lists.text(body, "userId"))));
                Map<String, List<JsonObject>> byGroup = new LinkedHashMap<>();
                for (JsonObject v : violations(store, body, type, null)) {
                    byGroup.computeIfAbsent(Lists.text(v, "groupId"), k -> new java.util.ArrayList<>()).add(v);
                }
                JsonArray groups = new JsonArray();
                for (Map.Entry<String, List<JsonObject>> e : byGroup.entrySet()) {
                    JsonObject g = summary(e.getValue());
                    g.addProperty("groupId", e.getKey());
                    groups.add(g);
                }
                data.add(type + "GroupData", groups);
            }
            JsonObject o = new JsonObject();
            o.add("data", data);
            return Reply.json(200, o);
        });
    }

    static Reply buyMore(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("buyMore", items);
        return Reply.json(200, o);
    }

    static Reply placeOrder(Store store, Call c, int requestType) {
        JsonObject body = c.jsonObject();
        JsonObject order = body.deepCopy();
        order.addProperty("orderId", "ORD-" + store.nextId());
        order.addProperty("requestTypeId", requestType);
        order.addProperty("orderStatus", "PLACED");
        order.addProperty("userId", c.userId());
        order.addProperty("updatedAt", System.currentTimeMillis());
        if (requestType == REPLACEMENT) {
            order.addProperty("quantity", 1); // one unit for the one defective serial the request names
        }
        if (requestType == PACKAGES && body.has("packages")) {
            int count = 0;
            JsonObject packages = new JsonObject();
            for (Map.Entry<String, JsonElement> e : body.getAsJsonObject("packages").entrySet()) { // package id -> quantity
                JsonObject p = store.find("servicePackages", "packageId", e.getKey());
                if (p == null) {
                    throw ApiException.notFound("Package");
                }
                packages.addProperty(Lists.text(p, "title"), Store.text(e.getValue()));
                count += e.getValue().getAsInt();
            }
            order.add("packages", packages);
            order.addProperty("packageCount", count);
        }
        store.add("orders", order);
        JsonObject o = new JsonObject();
        o.add("orderId", order.get("orderId"));
        JsonArray a = new JsonArray();
        a.add(o);
        return buyMore(a);
    }

    static List<JsonObject> violations(Store store, JsonObject body, String type, String userId) {
        long from = ProfileApi.longOf(body, "from");
        long to = body.has("to") ? ProfileApi.longOf(body, "to") : Long.MAX_VALUE;
        return store.where("violations", v -> type.equals(Lists.text(v, "type"))
                && (userId == null || userId.equals(Lists.text(v, "driverId")) || adminOf(store, userId, Lists.text(v, "groupId")))
                && ProfileApi.longOf(v, "violationTime") >= from && ProfileApi.longOf(v, "violationTime") <= to);
    }

    /** An administrator sees the violations of the groups he administers (a driver only his own). */
    static boolean adminOf(Store store, String userId, String groupId) {
        JsonObject g = store.find("groups", "groupId", groupId);
        return g != null && g.has("adminUsers") && g.getAsJsonArray("adminUsers").contains(new com.google.gson.JsonPrimitive(userId));
    }

    static List<JsonObject> strip(List<JsonObject> list) {
        List<JsonObject> out = new java.util.ArrayList<>();
        for (JsonObject v : list) {
            JsonObject o = v.deepCopy();
            o.remove("type");
            out.add(o);
        }
        return out;
    }

    static JsonObject summary(List<JsonObject> list) {
        java.util.Set<String> vehicles = new java.util.HashSet<>();
        for (JsonObject v : list) {
            vehicles.add(Lists.text(v, "vehicleId"));
        }
        JsonObject s = new JsonObject();
        s.addProperty("violationCount", list.size());
        s.addProperty("vehicleCount", vehicles.size());
        return s;
    }
}
