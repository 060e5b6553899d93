// Stand-in for the app's back end (not the real service): safety-cam event videos, requested
// videos, cameras (search, wake-up, live stream), video comments, and the dash-cam micro-service
// calls (desktop-app link, vehicle by camera serial, upsell request, download report, firmware version).
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public final class SafetyCamApi implements Area {

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // GET v3/safetyCamVehicle?vehicleName=&limit=20&onlyActive=&vehicleIds=&vendorIds=
        r.on("GET", "fleet-ws", "v3/safetyCamVehicle", c -> {
            String name = c.param("vehicleName");
            Set<String> vendors = set(c.param("vendorIds"));
            Set<String> ids = set(c.param("vehicleIds"));
            List<JsonObject> cams = store.where("safetyCams", k -> UsersApi.sameCustomer(k, c)
                    && (name == null || String.valueOf(Lists.text(k, "vehicleName")).toLowerCase().contains(name.toLowerCase()))
                    && (vendors == null || vendors.contains(Lists.text(k, "deviceVendorId")))
                    && (ids == null || ids.contains(Lists.text(k, "vehicleId")))
                    && (!"true".equals(c.param("onlyActive")) || Lists.text(k, "vehicleId") != null));
            return Reply.data(Store.array(Reply.page(cams, 0, c.intParam("limit", 20))));
        });
        // POST v3/eventVideos.json {page, limit, startTime, endTime, eventTypes, excludedEventTypes, vendorIds, userIds, vehiclesIds}
        r.on("POST", "fleet-ws", "v3/eventVideos.json", c -> {
            JsonObject body = c.jsonObject();
            long from = time(c, Lists.text(body, "startTime"), 0);
            long to = time(c, Lists.text(body, "endTime"), Long.MAX_VALUE);
            Set<String> types = set(Lists.text(body, "eventTypes"));
            Set<String> excluded = set(Lists.text(body, "excludedEventTypes"));
            Set<String> vendors = set(Lists.text(body, "vendorIds"));
            Set<String> users = set(Lists.text(body, "userIds"));
            Set<String> vehicles = set(Lists.text(body, "vehiclesIds"));
            boolean admin = UsersApi.canManage(c);
            List<JsonObject> videos = store.where("videos", v -> UsersApi.sameCustomer(v, c) && !v.get("deleted").getAsBoolean()
                    && (admin || c.userId().equals(Lists.text(v, "userId")))
                    && ProfileApi.longOf(v, "eventTime") >= from && ProfileApi.longOf(v, "eventTime") <= to
                    && (types == null || types.contains(Lists.text(v, "eventType")))
                    && (excluded == null || !excluded.contains(Lists.text(v, "eventType")))
                    && (vendors == null || vendors.contains(Lists.text(v, "vendorId")))
                    && (users == null || users.contains(Lists.text(v, "userId")))
                    && (vehicles == null || vehicles.contains(Lists.text(v, "vehicleId"))));
            videos.sort(Comparator.comparingLong((JsonObject v) -> ProfileApi.longOf(v, "eventTime")).reversed());
            int limit = body.has("limit") ? body.get("limit").getAsInt() : 100;
            int page = body.has("page") ? body.get("page").getAsInt() : 1; // the app counts pages from 1
            List<JsonObject> shown = Reply.page(videos, Math.max(page - 1, 0) * limit, limit);
            JsonArray a = new JsonArray();
            for (JsonObject v : shown) {
                JsonObject o = v.deepCopy();
                o.addProperty("comments", String.valueOf(store.where("videoComments", k -> Lists.text(v, "locationStoreId")
                        .equals(Lists.text(k, "locationStoreId")) && !k.get("deleted").getAsBoolean()).size()));
                a.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("data", a);
            o.addProperty("recordsFiltered", videos.size());
            o.add("error", new JsonArray());
            return Reply.json(200, o);
        });
        // POST v3/requestedVideos.json?toUpdate=true&ignoreVehicleAssociationTime=false
        r.on("POST", "fleet-ws", "v3/requestedVideos.json", c -> {
            JsonObject body = c.jsonObject();
            JsonObject cam = store.find("safetyCams", "vehicleId", Lists.text(body, "vehicleId"));
            JsonObject o = new JsonObject();
            if (cam == null || !UsersApi.sameCustomer(cam, c)) {
                o.addProperty("checkForVehicle", true);
                o.add("result", new JsonArray());
                return Reply.data(o);
            }
            JsonObject requested = new JsonObject();
            String id = String.valueOf(store.nextId());
            requested.addProperty("requestedVideoId", id);
            requested.add("requestedVideoName", body.get("requestedVideoName"));
            requested.addProperty("userId", c.userId());
            requested.add("firstName", c.user.get("firstName"));
            requested.add("lastName", c.user.get("lastName"));
            requested.addProperty("event", "REQUESTED_MESSAGE");
            long start = time(c, Lists.text(body, "startTime"), System.currentTimeMillis());
            long end = time(c, Lists.text(body, "endTime"), start);
            requested.addProperty("duration", (end - start) / 1000.0);
            JsonObject video = new JsonObject();
            video.addProperty("eventVideoId", id);
            video.addProperty("eventVideoIdInString", id);
            video.addProperty("locationStoreId", String.valueOf(store.nextId()));
            video.addProperty("eventType", "REQUESTED_MESSAGE");
            video.addProperty("eventTime", start);
            video.addProperty("eventEndTime", end);
            video.add("vehicleId", cam.get("vehicleId"));
            video.add("vehicleName", cam.get("vehicleName"));
            video.add("serialNum", cam.get("serialNum"));
            video.add("vendorId", cam.get("deviceVendorId"));
            video.add("groupId", cam.get("groupId"));
            video.add("groupname", cam.get("groupName"));
            video.addProperty("userId", c.userId());
            video.add("customerId", c.user.get("customerId"));
            video.addProperty("videoLinkAvailable", false);
            video.addProperty("deleted", false);
            video.add("requestedVideo", requested);
            video.addProperty("requestedAt", System.currentTimeMillis());
            store.add("videos", video);
            o.addProperty("result", id);
            return Reply.data(o);
        });
        // GET v3/requestVideos/getVehicleRequestVideoCount?vehicleId=&date=yyyy-MM-dd -> {requestedVideos}
        r.on("GET", "fleet-ws", "v3/requestVideos/getVehicleRequestVideoCount", c -> {
            String day = c.param("date", "");
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setTimeZone(zone(c));
            int n = store.where("videos", v -> c.param("vehicleId", "").equals(Lists.text(v, "vehicleId")) && v.has("requestedVideo")
                    && day.equals(f.format(new java.util.Date(ProfileApi.longOf(v, "requestedAt"))))).size();
            JsonObject o = new JsonObject();
            o.addProperty("requestedVideos", n);
            return Reply.data(o);
        });
        // POST v3/livestreamrequest/wakeup (body: the camera serial) -> {deviceStatus, message, error}
        r.on("POST", "fleet-ws", "v3/livestreamrequest/wakeup", c -> {
            JsonObject cam = camera(store, c, unquote(c.body));
            cam.addProperty("online", true);
            JsonObject o = new JsonObject();
            o.addProperty("deviceStatus", "ONLINE");
            o.addProperty("message", "Camera is awake");
            o.add("error", null);
            return Reply.data(o);
        });
        // GET v3/liveStream?cameraSerialNum= -> LiveStreamData
        r.on("GET", "fleet-ws", "v3/liveStream", c -> {
            JsonObject cam = camera(store, c, c.param("cameraSerialNum"));
            boolean online = cam.has("online") && cam.get("online").getAsBoolean();
            JsonObject o = new JsonObject();
            o.add("serialNumber", cam.get("serialNum"));
            o.addProperty("streamedDuration", 0);
            o.addProperty("deviceStatus", online ? "ONLINE" : "OFFLINE");
            if (online) {
                o.addProperty("requestId", String.valueOf(store.nextId()));
                o.addProperty("token", UUID.randomUUID().toString());
            }
            JsonArray lenses = new JsonArray();
            lenses.add(1);
            if ("DUAL".equals(Lists.text(cam, "cameraType"))) {
                lenses.add(2);
            }
            o.add("cameraType", lenses);
            return Reply.data(o);
        });
        // Comments: add, edit, delete, list (by the video's locationStoreId).
        r.on("POST", "fleet-ws", "v3/updateVideoComments", c -> {
            JsonObject body = c.jsonObject();
            if (Lists.text(body, "comment") == null || Lists.text(body, "comment").trim().isEmpty()) {
                throw ApiException.bad("Comment is empty");
            }
            JsonObject k = new JsonObject();
            k.addProperty("commentId", String.valueOf(store.nextId()));
            k.add("locationStoreId", body.get("locationStoreId"));
            k.addProperty("userId", c.userId());
            k.add("userName", c.user.get("userName"));
            k.add("comment", body.get("comment"));
            k.addProperty("commentedAt", ProfileApi.longOf(body, "commentedAt"));
            k.addProperty("createdAt", System.currentTimeMillis());
            k.addProperty("deleted", false);
            store.add("videoComments", k);
            JsonObject o = new JsonObject();
            o.add("commentId", k.get("commentId"));
            return Reply.data(o);
        });
        r.on("POST", "fleet-ws", "v3/videocomments/edit", c -> {
            JsonObject k = ownComment(store, c);
            k.add("comment", c.jsonObject().get("comment"));
            k.addProperty("lastModifiedBy", c.userId());
            k.addProperty("lastModifiedAt", System.currentTimeMillis());
            return Reply.data(new JsonObject());
        });
        r.on("POST", "fleet-ws", "v3/videocomments/delete", c -> {
            JsonObject k = ownComment(store, c);
            k.addProperty("deleted", true);
            k.addProperty("deletedAt", System.currentTimeMillis());
            return Reply.data(new JsonObject());
        });
        r.on("GET", "fleet-ws", "v3/getVideoComments", c -> {
            List<JsonObject> list = store.where("videoComments", k -> c.param("locationStoreId", "").equals(Lists.text(k, "locationStoreId"))
                    && !k.get("deleted").getAsBoolean());
            list.sort(Comparator.comparingLong((JsonObject k) -> ProfileApi.longOf(k, "createdAt")).reversed());
            JsonObject o = new JsonObject();
            o.add("eventVideoComments", Store.array(Reply.page(list, c.intParam("index", 0), c.intParam("limit", 0))));
            o.addProperty("count", list.size());
            return Reply.data(o);
        });

        // Dash-cam micro-service (plain JSON replies).
        r.on("GET", "fleet-ws", "dashcam/afm/desktop-app-link", c -> {
            String email = c.param("emailAddress");
            if (email == null || !email.contains("@")) {
                return Reply.error(400, "400", "Email address is invalid");
            }
            JsonObject mail = new JsonObject();
            mail.addProperty("to", email);
            mail.addProperty("subject", "Desktop app link");
            mail.addProperty("time", System.currentTimeMillis());
            store.add("outbox", mail);
            return Reply.json(200, wrap("response", message("Email sent successfully")));
        });
        r.on("GET", "fleet-ws", "dashcam/requested-videos/vehicle-info", c -> {
            JsonObject cam = camera(store, c, c.param("serialNum"));
            JsonObject v = new JsonObject();
            v.add("vehicleName", cam.get("vehicleName"));
            return Reply.json(200, wrap("meta", v));
        });
        r.on("POST", "fleet-ws", "dashcam/upsell-request", c -> {
            JsonObject lead = c.jsonObject().deepCopy();
            lead.addProperty("requestId", String.valueOf(store.nextId()));
            lead.addProperty("time", System.currentTimeMillis());
            store.add("salesLeads", lead);
            JsonObject o = new JsonObject();
            o.add("requestId", lead.get("requestId"));
            return Reply.json(200, wrap("upsellRequest", o));
        });
        // GET dashcam/version?customerId= -> {"version":[{fwVersion, fwDownloadPath, fwReleaseDate, cfgName, cfgDownloadPath}]},
        // newest first; records of "dashCamFirmware" without a customerId are for every customer. Empty = up to date.
        r.on("GET", "fleet-ws", "dashcam/version", c -> {
            String customer = c.param("customerId", Lists.text(c.user, "customerId"));
            List<JsonObject> builds = store.where("dashCamFirmware", f -> Lists.text(f, "customerId") == null
                    || Lists.text(f, "customerId").equals(customer));
            builds.sort(Comparator.comparingLong((JsonObject f) -> ProfileApi.longOf(f, "fwReleaseDate")).reversed());
            JsonObject o = new JsonObject();
            o.add("version", Store.array(builds));
            return Reply.json(200, o);
        });
        r.on("POST", "fleet-ws", "dashcam/requested-videos/report", c -> {
            JsonObject report = c.jsonObject().deepCopy();
            report.addProperty("userId", c.userId());
            store.add("downloadReports", report);
            return Reply.json(200, wrap("report", message("Saved")));
        });
    }

    static JsonObject camera(Store store, Call c, String serial) {
        JsonObject cam = store.find("safetyCams", "serialNum", serial);
        if (cam == null || !UsersApi.sameCustomer(cam, c)) {
            throw ApiException.notFound("Camera");
        }
        return cam;
    }

    static JsonObject ownComment(Store store, Call c) {
        JsonObject body = c.jsonObject();
        JsonObject k = store.find("videoComments", "commentId", Lists.text(body, "commentId"));
        if (k == null || k.get("deleted").getAsBoolean()) {
            throw ApiException.notFound("Comment");
        }
        if (!c.userId().equals(Lists.text(k, "userId")) && !UsersApi.canManage(c)) {
            throw new ApiException(Reply.error(403, "403", "Not your comment"));
        }
        return k;
    }

    static Set<String> set(String csv) {
        if (csv == null || csv.trim().isEmpty()) {
            return null;
        }
        Set<String> s = new HashSet<>();
        for (String x : Arrays.asList(csv.split(","))) {
            s.add(x.trim());
        }
        return s;
    }

    static TimeZone zone(Call c) {
        String id = c.header("TZId");
        return id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    /** The app's "yyyy-MM-dd hh:mm:ss aa" times, in the caller's zone; millis pass as they are. */
    static long time(Call c, String text, long fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException ignored) {
            // a date text
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa", Locale.US);
        f.setTimeZone(zone(c));
        try {
            return f.parse(text).getTime();
        } catch (ParseException e) {
            return fallback;
        }
    }

    static String unquote(String s) {
        String t = s == null ? "" : s.trim();
        return t.length() > 1 && t.startsWith("\"") && t.endsWith("\"") ? t.substring(1, t.length() - 1) : t;
    }

    static JsonObject wrap(String key, JsonElement item) {
        JsonArray a = new JsonArray();
        a.add(item);
        JsonObject o = new JsonObject();
        o.add(key, a);
        return o;
    }

    static JsonObject message(String text) {
        JsonObject m = new JsonObject();
        m.addProperty("message", text);
        return m;
    }
}
