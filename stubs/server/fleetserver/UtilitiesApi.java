// Stand-in for the app's back end (not the real service): odometer readings, OBD and asset
// installation, fuel entries, submitted sales leads, trouble-code details, and the roadside-service token.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

public final class UtilitiesApi implements Area {

    static final long ROADSIDE_TOKEN_SECONDS = 1800;

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // GET v3/trackee/odo-reading?vehicleId= -> {data: [odometer]}
        r.on("GET", "fleet-ws", "v3/trackee/odo-reading", c -> {
            JsonObject v = TrackeesApi.trackee(store, c, "trackees", c.param("vehicleId"));
            JsonArray a = new JsonArray();
            if (v.has("vehicleDeviceCurrentodoReading") && !v.get("vehicleDeviceCurrentodoReading").isJsonNull()) {
                a.add(v.get("vehicleDeviceCurrentodoReading"));
            }
            return Reply.data(a);
        });
        // GET v3/trackee/computedOdoReading?vehicleId=&epochTime=&odoReading= : the reading then plus
        // the distance of the vehicle's trips after that time.
        r.on("GET", "fleet-ws", "v3/trackee/computedOdoReading", c -> {
            TrackeesApi.trackee(store, c, "trackees", c.param("vehicleId"));
            long at = c.longParam("epochTime", System.currentTimeMillis());
            double odo = Double.parseDouble(c.param("odoReading", "0"));
            for (JsonObject t : store.where("trips", t -> c.param("vehicleId").equals(Lists.text(t, "vehicleId"))
                    && ProfileApi.longOf(t, "tsTime") >= at)) {
                odo += t.get("distanceTravelled").getAsDouble();
            }
            JsonArray a = new JsonArray();
            a.add(odo);
            return Reply.data(a);
        });
        // POST v1/device/{serialNum}.json {fuelTypeId, licensePlateNo, vin, currentOdometerReading, odoChoice, name, groupId}
        r.on("POST", "fleet-ws", "v1/device/{file}", c -> {
            String serial = ProfileApi.stripJson(c.param("file"));
            JsonObject device = store.find("devices", "serialNum", serial);
            if (device == null || !UsersApi.sameCustomer(device, c)) {
                return Reply.feedError("deviceResponseVO", 404, "Device not found");
            }
            JsonObject vehicle = store.find("trackees", "trackeeId", Lists.text(device, "vehicleId"));
            if (vehicle == null) {
                vehicle = new JsonObject();
                vehicle.addProperty("trackeeId", String.valueOf(store.nextId()));
                vehicle.addProperty("trackeeTypeId", TrackeesApi.VEHICLE_TYPE);
                vehicle.add("customerId", c.user.get("customerId"));
                vehicle.addProperty("deletedTrackee", false);
                vehicle.addProperty("name", serial);
                vehicle.add("deviceId", device.get("deviceId"));
                store.add("trackees", vehicle);
            }
            TrackeesApi.applyFields(store, vehicle, c.jsonObject());
            JsonObject feed = new JsonObject();
            feed.add("vehicleId", vehicle.get("trackeeId"));
            return Reply.feed("deviceResponseVO", feed);
        });
        // POST v1/device/associate.json {assetId (the asset's number as typed on the form, e.g. GEN-01), serialNum, comment,
        // time, location}: installs a tracker on an asset.
        r.on("POST", "fleet-ws", "v1/device/associate.json", c -> {
            JsonObject body = c.jsonObject();
            JsonObject device = store.find("devices", "serialNum", Lists.text(body, "serialNum"));
            JsonObject asset = store.find("assets", "assetno", Lists.text(body, "assetId"));
            if (device == null || asset == null || !UsersApi.sameCustomer(device, c) || !UsersApi.sameCustomer(asset, c)) {
                return Reply.feedError("resultFeed", 404, "Device or asset not found");
            }
            String taken = Lists.text(device, "vehicleId");
            if (taken != null && !taken.equals(Lists.text(asset, "trackeeId"))) {
                return Reply.feedError("resultFeed", 409, "Device is installed elsewhere");
            }
            asset.add("deviceId", device.get("deviceId"));
            TrackeesApi.applyAssetFields(store, c, asset, new JsonObject()); // the asset screens read the tracker as deviceName
            JsonObject install = body.deepCopy();
            install.addProperty("installedBy", c.userId());
            store.add("installations", install);
            JsonObject feed = new JsonObject();
            feed.addProperty("message", "Installed");
            return Reply.feed("resultFeed", feed);
        });
        // POST v3/fuel/entries.json [FuelEntrySubmitData, ...] -> {data: [id, ...]}
        r.on("POST", "fleet-ws", "v3/fuel/entries.json", c -> {
            JsonArray ids = new JsonArray();
            for (JsonElement item : c.jsonOrNull().getAsJsonArray()) {
                JsonObject body = item.getAsJsonObject();
                JsonObject v = TrackeesApi.trackee(store, c, "trackees", Lists.text(body, "trackeeId"));
                JsonObject e = body.deepCopy();
                e.addProperty("id", String.valueOf(store.nextId()));
                e.add("name", v.get("name"));
                e.addProperty("userId", c.userId());
                e.add("userName", c.user.get("fullName"));
                if (body.has("stationAddress") && body.get("stationAddress").isJsonObject()) {
                    JsonObject a = body.getAsJsonObject("stationAddress");
                    e.add("fuelStationName", a.get("stationName"));
                    e.add("address", a.get("streetAddress"));
                    e.add("city", a.get("city"));
                    e.add("state", a.get("state"));
                    e.add("zip", a.get("zip"));
                    e.remove("stationAddress");
                }
                e.addProperty("transactionDate", parseTime(Lists.text(body, "transactionDate")));
                store.add("fuelEntries", e);
                if (body.has("odometerReading") && body.get("odometerReading").getAsDouble() > ProfileApi.longOf(v, "vehicleDeviceCurrentodoReading")) {
                    v.add("vehicleDeviceCurrentodoReading", body.get("odometerReading"));
                    ProfileApi.touch(v);
                }
                ids.add(e.get("id"));
            }
            return Reply.data(ids);
        });
        // GET make_it_faster/afm/fuel/entries?userId=|vehicleId= -> {fuelEntries: [FuelExpense]}
        r.on("GET", "fleet-ws", "make_it_faster/afm/fuel/entries", c -> {
            String userId = c.param("userId");
            String vehicleId = c.param("vehicleId");
            JsonObject o = new JsonObject();
            o.add("fuelEntries", Store.array(store.where("fuelEntries", e -> (userId != null && userId.equals(Lists.text(e, "userId")))
                    || (vehicleId != null && vehicleId.equals(Lists.text(e, "trackeeId"))))));
            return Reply.json(200, o);
        });
        // POST make_it_faster/submit-a-lead/ {userId, companyName, contractExpiryDate, hasGPS, numberOfVehicles,
        // phoneNumber, submissionTime, userPhoneNumber, vendorName, comments}: keeps the lead -> {leadId}
        r.on("POST", "fleet-ws", "make_it_faster/submit-a-lead", c -> {
            JsonObject body = c.jsonObject();
            if (Lists.text(body, "companyName") == null || Lists.text(body, "companyName").trim().isEmpty()
                    || Lists.text(body, "phoneNumber") == null || Lists.text(body, "phoneNumber").trim().isEmpty()) {
                return Reply.error(400, "400", "companyName and phoneNumber are required");
            }
            JsonObject lead = body.deepCopy();
            lead.addProperty("leadId", String.valueOf(store.nextId()));
            lead.addProperty("submittedBy", c.userId());
            lead.add("customerId", c.user.get("customerId"));
            lead.addProperty("receivedAt", System.currentTimeMillis());
            store.add("leads", lead);
            JsonObject o = new JsonObject();
            o.add("leadId", lead.get("leadId"));
            return Reply.json(200, o);
        });
        // GET v3/dtc/status?vin=&codes=A,B -> {dtcStatusList: [{code, desc, detailedDesc, causes, symptoms,
        // occurrence, severityLevel, repairImp}]}: the codes the store knows (dtcCodes); unknown codes are left out.
        r.on("GET", "fleet-ws", "v3/dtc/status", c -> {
            JsonArray list = new JsonArray();
            for (String code : c.param("codes", "").split(",")) {
                JsonObject d = store.find("dtcCodes", "code", code.trim());
                if (code.trim().isEmpty() || d == null) {
                    continue;
                }
                JsonObject o = new JsonObject();
                o.add("code", d.get("code"));
                o.add("desc", d.get("description"));
                o.add("detailedDesc", d.get("detailedDescription"));
                for (String k : new String[] {"causes", "symptoms", "occurrence"}) {
                    if (d.has(k)) {
                        o.add(k, d.get(k));
                    }
                }
                o.addProperty("severityLevel", d.has("severityLevel") ? d.get("severityLevel").getAsInt() : 0);
                o.addProperty("repairImp", d.has("repairImportance") ? d.get("repairImportance").getAsInt() : 0);
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("dtcStatusList", list);
            return Reply.json(200, o);
        });
        // GET v3/allstate/token.json -> {access_token, expires_in}: a token the roadside stand-in accepts.
        r.on("GET", "fleet-ws", "v3/allstate/token.json", c -> {
            JsonObject token = new JsonObject();
            token.addProperty("access_token", UUID.randomUUID().toString());
            token.addProperty("expiresAt", System.currentTimeMillis() + ROADSIDE_TOKEN_SECONDS * 1000);
            token.addProperty("userId", c.userId());
            store.add("roadsideTokens", token);
            JsonObject o = new JsonObject();
            o.add("access_token", token.get("access_token"));
            o.addProperty("expires_in", ROADSIDE_TOKEN_SECONDS);
            return Reply.data(o);
        });
    }

    /** Epoch millis, or a date text (yyyy-MM-dd..., MM/dd/yyyy); now when it does not parse. */
    static long parseTime(String text) {
        if (text == null) {
            return System.currentTimeMillis();
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException ignored) {
            // a date text
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy HH:mm", "MM/dd/yyyy"};
        for (String p : patterns) {
            try {
                java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(p, java.util.Locale.US);
                f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                return f.parse(text).getTime();
            } catch (java.text.ParseException ignored) {
                // next pattern
            }
        }
        return System.currentTimeMillis();
    }
}
