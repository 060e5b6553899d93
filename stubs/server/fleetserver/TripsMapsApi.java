// Stand-in for the app's back end (not the real service): trips, trip events and GPS, breadcrumbs,
// live map positions, last locations, device detail, landmarks and tags (list, tag a trip).
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TripsMapsApi implements Area {

    static final String[] EVENT_CATEGORIES = {"corneringEvent", "hardBraking", "overSpeeding", "suddenAcceleration",
            "collisionEvent", "idling", "extremeBraking", "mobileCallMade", "mobileCallReceived", "mobileSMSSent"};
    /** The breadcrumb event type and name of each of EVENT_CATEGORIES. */
    static final String[] EVENT_TYPES = {"CORNERING_MESSAGE", "HARD_BREAKING_MESSAGE", "OVER_SPEEDING_MESSAGE",
            "HARD_ACCELERATION_MESSAGE", "ACCIDENT_DETECTION", "IDLING_MESSAGE", "HARD_CORE_BRAKING_MESSAGE",
            "MOBILE_CALL_MADE", "MOBILE_CALL_RECEIVED", "MOBILE_SMS_SENT"};
    static final String[] EVENT_NAMES = {"Cornering", "Hard braking", "Over speeding", "Hard acceleration",
            "Collision", "Idling", "Extreme braking", "Call made", "Call received", "SMS sent"};

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // GET v3/trip.json?fromDate=&toDate=&vehicleId= : admins see any vehicle, drivers their own trips.
        r.on("GET", "fleet-ws", "v3/trip.json", c -> {
            long from = c.longParam("fromDate", 0);
            long to = c.longParam("toDate", Long.MAX_VALUE);
            String vehicleId = c.param("vehicleId");
            boolean admin = UsersApi.canManage(c);
            List<JsonObject> trips = store.where("trips", t -> ProfileApi.longOf(t, "tsTime") >= from && ProfileApi.longOf(t, "tsTime") <= to
                    && (vehicleId == null || vehicleId.equals(Lists.text(t, "vehicleId")))
                    && (admin || c.userId().equals(Lists.text(t, "userId"))));
            JsonArray a = new JsonArray();
            for (JsonObject t : trips) {
                JsonObject o = t.deepCopy();
                o.add("tags", tripTags(store, t));
                a.add(o);
            }
            return Reply.data(a);
        });
        // GET v2/trip/eventdetail.json?tripIds=a,b -> tripEventFeed {tripEventMap: {tripId: {category: [events]}}}
        r.on("GET", "fleet-ws", "v2/trip/eventdetail.json", c -> {
            JsonObject map = new JsonObject();
            for (String tripId : c.param("tripIds", "").split(",")) {
                if (tripId.isEmpty()) {
                    continue;
                }
                JsonObject struct = new JsonObject();
                for (String cat : EVENT_CATEGORIES) {
                    JsonArray events = new JsonArray();
                    for (JsonObject e : store.where("tripEvents", e -> tripId.equals(Lists.text(e, "tripId")) && cat.equals(Lists.text(e, "category")))) {
                        JsonObject o = e.deepCopy();
                        o.remove("tripId");
                        o.remove("category");
                        events.add(o);
                    }
                    struct.add(cat, events);
                }
                map.add(tripId, struct);
            }
            JsonObject feed = new JsonObject();
            feed.add("tripEventMap", map);
            return Reply.feed("tripEventFeed", feed);
        });
        // GET v3/reports/trip/location.json?trackeeId=&startTime=&endTime= -> [{time, address, lat, lon}]
        r.on("GET", "fleet-ws", "v3/reports/trip/location.json", c -> Reply.data(Store.array(
                gps(store, c.param("trackeeId"), c.longParam("startTime", 0), c.longParam("endTime", Long.MAX_VALUE)))));
        // GET v3/reports/breadcumbs.json?vehiclesId=&startTime=&endTime= -> [SafetyEvent]
        r.on("GET", "fleet-ws", "v3/reports/breadcumbs.json", c -> {
            JsonObject t = trackee(store, c.param("vehiclesId"));
            if (t == null) {
                throw ApiException.notFound("Vehicle");
            }
            // The vehicle's time zone: its driver's, else the caller's.
            JsonObject driver = store.find("users", "id", Lists.text(t, "userId"));
            JsonObject zone = store.find("timezones", "javaTzId", Lists.text(driver != null ? driver : c.user, "timeZone"));
            JsonArray a = new JsonArray();
            for (JsonObject p : breadcrumbs(store, t, c.longParam("startTime", 0), c.longParam("endTime", Long.MAX_VALUE))) {
                JsonObject e = new JsonObject();
                e.addProperty("timeZone", zone == null ? "UTC" : Lists.text(zone, "javaTzId"));
                e.addProperty("displayTimeZone", zone == null ? "UTC" : Lists.text(zone, "name"));
                e.add("trackeeId", t.get("trackeeId"));
                e.add("trackeeName", t.get("name"));
                e.add("trackeeTypeId", t.get("trackeeTypeId"));
                e.add("serialNum", t.get("serialNum"));
                e.add("deviceId", t.get("deviceId"));
                e.add("groupId", t.get("groupId"));
                e.add("groupName", t.get("groupName"));
                e.add("dateAndTime", p.get("time"));
                e.add("lat", p.get("lat"));
                e.add("lng", p.get("lon"));
                e.add("speed", p.get("speed"));
                e.add("address", p.get("address"));
                if (t.has("vehicleDeviceCurrentodoReading") && !t.get("vehicleDeviceCurrentodoReading").isJsonNull()) {
                    e.addProperty("odometerReading", Math.round(odometerAt(store, t, ProfileApi.longOf(p, "time"))));
                }
                for (String k : new String[] {"eventType", "eventName", "tripId", "hardbrakeInitialSpeed", "hardbrakeFinalSpeed",
                        "speedLimit", "overSpeedAverageSpeed", "overSpeedPeakSpeed"}) {
                    e.add(k, p.get(k));
                }
                a.add(e);
            }
            return Reply.data(a);
        });
        // POST v3/trackee/location.json?isMobile=true&startIndex=&limit= {groupIds, lastSyncTime} -> {locations, generatedAtInMillis, totalCount}
        r.on("POST", "fleet-ws", "v3/trackee/location.json", c -> {
            JsonObject body = c.jsonObject();
            Set<String> groups = null;
            String groupIds = Lists.text(body, "groupIds");
            if (groupIds != null && !groupIds.isEmpty()) {
                groups = new HashSet<>(Arrays.asList(groupIds.split(",")));
            }
            long since = ProfileApi.longOf(body, "lastSyncTime");
            List<JsonObject> all = new ArrayList<>();
            for (String coll : new String[] {"trackees", "assets"}) {
                for (JsonObject t : TrackeesApi.customerTrackees(store, c, coll)) {
                    if (!TrackeesApi.deleted(t) && (groups == null || groups.contains(Lists.text(t, "groupId")))
                            && (since <= 0 || ProfileApi.longOf(t, "lastContactDate") > since || ProfileApi.longOf(t, "updatedAt") > since)) {
                        all.add(location(store, t));
                    }
                }
            }
            int start = Math.max(0, c.intParam("startIndex", 0));
            JsonObject o = new JsonObject();
            o.add("locations", Store.array(Reply.page(all, start, c.intParam("limit", 0))));
            o.addProperty("generatedAtInMillis", System.currentTimeMillis());
            o.addProperty("totalCount", all.size());
            return Reply.data(o);
        });
        // GET v1/trackee/location/last.json?username= -> trackeeLocationFeed {trackeeLocations}
        r.on("GET", "fleet-ws", "v1/trackee/location/last.json", c -> {
            JsonObject user = store.find("users", "userName", c.param("username", Lists.text(c.user, "userName")));
            JsonArray a = new JsonArray();
            if (user != null) {
                JsonObject pairing = PairApi.active(store, "userId", Lists.text(user, "id"));
                JsonObject t = pairing == null ? null : store.find("trackees", "trackeeId", Lists.text(pairing, "vehicleId"));
                if (t != null) {
                    JsonObject l = new JsonObject();
                    l.add("trackeeId", t.get("trackeeId"));
                    l.add("name", t.get("name"));
                    l.add("lastLocation", t.get("address"));
                    l.add("time", t.get("lastContactDate"));
                    l.addProperty("eventType", "GPS_MESSAGE");
                    JsonObject geometry = new JsonObject();
                    geometry.addProperty("type", "Point");
                    JsonArray coordinates = new JsonArray();
                    coordinates.add(t.get("longitude"));
                    coordinates.add(t.get("latitude"));
                    geometry.add("coordinates", coordinates);
                    l.add("geometry", geometry);
                    a.add(l);
                }
            }
            JsonObject feed = new JsonObject();
            feed.add("trackeeLocations", a);
            return Reply.feed("trackeeLocationFeed", feed);
        });
        // GET v1/device/view.json?serialNum= -> deviceResponseVO {result: [device detail]}
        r.on("GET", "fleet-ws", "v1/device/view.json", c -> {
            JsonObject d = store.find("devices", "serialNum", c.param("serialNum"));
            if (d == null) {
                return Reply.feedError("deviceResponseVO", 404, "Device not found");
            }
            JsonObject o = d.deepCopy();
            // The app's device detail names the serial deviceSerialNumber.
            o.add("deviceSerialNumber", d.get("serialNum"));
            JsonObject t = trackee(store, Lists.text(d, "vehicleId"));
            if (t != null) {
                o.add("trackeeId", t.get("trackeeId"));
                o.add("lastContactDate", t.get("lastContactDate"));
                o.add("latitude", t.get("latitude"));
                o.add("longitude", t.get("longitude"));
                o.add("odometer", t.get("vehicleDeviceCurrentodoReading"));
            }
            JsonArray a = new JsonArray();
            a.add(o);
            JsonObject feed = new JsonObject();
            feed.add("result", a);
            return Reply.feed("deviceResponseVO", feed);
        });
        // GET v3/landmarks.json?lat=&lon=&radius= (radius in meters)
        r.on("GET", "fleet-ws", "v3/landmarks.json", c -> {
            double lat = Double.parseDouble(c.param("lat", "0"));
            double lon = Double.parseDouble(c.param("lon", "0"));
            double radiusKm = Double.parseDouble(c.param("radius", "10000")) / 1000.0;
            return Reply.data(Store.array(store.where("landmarks", l -> PairApi.km(lat, lon,
                    l.get("latitude").getAsDouble(), l.get("longitude").getAsDouble()) <= radiusKm)));
        });
        // GET v3/tags/info?fetchInactive=true&limit=&offset=&tagType=
        r.on("GET", "fleet-ws", "v3/tags/info", c -> {
            String type = c.param("tagType");
            boolean inactive = "true".equals(c.param("fetchInactive"));
            List<JsonObject> tags = store.where("tags", t -> UsersApi.sameCustomer(t, c)
                    && (type == null || type.equalsIgnoreCase(Lists.text(t, "tagType")))
                    && (inactive || t.get("active").getAsBoolean()));
            return Reply.data(Store.array(Reply.page(tags, c.intParam("offset", 0), c.intParam("limit", 0))));
        });
        // POST v1/tags/TRIP.json?afmTagEnable=true {entityTagResources: [{tripId, tagIds}]} -> tagAssociateFeed {tagAssociate: {id: error}}
        r.on("POST", "fleet-ws", "v1/tags/TRIP.json", c -> {
            JsonObject errors = new JsonObject();
            JsonObject body = c.jsonObject();
            JsonArray items = body.has("entityTagResources") ? body.getAsJsonArray("entityTagResources") : new JsonArray();
            for (JsonElement e : items) {
                JsonObject item = e.getAsJsonObject();
                String tripId = Lists.text(item, "tripId");
                JsonObject trip = store.find("trips", "id", tripId);
                if (trip == null) {
                    errors.addProperty(String.valueOf(tripId), "Trip " + tripId + " not found");
                    continue;
                }
                JsonArray ids = new JsonArray();
                for (JsonElement id : item.has("tagIds") ? item.getAsJsonArray("tagIds") : new JsonArray()) {
                    JsonObject tag = store.find("tags", "id", Store.text(id));
                    if (tag == null || !"TRIP".equalsIgnoreCase(Lists.text(tag, "tagType"))) {
                        errors.addProperty(Store.text(id), "Tag " + Store.text(id) + " cannot tag a trip");
                    } else {
                        ids.add(Store.text(id));
                    }
                }
                trip.add("tagIds", ids);
            }
            JsonObject feed = new JsonObject();
            feed.add("tagAssociate", errors);
            return Reply.feed("tagAssociateFeed", feed);
        });
    }

    static JsonObject trackee(Store store, String id) {
        JsonObject t = store.find("trackees", "trackeeId", id);
        return t != null ? t : store.find("assets", "trackeeId", id);
    }

    static List<JsonObject> gps(Store store, String trackeeId, long from, long to) {
        List<JsonObject> points = store.where("gps", p -> String.valueOf(trackeeId).equals(Lists.text(p, "trackeeId"))
                && ProfileApi.longOf(p, "time") >= from && ProfileApi.longOf(p, "time") <= to);
        points.sort(Comparator.comparingLong(p -> ProfileApi.longOf(p, "time")));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : points) {
            JsonObject o = p.deepCopy();
            o.remove("trackeeId");
            out.add(o);
        }
        return out;
    }

    /** The vehicle's GPS points and, among them, its trips' start, end and events and its speeding violations in the window, by time. */
    static List<JsonObject> breadcrumbs(Store store, JsonObject t, long from, long to) {
        List<JsonObject> points = gps(store, Lists.text(t, "trackeeId"), from, to);
        for (JsonObject p : points) {
            p.addProperty("eventType", "GPS_MESSAGE");
            p.addProperty("eventName", "GPS");
        }
        for (JsonObject trip : store.where("trips", trip -> Lists.text(t, "trackeeId").equals(Lists.text(trip, "vehicleId")))) {
            String tripId = Lists.text(trip, "id");
            points.add(point(trip, tripId, "ts", "TRIP_START_MESSAGE", "Trip start"));
            points.add(point(trip, tripId, "te", "TRIP_END_MESSAGE", "Trip end"));
            for (JsonObject e : store.where("tripEvents", e -> tripId.equals(Lists.text(e, "tripId")))) {
                int i = Arrays.asList(EVENT_CATEGORIES).indexOf(Lists.text(e, "category"));
                JsonObject p = new JsonObject();
                p.add("time", e.get("eventTimestamp"));
                for (String k : new String[] {"lat", "lon", "address"}) {
                    p.add(k, e.get(k));
                }
                p.add("speed", e.get("initialSpeed"));
                p.addProperty("hardbrakeInitialSpeed", Math.round(e.get("initialSpeed").getAsDouble()));
                p.addProperty("hardbrakeFinalSpeed", Math.round(e.get("finalSpeed").getAsDouble()));
                p.addProperty("eventType", i < 0 ? "GPS_MESSAGE" : EVENT_TYPES[i]);
                p.addProperty("eventName", i < 0 ? "GPS" : EVENT_NAMES[i]);
                p.addProperty("tripId", tripId);
                points.add(p);
            }
        }
        // Its speeding violations, as over-speeding events.
        for (JsonObject v : store.where("violations", v -> "PSL".equals(Lists.text(v, "type"))
                && Lists.text(t, "trackeeId").equals(Lists.text(v, "vehicleId")))) {
            JsonObject p = new JsonObject();
            p.add("time", v.get("violationTime"));
            p.add("lat", v.get("latitude"));
            p.add("lon", v.get("longitude"));
            p.add("address", v.get("address"));
            p.add("speed", v.get("vehicleSpeed"));
            p.addProperty("speedLimit", Math.round(v.get("postedSpeedLimit").getAsDouble()));
            p.addProperty("overSpeedAverageSpeed", Math.round(v.get("avgSpeed").getAsDouble()));
            p.addProperty("overSpeedPeakSpeed", Math.round(v.get("peakSpeed").getAsDouble()));
            p.addProperty("eventType", "OVER_SPEEDING_MESSAGE");
            p.addProperty("eventName", "Over speeding");
            points.add(p);
        }
        points.removeIf(p -> ProfileApi.longOf(p, "time") < from || ProfileApi.longOf(p, "time") > to);
        // At equal times a trip's start comes before its points, as a device sends them.
        points.sort(Comparator.<JsonObject>comparingLong(p -> ProfileApi.longOf(p, "time"))
                .thenComparing(p -> !"TRIP_START_MESSAGE".equals(Lists.text(p, "eventType"))));
        return points;
    }

    /** The vehicle's odometer at a time: its current reading less what its trips covered after that time (a trip under way in part, by its time). */
    static double odometerAt(Store store, JsonObject t, long time) {
        double odo = t.get("vehicleDeviceCurrentodoReading").getAsDouble();
        for (JsonObject trip : store.where("trips", trip -> Lists.text(t, "trackeeId").equals(Lists.text(trip, "vehicleId")))) {
            long start = ProfileApi.longOf(trip, "tsTime");
            long end = ProfileApi.longOf(trip, "teTime");
            if (end > time && trip.has("distanceTravelled")) {
                double after = time <= start || end <= start ? 1 : (double) (end - time) / (end - start);
                odo -= trip.get("distanceTravelled").getAsDouble() * after;
            }
        }
        return odo;
    }

    /** A trip's start ("ts") or end ("te") as a breadcrumb point. */
    static JsonObject point(JsonObject trip, String tripId, String end, String type, String name) {
        JsonObject p = new JsonObject();
        p.add("time", trip.get(end + "Time"));
        p.add("lat", trip.get(end + "Lat"));
        p.add("lon", trip.get(end + "Lon"));
        p.add("address", trip.get(end + "Address"));
        p.addProperty("speed", 0);
        p.addProperty("eventType", type);
        p.addProperty("eventName", name);
        p.addProperty("tripId", tripId);
        return p;
    }

    /** A trackee as the live map's Trackee row: position, driver and group. */
    static JsonObject location(Store store, JsonObject t) {
        JsonObject o = new JsonObject();
        o.add("trackeeId", t.get("trackeeId"));
        o.add("customerId", t.get("customerId"));
        o.add("trackeeName", t.get("name"));
        o.add("trackeeTypeId", t.get("trackeeTypeId"));
        o.add("deviceId", t.get("deviceId"));
        // An asset (trackee type 2) reports through an asset tracker (device type 6).
        o.add("deviceTypeId", t.has("deviceTypeId") ? t.get("deviceTypeId") : ProfileApi.longOf(t, "trackeeTypeId") == 2 ? new JsonPrimitive(6) : null);
        o.add("serialNum", t.get("serialNum"));
        o.add("licensePlateNo", t.get("licensePlateNo"));
        o.add("groupId", t.get("groupId"));
        o.add("groupName", t.get("groupName"));
        o.add("assetNo", t.get("assetno"));
        o.add("dateAndTime", t.get("lastContactDate"));
        o.add("lat", t.get("latitude"));
        o.add("lng", t.get("longitude"));
        // The GPS fix quality of the position (2 = not usable): a stored one, else 1 where there is a position.
        o.addProperty("fixQuality", t.has("fixQuality") ? t.get("fixQuality").getAsInt() : t.has("latitude") ? 1 : 0);
        o.add("speed", t.get("speed"));
        // The driving state (DrivingState ordinal) the app's filters and markers read for every
        // location: a stored one, else moving = ACTIVE (1), standing = IGNITION_OFF (0).
        o.addProperty("tripStateId", t.has("tripStateId") ? t.get("tripStateId").getAsInt()
                : ProfileApi.longOf(t, "speed") > 0 ? 1 : 0);
        // The last message's type (the default marker style's status icon); a plain position report.
        o.addProperty("eventType", t.has("eventType") ? Lists.text(t, "eventType") : "GPS_MESSAGE");
        o.add("bgColor", t.get("bgColor"));
        o.add("color", t.get("color"));
        JsonObject pairing = PairApi.active(store, "vehicleId", Lists.text(t, "trackeeId"));
        JsonObject driver = pairing == null ? null : store.find("users", "id", Lists.text(pairing, "userId"));
        if (driver != null) {
            o.add("userId", driver.get("id"));
            o.add("firstName", driver.get("firstName"));
            o.add("lastName", driver.get("lastName"));
            o.add("phoneNumber", driver.get("primaryContactNumber"));
            o.add("email", driver.get("email"));
        }
        return o;
    }

    static JsonArray tripTags(Store store, JsonObject trip) {
        JsonArray tags = new JsonArray();
        if (trip.has("tagIds")) {
            for (JsonElement id : trip.getAsJsonArray("tagIds")) {
                JsonObject tag = store.find("tags", "id", Store.text(id));
                if (tag != null) {
                    tags.add(tag);
                }
            }
        }
        return tags;
    }
}
