// Stand-in for the app's back end (not the real service): driver-vehicle pairing (pair, unpair
// by vehicle id, VIN or device serial), pairing history and the nearest vehicles.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

public final class PairApi implements Area {

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // POST v1/fleet/pairvehicle.json form vehicleId | vinNumber | deviceSerialNum, isUnPair, eventTime
        r.on("POST", "fleet-ws", "v1/fleet/pairvehicle.json", c -> {
            JsonObject vehicle = findVehicle(store, c);
            if (vehicle == null) {
                return Reply.feedError("vehiclePairInfoFeed", 400, "Vehicle not found");
            }
            String uid = c.userId();
            String vid = Lists.text(vehicle, "trackeeId");
            long time = c.longParam("eventTime", System.currentTimeMillis());
            if ("1".equals(c.param("isUnPair"))) {
                JsonObject active = active(store, "userId", uid);
                if (active == null || !vid.equals(Lists.text(active, "vehicleId"))) {
                    return Reply.feedError("vehiclePairInfoFeed", 400, "Vehicle is not paired");
                }
                end(active, time);
                vehicle.remove("userId");
                vehicle.remove("userName");
            } else {
                JsonObject mine = active(store, "userId", uid);
                if (mine != null) {
                    end(mine, time);
                    JsonObject old = store.find("trackees", "trackeeId", Lists.text(mine, "vehicleId"));
                    if (old != null) {
                        old.remove("userId");
                        old.remove("userName");
                        ProfileApi.touch(old);
                    }
                }
                JsonObject other = active(store, "vehicleId", vid);
                if (other != null) {
                    end(other, time);
                }
                JsonObject p = new JsonObject();
                p.addProperty("userId", uid);
                p.addProperty("vehicleId", vid);
                p.addProperty("fromDate", time);
                p.addProperty("toDate", -1);
                p.addProperty("tripDuration", 0);
                // Nothing in this stub changes distanceTravelled after it is set here, so each
                // pairing keeps 0.0; end only fills in toDate and tripDuration.
                p.addProperty("distanceTravelled", 0.0);
                store.add("pairings", p);
                vehicle.addProperty("userId", uid);
                vehicle.add("userName", c.user.get("fullName"));
            }
            ProfileApi.touch(vehicle);
            JsonObject feed = new JsonObject();
            feed.addProperty("vehicleId", vid);
            feed.add("vehicleName", vehicle.get("name"));
            feed.add("vehicleType", vehicle.get("vehicleTypeId"));
            feed.add("licensePlateNum", vehicle.get("licensePlateNo"));
            feed.add("make", vehicle.get("make"));
            feed.add("model", vehicle.get("model"));
            feed.add("year", vehicle.get("year"));
            feed.add("vin", vehicle.get("vin"));
            feed.add("serialNumber", vehicle.get("serialNum"));
            return Reply.feed("vehiclePairInfoFeed", feed);
        });
        // GET v2/users/pairinghistory.json?noAssociations=N -> driverParingHistoryResponse {usersList: {userName: {trackeeList}}}
        r.on("GET", "fleet-ws", "v2/users/pairinghistory.json", c -> {
            JsonObject user = new JsonObject();
            user.add("trackeeList", history(store, c.userId(), c.intParam("noAssociations", 0)));
            JsonObject users = new JsonObject();
            users.add(Lists.text(c.user, "userName"), user);
            JsonObject feed = new JsonObject();
            feed.add("usersList", users);
            return Reply.feed("driverParingHistoryResponse", feed);
        });
        // GET make_it_faster/afm/pairing/history?userId=&count= (and the staging path) -> {pairingHistory}
        Router.Handler micro = c -> {
            JsonArray list = new JsonArray();
            for (JsonObject p : store.where("pairings", p -> c.param("userId", "").equals(Lists.text(p, "userId")))) {
                JsonObject v = store.find("trackees", "trackeeId", Lists.text(p, "vehicleId"));
                if (v == null) {
                    continue;
                }
                JsonObject h = new JsonObject();
                h.add("vehicleName", v.get("name"));
                h.add("vehicleId", v.get("trackeeId"));
                h.add("serialNum", v.get("serialNum"));
                h.add("make", v.get("make"));
                h.add("model", v.get("model"));
                h.add("year", v.get("year"));
                h.add("vin", v.get("vin"));
                h.add("licensePlateNo", v.get("licensePlateNo"));
                h.add("vehicleType", v.get("vehicleTypeId"));
                h.add("vehicleWeight", v.get("vehicleWeight"));
                h.add("odometer", v.get("vehicleDeviceCurrentodoReading"));
                h.add("deviceId", v.get("deviceId"));
                h.add("groupName", v.get("groupName"));
                h.add("groupId", v.get("groupId"));
                list.add(h);
            }
            JsonObject o = new JsonObject();
            o.add("pairingHistory", list);
            return Reply.json(200, o);
        };
        r.on("GET", "fleet-ws", "make_it_faster/afm/pairing/history", micro);
        r.on("GET", "fleet-ws", "make_it_faster/afm/pairing-staging/history-staging", micro);
        // POST v1/fleet/nearestvehicles.json form latitude, longitude, radius (miles, the app's distance unit; none: any
        // distance) -> fleetInfoFeed {fleet}
        r.on("POST", "fleet-ws", "v1/fleet/nearestvehicles.json", c -> {
            double lat = Double.parseDouble(c.param("latitude", "0"));
            double lon = Double.parseDouble(c.param("longitude", "0"));
            double radiusKm = Double.parseDouble(c.param("radius", "0")) * 1.609344;
            List<JsonObject> vehicles = store.where("trackees", t -> UsersApi.sameCustomer(t, c) && !TrackeesApi.deleted(t)
                    && t.has("latitude") && (radiusKm <= 0
                        || km(lat, lon, t.get("latitude").getAsDouble(), t.get("longitude").getAsDouble()) <= radiusKm));
            vehicles.sort(Comparator.comparingDouble(t -> km(lat, lon, t.get("latitude").getAsDouble(), t.get("longitude").getAsDouble())));
            JsonArray fleet = new JsonArray();
            for (JsonObject t : vehicles) {
                JsonObject v = new JsonObject();
                v.add("vehicleId", t.get("trackeeId"));
                v.add("vehicle", t.get("name"));
                JsonObject pairing = active(store, "vehicleId", Lists.text(t, "trackeeId"));
                v.addProperty("paired", pairing != null);
                if (pairing != null) {
                    JsonObject driver = store.find("users", "id", Lists.text(pairing, "userId"));
                    if (driver != null) {
                        v.add("pairedDriverFirstName", driver.get("firstName"));
                        v.add("pairedDriverLastName", driver.get("lastName"));
                    }
                    v.add("pairingStartTime", pairing.get("fromDate"));
                }
                v.add("latitude", t.get("latitude"));
                v.add("longitude", t.get("longitude"));
                // in metres, as the app reads it
                v.addProperty("distance", 1000 * km(lat, lon, t.get("latitude").getAsDouble(), t.get("longitude").getAsDouble()));
                v.add("deviceSerialNumber", t.get("serialNum"));
                v.add("vehicleType", t.get("vehicleTypeId"));
                v.add("licensePlateNum", t.get("licensePlateNo"));
                fleet.add(v);
            }
            JsonObject feed = new JsonObject();
            feed.add("fleet", fleet);
            return Reply.feed("fleetInfoFeed", feed);
        });
    }

    static JsonObject findVehicle(Store store, Call c) {
        String id = c.param("vehicleId");
        String vin = c.param("vinNumber");
        String serial = c.param("deviceSerialNum");
        for (JsonObject t : store.where("trackees", t -> UsersApi.sameCustomer(t, c) && !TrackeesApi.deleted(t))) {
            if ((id != null && id.equals(Lists.text(t, "trackeeId")))
                    || (vin != null && vin.equalsIgnoreCase(Lists.text(t, "vin")))
                    || (serial != null && serial.equalsIgnoreCase(Lists.text(t, "serialNum")))) {
                return t;
            }
        }
        return null;
    }

    /** The open pairing (toDate -1) whose field equals value. */
    static JsonObject active(Store store, String field, String value) {
        for (JsonObject p : store.where("pairings", p -> value.equals(Lists.text(p, field)) && p.get("toDate").getAsLong() == -1)) {
            return p;
        }
        return null;
    }

    static void end(JsonObject pairing, long time) {
        pairing.addProperty("toDate", time);
        pairing.addProperty("tripDuration", Math.max(0, time - pairing.get("fromDate").getAsLong()));
    }

    /** The user's pairings, newest first, as PairingHistory rows; count 0 = all. */
    static JsonArray history(Store store, String userId, int count) {
        List<JsonObject> pairings = store.where("pairings", p -> userId.equals(Lists.text(p, "userId")));
        pairings.sort(Comparator.comparingLong((JsonObject p) -> p.get("fromDate").getAsLong()).reversed());
        JsonArray list = new JsonArray();
        for (JsonObject p : pairings) {
            if (count > 0 && list.size() >= count) {
                break;
            }
            JsonObject v = store.find("trackees", "trackeeId", Lists.text(p, "vehicleId"));
            JsonObject h = p.deepCopy();
            h.remove("userId");
            if (v != null) {
                h.add("vehicleName", v.get("name"));
                h.add("licensePlateNo", v.get("licensePlateNo"));
                h.add("serialNum", v.get("serialNum"));
                h.add("vin", v.get("vin"));
                h.add("make", v.get("make"));
                h.add("model", v.get("model"));
                h.add("year", v.get("year"));
                h.add("vehicleType", v.get("vehicleTypeId"));
            }
            list.add(h);
        }
        return list;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
