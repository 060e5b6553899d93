// Stand-in for the app's back end (not the real service): the equipment service (v4, envelope
// {data, errorDetails}): categories, equipment, BLE beacons and pairings, location history,
// map trackers, dropped locations, image upload URLs, and the safety-cam media-view stats.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EquipmentApi implements Area {

    static final String BASE = "equipment-ws";
    /** The object store's bucket and region of equipment pictures. */
    static final String MEDIA_BUCKET = "fleet-equipment-media";
    static final String MEDIA_REGION = "us-west-2";

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // GET v4/categories/delta?limit=&offset=&lastSyncTime= -> {categories, count, generatedAt}
        r.on("GET", BASE, "v4/categories/delta", c -> {
            long since = c.longParam("lastSyncTime", 0);
            List<JsonObject> cats = store.where("equipmentCategories", k -> UsersApi.sameCustomer(k, c)
                    && (since <= 0 || ProfileApi.longOf(k, "updatedAt") > since));
            JsonArray page = new JsonArray();
            for (JsonObject k : Reply.page(cats, c.intParam("offset", 0), c.intParam("limit", 0))) {
                JsonObject o = k.deepCopy();
                o.addProperty("equipmentCount", store.where("equipment", e -> Lists.text(k, "categoryId").equals(Lists.text(e, "categoryId"))).size());
                page.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("categories", page);
            o.addProperty("count", cats.size());
            o.addProperty("generatedAt", System.currentTimeMillis());
            return Reply.equipment(o);
        });
        // GET v4/equipment?limit=&offset=&categoryId=&bleId=&trackerSerialNumber=&lat=&lon=&radius=&custodyStatus=&search=&sort=&order=&quickFilter=
        r.on("GET", BASE, "v4/equipment", c -> {
            List<JsonObject> list = filterEquipment(store, c);
            JsonObject o = new JsonObject();
            o.add("equipment", Store.array(Reply.page(list, c.intParam("offset", 0), c.intParam("limit", 0))));
            o.addProperty("count", list.size());
            return Reply.equipment(o);
        });
        // GET v4/equipment/{id}
        r.on("GET", BASE, "v4/equipment/{id}", c -> Reply.equipment(equipment(store, c, c.param("id"))));
        // POST v4/equipment {name, categoryId, bleId, groupId, ...}
        r.on("POST", BASE, "v4/equipment", c -> {
            JsonObject body = c.jsonObject();
            if (Lists.text(body, "name") == null || Lists.text(body, "name").trim().isEmpty()) {
                return Reply.equipmentError(400, "NAME_REQUIRED", "Name is required");
            }
            JsonObject e = body.deepCopy();
            e.addProperty("equipmentId", String.valueOf(store.nextId()));
            e.add("customerId", c.user.get("customerId"));
            e.addProperty("custodyStatus", e.has("assetId") && !e.get("assetId").isJsonNull() ? "With" : "UNKNOWN");
            e.add("currentAssetId", e.get("assetId"));
            e.add("currentAssetName", e.get("assetName"));
            JsonObject category = store.find("equipmentCategories", "categoryId", Lists.text(e, "categoryId"));
            if (category != null) {
                e.add("categoryName", category.get("name"));
            }
            String bleId = Lists.text(e, "bleId");
            if (bleId != null) {
                String error = pair(store, e, bleId);
                if (error != null) {
                    return Reply.equipmentError(409, "BLE_IN_USE", error);
                }
            }
            store.add("equipment", e);
            JsonObject o = new JsonObject();
            o.add("equipmentId", e.get("equipmentId"));
            return Reply.equipment(o);
        });
        // DELETE v4/equipment/{id}
        r.on("DELETE", BASE, "v4/equipment/{id}", c -> {
            JsonObject e = equipment(store, c, c.param("id"));
            unpair(store, e);
            store.remove("equipment", "equipmentId", c.param("id"));
            return Reply.equipment(new JsonObject());
        });
        // GET v4/equipment/{id}/locations?limit=&offset=&days=7 -> {locationHistory, count}
        r.on("GET", BASE, "v4/equipment/{id}/locations", c -> {
            equipment(store, c, c.param("id"));
            long since = System.currentTimeMillis() - c.intParam("days", 7) * 86_400_000L;
            List<JsonObject> history = store.where("equipmentLocations", l -> c.param("id").equals(Lists.text(l, "equipmentId"))
                    && UtilitiesApi.parseTime(Lists.text(l, "locationTime")) >= since);
            history.sort(Comparator.comparing((JsonObject l) -> Lists.text(l, "locationTime")).reversed());
            JsonObject o = new JsonObject();
            o.add("locationHistory", Store.array(Reply.page(history, c.intParam("offset", 0), c.intParam("limit", 0))));
            o.addProperty("count", history.size());
            return Reply.equipment(o);
        });
        // GET v4/ble-beacons?macAddress=&search=&equipmentId=&quickFilter=&offset=&limit=&sort=&order= -> {bles}
        r.on("GET", BASE, "v4/ble-beacons", c -> {
            String mac = c.param("macAddress");
            String search = c.param("search");
            String equipmentId = c.param("equipmentId");
            String filter = c.param("quickFilter");
            List<JsonObject> bles = store.where("bleBeacons", b -> UsersApi.sameCustomer(b, c)
                    && (mac == null || mac.isEmpty() || mac.equalsIgnoreCase(Lists.text(b, "macAddress")))
                    && (search == null || search.isEmpty() || String.valueOf(Lists.text(b, "serialNumber")).toLowerCase().contains(search.toLowerCase())
                        || String.valueOf(Lists.text(b, "macAddress")).toLowerCase().contains(search.toLowerCase()))
                    && (equipmentId == null || equipmentId.isEmpty() || equipmentId.equals(Lists.text(b, "equipmentId")))
                    && (filter == null || filter.isEmpty() || filter.equalsIgnoreCase("all")
                        || (filter.equalsIgnoreCase("associated") == (Lists.text(b, "equipmentId") != null))));
            JsonArray out = new JsonArray();
            for (JsonObject b : Reply.page(bles, c.intParam("offset", 0), c.intParam("limit", 0))) {
                JsonObject o = b.deepCopy();
                JsonObject e = store.find("equipment", "equipmentId", Lists.text(b, "equipmentId"));
                o.add("equipmentName", e == null ? null : e.get("name"));
                out.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("bles", out);
            return Reply.equipment(o);
        });
        // POST v4/pairings {equipmentId, bleId} pairs the beacon with the equipment.
        r.on("POST", BASE, "v4/pairings", c -> {
            JsonObject body = c.jsonObject();
            JsonObject e = equipment(store, c, Lists.text(body, "equipmentId"));
            String error = pair(store, e, Lists.text(body, "bleId"));
            return error == null ? Reply.equipment(new JsonObject()) : Reply.equipmentError(409, "BLE_IN_USE", error);
        });
        // PUT v4/pairings {equipmentId, bleId = its current beacon}: the app's "unassociate beacon"; 409 when not paired so.
        r.on("PUT", BASE, "v4/pairings", c -> {
            JsonObject body = c.jsonObject();
            JsonObject e = equipment(store, c, Lists.text(body, "equipmentId"));
            if (Lists.text(body, "bleId") == null || !Lists.text(body, "bleId").equals(Lists.text(e, "bleId"))) {
                return Reply.equipmentError(409, "BLE_NOT_PAIRED", "Beacon is not paired with this equipment");
            }
            unpair(store, e);
            for (String field : new String[] {"bleId", "macAddress", "bleSerialNumber", "batteryLevel"}) {
                e.remove(field);
            }
            return Reply.equipment(new JsonObject());
        });
        // GET v4/equipment/map/trackers?limit=&offset=&trackerId=&lat=&lon=&radius=... -> {trackers, count}: one per asset carrying equipment
        r.on("GET", BASE, "v4/equipment/map/trackers", c -> {
            Map<String, JsonObject> byAsset = new LinkedHashMap<>();
            for (JsonObject e : filterEquipment(store, c)) {
                String assetId = Lists.text(e, "currentAssetId");
                if (assetId == null) {
                    continue;
                }
                if (byAsset.containsKey(assetId)) {
                    JsonObject t = byAsset.get(assetId);
                    t.addProperty("equipmentCount", t.get("equipmentCount").getAsInt() + 1);
                    continue;
                }
                JsonObject asset = store.find("assets", "trackeeId", assetId);
                JsonObject t = new JsonObject();
                t.addProperty("assetId", assetId);
                t.add("assetName", e.get("currentAssetName"));
                t.add("assetGroupId", asset == null ? null : asset.get("groupId"));
                t.add("assetGroupName", asset == null ? null : asset.get("groupName"));
                t.add("trackerSerialNum", e.get("equipmentTrackerSerialNum"));
                // Where the tracker last reported: its first equipment's place; the count of equipment it carries.
                t.add("latitude", e.get("latitude"));
                t.add("longitude", e.get("longitude"));
                t.add("address", e.get("lastKnownAddress"));
                t.add("lastContactedTime", e.get("lastContactedTime"));
                t.add("custodyStatus", e.get("custodyStatus"));
                t.addProperty("equipmentCount", 1);
                byAsset.put(assetId, t);
            }
            List<JsonObject> trackers = new ArrayList<>(byAsset.values());
            JsonObject o = new JsonObject();
            o.add("trackers", Store.array(Reply.page(trackers, c.intParam("offset", 0), c.intParam("limit", 0))));
            o.addProperty("count", trackers.size());
            return Reply.equipment(o);
        });
        // GET v4/equipment/map/dropped-locations?... -> {droppedOffLocation, count}: dropped equipment grouped by place.
        r.on("GET", BASE, "v4/equipment/map/dropped-locations", c -> {
            Map<String, JsonObject> places = new LinkedHashMap<>();
            for (JsonObject e : filterEquipment(store, c)) {
                if (!"Dropped".equalsIgnoreCase(Lists.text(e, "custodyStatus")) || !e.has("latitude")) {
                    continue;
                }
                String key = e.get("latitude").getAsDouble() + "," + e.get("longitude").getAsDouble();
                JsonObject place = places.get(key);
                if (place == null) {
                    place = new JsonObject();
                    place.add("latitude", e.get("latitude"));
                    place.add("longitude", e.get("longitude"));
                    place.add("address", e.get("lastKnownAddress"));
                    place.add("lastContactedTime", e.get("lastContactedTime"));
                    place.addProperty("custodyStatus", "Dropped");
                    place.add("equipmentId", e.get("equipmentId"));
                    place.addProperty("equipmentCount", 0);
                    places.put(key, place);
                }
                place.addProperty("equipmentCount", place.get("equipmentCount").getAsInt() + 1);
            }
            List<JsonObject> list = new ArrayList<>(places.values());
            JsonObject o = new JsonObject();
            o.add("droppedOffLocation", Store.array(Reply.page(list, c.intParam("offset", 0), c.intParam("limit", 0))));
            o.addProperty("count", list.size());
            return Reply.equipment(o);
        });
        // POST v4/images {objectId, fileName, contentType, module} -> {fileKey, uploadUrl}: a signed PUT link into the
        // object store (ObjectStore); once the object is stored, it is the equipment's picture (mediaLinks).
        r.on("POST", BASE, "v4/images", c -> {
            JsonObject body = c.jsonObject();
            String key = Lists.text(body, "module") + "/" + Lists.text(body, "objectId") + "/" + store.nextId() + "-" + Lists.text(body, "fileName");
            JsonObject upload = new JsonObject();
            upload.addProperty("fileKey", key);
            upload.add("objectId", body.get("objectId"));
            store.add("uploads", upload);
            JsonObject o = new JsonObject();
            o.addProperty("fileKey", key);
            o.addProperty("uploadUrl", ObjectStore.link(MEDIA_BUCKET, MEDIA_REGION, key) + "?X-Amz-Expires=900&X-Amz-Method=PUT");
            return Reply.equipment(o);
        });
        try {
            ObjectStore.shared().onStored((bucket, key) -> {
                synchronized (store) {
                    JsonObject upload = store.find("uploads", "fileKey", key);
                    JsonObject e = upload == null ? null : store.find("equipment", "equipmentId", Lists.text(upload, "objectId"));
                    if (e != null) {
                        JsonArray links = new JsonArray();
                        links.add(ObjectStore.link(bucket, MEDIA_REGION, key));
                        e.addProperty("mediaLinks", links.toString());
                    }
                }
            });
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // POST v4/safetycams/media-viewer-info {mediaId, viewTime}
        r.on("POST", BASE, "v4/safetycams/media-viewer-info", c -> {
            JsonObject view = c.jsonObject().deepCopy();
            view.addProperty("userId", c.userId());
            store.add("mediaViews", view);
            return Reply.equipment(new JsonObject());
        });
    }

    static JsonObject equipment(Store store, Call c, String id) {
        JsonObject e = store.find("equipment", "equipmentId", id);
        if (e == null || !UsersApi.sameCustomer(e, c)) {
            throw new ApiException(Reply.equipmentError(404, "NOT_FOUND", "Equipment not found"));
        }
        return e;
    }

    /** Links the beacon to the equipment; null, or why not. */
    static String pair(Store store, JsonObject e, String bleId) {
        JsonObject ble = store.find("bleBeacons", "bleId", bleId);
        if (ble == null) {
            return "Unknown beacon";
        }
        String owner = Lists.text(ble, "equipmentId");
        if (owner != null && !owner.equals(Lists.text(e, "equipmentId"))) {
            return "Beacon is paired with other equipment";
        }
        unpair(store, e);
        ble.add("equipmentId", e.get("equipmentId"));
        e.addProperty("bleId", bleId);
        e.add("macAddress", ble.get("macAddress"));
        e.add("bleSerialNumber", ble.get("serialNumber"));
        e.add("batteryLevel", ble.get("batteryLevel"));
        return null;
    }

    static void unpair(Store store, JsonObject e) {
        JsonObject old = store.find("bleBeacons", "equipmentId", Lists.text(e, "equipmentId"));
        if (old != null) {
            old.remove("equipmentId");
        }
    }

    static List<JsonObject> filterEquipment(Store store, Call c) {
        String category = c.param("categoryId");
        String ble = c.param("bleId");
        String serial = c.param("trackerSerialNumber", c.param("trackerId"));
        String custody = c.param("custodyStatus");
        String search = c.param("search");
        String filter = c.param("quickFilter");
        Double lat = c.param("lat") == null ? null : Double.valueOf(c.param("lat"));
        Double lon = c.param("lon") == null ? null : Double.valueOf(c.param("lon"));
        double radiusKm = Double.parseDouble(c.param("radius", "0")) / 1000.0;
        List<JsonObject> list = store.where("equipment", e -> UsersApi.sameCustomer(e, c)
                && (category == null || category.equals(Lists.text(e, "categoryId")))
                && (ble == null || ble.equals(Lists.text(e, "bleId")))
                && (serial == null || serial.equalsIgnoreCase(Lists.text(e, "equipmentTrackerSerialNum")))
                && (custody == null || custody.equalsIgnoreCase("UNKNOWN") || custody.equalsIgnoreCase(Lists.text(e, "custodyStatus")))
                && (search == null || String.valueOf(Lists.text(e, "name")).toLowerCase().contains(search.toLowerCase()))
                && (filter == null || filter.equals("all")
                    // Associated: paired with a beacon (the app's "associate beacon").
                    || (filter.equals("associated") && Lists.text(e, "bleId") != null)
                    || (filter.equals("unassociated") && Lists.text(e, "bleId") == null)
                    || (filter.equals("uncategorized") && Lists.text(e, "categoryId") == null))
                && (lat == null || lon == null || radiusKm <= 0 || !e.has("latitude")
                    || PairApi.km(lat, lon, e.get("latitude").getAsDouble(), e.get("longitude").getAsDouble()) <= radiusKm));
        String sort = c.param("sort");
        if (sort != null && !sort.isEmpty()) {
            Comparator<JsonObject> cmp = Comparator.comparing(e -> String.valueOf(Lists.text(e, sort)).toLowerCase());
            list.sort("desc".equalsIgnoreCase(c.param("order")) ? cmp.reversed() : cmp);
        }
        return list;
    }
}
