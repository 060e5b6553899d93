// Stand-in for the app's back end (not the real service): vehicles and assets (trackees) with
// delta sync, create, update, delete; make/model/year lists; asset extensions; devices and vendors.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class TrackeesApi implements Area {

    static final int VEHICLE_TYPE = 1, ASSET_TYPE = 2;

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // POST v3/trackees.json?fromMobile=true&trackeeTypeId=&limit=500&offset=&lastSyncTime=
        r.on("POST", "fleet-ws", "v3/trackees.json", c -> sync(store, c, "trackees", c.intParam("trackeeTypeId", VEHICLE_TYPE)));
        // POST v3/assets?fromMobile=true&limit=500&offset=&lastSyncTime=
        r.on("POST", "fleet-ws", "v3/assets", c -> sync(store, c, "assets", -1));

        // POST v3/asset/create (multipart form fields)
        r.on("POST", "fleet-ws", "v3/asset/create", c -> {
            requireAdmin(c);
            JsonObject asset = new JsonObject();
            asset.addProperty("trackeeId", String.valueOf(store.nextId()));
            asset.addProperty("trackeeTypeId", ASSET_TYPE);
            asset.add("customerId", c.user.get("customerId"));
            asset.addProperty("deletedTrackee", false);
            asset.addProperty("currentOdometerReading", 0.0);
            applyAssetFields(store, c, asset, c.jsonObject());
            if (Lists.text(asset, "name") == null || Lists.text(asset, "name").trim().isEmpty()) {
                return Reply.error(400, "1001", "Name is required");
            }
            store.add("assets", asset);
            JsonObject o = new JsonObject();
            o.add("id", asset.get("trackeeId"));
            return Reply.data(o);
        });
        // POST v3/assets/{id} (multipart edited fields)
        r.on("POST", "fleet-ws", "v3/assets/{id}", c -> {
            requireAdmin(c);
            JsonObject asset = trackee(store, c, "assets", c.param("id"));
            applyAssetFields(store, c, asset, c.jsonObject());
            return Reply.data(new JsonObject());
        });
        // DELETE v3/assets.json?ids=a,b
        r.on("DELETE", "fleet-ws", "v3/assets.json", c -> {
            requireAdmin(c);
            for (String id : c.param("ids", "").split(",")) {
                if (!id.trim().isEmpty()) {
                    markDeleted(store, trackee(store, c, "assets", id.trim()));
                }
            }
            return Reply.data(new JsonObject());
        });

        // POST v3/trackees/create?fromMobile=true&pairingTypeId=8
        r.on("POST", "fleet-ws", "v3/trackees/create", c -> {
            requireAdmin(c);
            JsonObject body = c.jsonObject();
            String name = Lists.text(body, "name");
            if (name == null || name.trim().isEmpty()) {
                return Reply.error(400, "1001", "Name is required");
            }
            for (JsonObject t : customerTrackees(store, c, "trackees")) {
                if (name.trim().equalsIgnoreCase(Lists.text(t, "name")) && !deleted(t)) {
                    return Reply.error(400, "1002", "A vehicle with this name exists");
                }
            }
            JsonObject v = new JsonObject();
            v.addProperty("trackeeId", String.valueOf(store.nextId()));
            v.addProperty("trackeeTypeId", VEHICLE_TYPE);
            v.add("customerId", c.user.get("customerId"));
            v.addProperty("deletedTrackee", false);
            applyFields(store, v, body);
            store.add("trackees", v);
            JsonObject o = new JsonObject();
            o.add("id", v.get("trackeeId"));
            return Reply.data(o);
        });
        // PATCH v3/trackees/{id}?fromMobile=true&pairingTypeId=8 {edited fields}
        r.on("PATCH", "fleet-ws", "v3/trackees/{id}", c -> {
            requireAdmin(c);
            applyFields(store, trackee(store, c, "trackees", c.param("id")), c.jsonObject());
            return Reply.data(new JsonObject());
        });
        // DELETE v3/trackees/{id}
        r.on("DELETE", "fleet-ws", "v3/trackees/{id}", c -> {
            requireAdmin(c);
            markDeleted(store, trackee(store, c, "trackees", c.param("id")));
            return Reply.data(new JsonObject());
        });
        // GET v3/trackees/id/{id}
        r.on("GET", "fleet-ws", "v3/trackees/id/{id}", c -> {
            JsonObject t = store.find("trackees", "trackeeId", c.param("id"));
            if (t == null) {
                t = trackee(store, c, "assets", c.param("id"));
            }
            JsonObject o = t.deepCopy();
            o.add("vehicleId", t.get("trackeeId"));
            o.add("currentOdometerReading", t.get("vehicleDeviceCurrentodoReading"));
            return Reply.data(o);
        });

        // GET v3/mmy.json?makeName=&modelName=
        r.on("GET", "fleet-ws", "v3/mmy.json", c -> {
            String make = c.param("makeName");
            String model = c.param("modelName");
            TreeSet<String> values = new TreeSet<>();
            for (JsonObject m : store.all("mmy")) {
                if (make == null) {
                    values.add(Lists.text(m, "make"));
                } else if (make.equalsIgnoreCase(Lists.text(m, "make"))) {
                    if (model == null) {
                        values.add(Lists.text(m, "model"));
                    } else if (model.equalsIgnoreCase(Lists.text(m, "model"))) {
                        for (JsonElement y : m.getAsJsonArray("years")) {
                            values.add(y.getAsString());
                        }
                    }
                }
            }
            JsonArray a = new JsonArray();
            values.forEach(a::add);
            JsonObject o = new JsonObject();
            o.add(make == null ? "makesList" : model == null ? "modelsList" : "yearsList", a);
            return Reply.data(o);
        });
        // POST v3/assets/extensions/list.json: assets that can be attached as extensions.
        r.on("POST", "fleet-ws", "v3/assets/extensions/list.json", c -> {
            JsonArray a = new JsonArray();
            for (JsonObject t : customerTrackees(store, c, "assets")) {
                if (!deleted(t)) {
                    JsonObject e = new JsonObject();
                    e.add("extensionId", t.get("trackeeId"));
                    e.add("extensionName", t.get("name"));
                    e.add("assetId", t.get("trackeeId"));
                    e.add("assetName", t.get("name"));
                    e.addProperty("extensionType", ASSET_TYPE);
                    e.add("make", t.get("make"));
                    e.add("model", t.get("model"));
                    e.add("year", t.get("year"));
                    a.add(e);
                }
            }
            return Reply.data(a);
        });
        // GET v3/customer/devices.json?deviceTypeId=&status=
        r.on("GET", "fleet-ws", "v3/customer/devices.json", c -> {
            int type = c.intParam("deviceTypeId", -1);
            int status = c.intParam("status", -1);
            String customerId = Lists.text(c.user, "customerId");
            return Reply.data(Store.array(store.where("devices", d -> customerId.equals(Lists.text(d, "customerId"))
                    && (type < 0 || d.get("deviceTypeId").getAsInt() == type)
                    && (status < 0 || installedStatus(d) == status))));
        });
        // GET v3/devices/vendors?deviceTypeId=
        r.on("GET", "fleet-ws", "v3/devices/vendors", c -> {
            int type = c.intParam("deviceTypeId", -1);
            return Reply.data(Store.array(store.where("vendors", v -> type < 0 || v.get("deviceTypeId").getAsInt() == type)));
        });
    }

    /** Full list (no lastSyncTime, deleted ones left out) or the changes since lastSyncTime. */
    static Reply sync(Store store, Call c, String collection, int typeId) {
        long since = c.longParam("lastSyncTime", -1);
        long now = System.currentTimeMillis();
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject t : customerTrackees(store, c, collection)) {
            if (typeId >= 0 && t.has("trackeeTypeId") && t.get("trackeeTypeId").getAsInt() != typeId) {
                continue;
            }
            if (since < 0 ? !deleted(t) : ProfileApi.longOf(t, "updatedAt") > since) {
                all.add(t);
            }
        }
        List<JsonObject> page = Reply.page(all, c.intParam("offset", 0), c.intParam("limit", 500));
        JsonArray data = new JsonArray();
        for (JsonObject t : page) {
            // An asset carries its tracker's serial (the device on it), which the equipment's asset picker hands on.
            JsonObject d = "assets".equals(collection) ? store.find("devices", "deviceId", Lists.text(t, "deviceId")) : null;
            JsonObject row = d == null ? t : t.deepCopy();
            if (d != null) {
                row.add("trackerSerialNum", d.get("serialNum"));
            }
            data.add(row);
        }
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.addProperty("recordsFiltered", all.size());
        o.addProperty("generatedAtInMillis", now);
        o.add("error", new JsonArray());
        return Reply.json(200, o);
    }

    static List<JsonObject> customerTrackees(Store store, Call c, String collection) {
        String customerId = Lists.text(c.user, "customerId");
        return store.where(collection, t -> customerId.equals(Lists.text(t, "customerId")));
    }

    static JsonObject trackee(Store store, Call c, String collection, String id) {
        JsonObject t = store.find(collection, "trackeeId", id);
        if (t == null || deleted(t) || !UsersApi.sameCustomer(t, c)) {
            throw ApiException.notFound("Trackee");
        }
        return t;
    }

    static boolean deleted(JsonObject t) {
        return t.has("deletedTrackee") && t.get("deletedTrackee").getAsBoolean();
    }

    static void markDeleted(Store store, JsonObject t) {
        t.addProperty("deletedTrackee", true);
        for (JsonObject d : store.where("devices", d -> Lists.text(t, "trackeeId").equals(Lists.text(d, "vehicleId")))) {
            d.remove("vehicleId");
            d.remove("vehicleName");
        }
        ProfileApi.touch(t);
    }

    static void requireAdmin(Call c) {
        if (!UsersApi.canManage(c)) {
            throw new ApiException(Reply.error(403, "403", "Not allowed"));
        }
    }

    /**
     * Copies the app's fields onto the record: JSON values as they come, form text as numbers or
     * JSON where it parses so; the names the app sends on create map to the ones the lists read.
     */
    static void applyFields(Store store, JsonObject t, JsonObject fields) {
        List<String> vehicleTags = joinTags(store, Lists.text(t, "customerId"), "TRACKEE", fields, "trackeeTagsAssociated", "trackeeTagsNames");
        if (vehicleTags != null) {
            fields = fields.deepCopy();
            fields.remove("trackeeTagsAssociated");
            fields.remove("trackeeTagsNames");
            if (vehicleTags.isEmpty()) {
                t.remove("vehicleTags");
            } else {
                t.addProperty("vehicleTags", String.join("#", vehicleTags));
            }
        }
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            JsonElement v = e.getValue();
            String key = e.getKey();
            switch (key) {
                case "currentOdometerReading":
                    t.add("vehicleDeviceCurrentodoReading", v);
                    break;
                case "odometerReading":
                    t.add("vehicleSupportedOdoValue", v);
                    break;
                case "licensePlateno":
                    // the vehicle edit sends the plate as licensePlateno; the lists read licensePlateNo
                    t.add("licensePlateNo", v);
                    break;
                default:
                    t.add(key, v);
            }
        }
        for (String numeric : new String[] {"vehicleTypeId", "fuelTypeId", "deviceTypeId"}) {
            JsonElement v = t.get(numeric);
            if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                try {
                    t.addProperty(numeric, Integer.parseInt(v.getAsString()));
                } catch (NumberFormatException ex) {
                    t.remove(numeric);
                }
            }
        }
        if (t.has("extensionLiteStr") && Store.text(t.get("extensionLiteStr")) != null) {
            try {
                t.add("extensionLite", JsonParser.parseString(Store.text(t.get("extensionLiteStr"))));
            } catch (RuntimeException ignored) {
                // not JSON: kept as text only
            }
            t.remove("extensionLiteStr");
        }
        JsonObject group = store.find("groups", "groupId", Lists.text(t, "groupId"));
        if (group != null) {
            t.add("groupName", group.get("name"));
        }
        JsonObject device = store.find("devices", "deviceId", Lists.text(t, "deviceId"));
        for (JsonObject old : store.where("devices", d -> d != device && Lists.text(t, "trackeeId") != null
                && Lists.text(t, "trackeeId").equals(Lists.text(d, "vehicleId")))) {
            // the trackee's earlier device is free again
            old.remove("vehicleId");
            old.remove("vehicleName");
        }
        if (device != null) {
            t.add("serialNum", device.get("serialNum"));
            t.add("deviceTypeId", device.get("deviceTypeId"));
            device.add("vehicleId", t.get("trackeeId"));
            device.add("vehicleName", t.get("name"));
        }
        JsonObject driver = store.find("users", "id", Lists.text(t, "userId"));
        if (driver != null) {
            t.add("userName", driver.get("fullName"));
        }
        ProfileApi.touch(t);
    }

    /** The device list's status: 1 while the device is installed in a vehicle or asset, else 0 (free to pick). */
    static int installedStatus(JsonObject device) {
        return Lists.text(device, "vehicleId") != null ? 1 : 0;
    }

    /**
     * The asset screens' fields under the names the app's Asset record reads: the odometer as
     * currentOdometerReading, service dates as lsdTimestamp/nsdTimestamp (create sends MM/dd/yyyy,
     * edit epoch millis), the known (tagsAssociated) and new (assetTagsNames) tag names joined into
     * assetTags with '#', and the tracker's serial number as deviceName. A new tag name becomes an
     * ASSET tag; one that another entity type already uses is refused with 1017 before anything
     * changes. The other fields go through applyFields.
     */
    static void applyAssetFields(Store store, Call c, JsonObject asset, JsonObject fields) {
        List<String> tags = joinTags(store, Lists.text(c.user, "customerId"), "ASSET", fields, "tagsAssociated", "assetTagsNames");
        JsonObject rest = fields.deepCopy();
        for (String key : new String[] {"currentOdometerReading", "lastServiceDate", "nextServiceDate", "tagsAssociated", "assetTagsNames"}) {
            rest.remove(key);
        }
        applyFields(store, asset, rest);
        if (fields.has("currentOdometerReading")) {
            String v = Store.text(fields.get("currentOdometerReading"));
            asset.add("currentOdometerReading", blank(v) ? JsonNull.INSTANCE : new JsonPrimitive(Double.parseDouble(v)));
        }
        if (fields.has("lastServiceDate")) {
            asset.add("lsdTimestamp", dateMillis(Store.text(fields.get("lastServiceDate"))));
        }
        if (fields.has("nextServiceDate")) {
            asset.add("nsdTimestamp", dateMillis(Store.text(fields.get("nextServiceDate"))));
        }
        if (tags != null) {
            if (tags.isEmpty()) {
                asset.remove("assetTags");
            } else {
                asset.addProperty("assetTags", String.join("#", tags));
            }
        }
        JsonObject device = store.find("devices", "deviceId", Lists.text(asset, "deviceId"));
        if (device != null) {
            asset.add("deviceName", device.get("serialNum"));
        }
    }

    /**
     * The known (known) and new (added) tag names of one entity type, or null when neither is
     * sent. A new name becomes a tag of that type; one that another type already uses is refused
     * with 1017 before anything changes.
     */
    static List<String> joinTags(Store store, String customerId, String type, JsonObject fields, String known, String added) {
        if (!fields.has(known) && !fields.has(added)) {
            return null;
        }
        List<String> tags = names(fields.get(known));
        List<String> created = new ArrayList<>();
        for (String name : names(fields.get(added))) {
            JsonObject tag = findTag(store, customerId, name);
            if (tag != null && !type.equalsIgnoreCase(Lists.text(tag, "tagType"))) {
                throw new ApiException(Reply.error(400, "1017", "Tag already exists"));
            }
            if (!tags.contains(name)) {
                tags.add(name);
            }
            if (tag == null) {
                created.add(name);
            }
        }
        for (String name : created) {
            JsonObject tag = new JsonObject();
            tag.addProperty("id", String.valueOf(store.nextId()));
            tag.addProperty("name", name);
            tag.addProperty("tagType", type);
            tag.addProperty("active", true);
            tag.addProperty("customerId", customerId);
            store.add("tags", tag);
        }
        return tags;
    }

    private static JsonObject findTag(Store store, String customerId, String name) {
        List<JsonObject> found = store.where("tags", t -> customerId != null && customerId.equals(Lists.text(t, "customerId"))
                && name.equalsIgnoreCase(Lists.text(t, "name")));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Tag names sent as a JSON array, or as text split on '#' or ','; blanks dropped. */
    private static List<String> names(JsonElement value) {
        List<String> out = new ArrayList<>();
        String text = Store.text(value);
        if (blank(text)) {
            return out;
        }
        text = text.trim();
        if (text.startsWith("[")) {
            for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
                String name = Store.text(e);
                if (!blank(name)) {
                    out.add(name.trim());
                }
            }
        } else {
            for (String name : text.split("[#,]")) {
                if (!blank(name)) {
                    out.add(name.trim());
                }
            }
        }
        return out;
    }

    private static JsonElement dateMillis(String value) {
        if (blank(value)) {
            return JsonNull.INSTANCE;
        }
        if (value.trim().matches("-?\\d+")) {
            return new JsonPrimitive(Long.parseLong(value.trim()));
        }
        LocalDate date = LocalDate.parse(value.trim(), DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        return new JsonPrimitive(date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty() || "null".equals(value.trim());
    }
}
