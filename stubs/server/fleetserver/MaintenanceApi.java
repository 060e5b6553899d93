// Stand-in for the app's back end (not the real service): maintenance reminders and service
// entries, and service appointments (vehicle make/model/year, locations, services, open dates
// and slots, booking, listing, completing, deleting, trouble codes, associated driver).
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public final class MaintenanceApi implements Area {

    static final String APPT = "v3/serviceAppointment/fireStone/";
    static final int FIRST_HOUR = 9, LAST_HOUR = 16, DAYS_AHEAD = 14;

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // POST v3/maintanance/add (ReminderAlert JSON)
        r.on("POST", "fleet-ws", "v3/maintanance/add", c -> {
            JsonObject reminder = c.jsonObject().deepCopy();
            if (Lists.text(reminder, "alertName") == null) {
                throw ApiException.bad("A name is required");
            }
            reminder.addProperty("alertId", String.valueOf(store.nextId()));
            reminder.add("customerId", c.user.get("customerId"));
            reminder.addProperty("createdBy", c.userId());
            store.add("reminders", reminder);
            JsonObject o = new JsonObject();
            o.add("alertId", reminder.get("alertId"));
            return Reply.data(o);
        });
        // POST v3/serviceentry/create (multipart: vehicleId, groupId, serviceType, serviceDateMs, seriveIdCostMapStr, vendor, ...)
        r.on("POST", "fleet-ws", "v3/serviceentry/create", c -> {
            JsonObject f = c.jsonObject();
            JsonObject v = TrackeesApi.trackee(store, c, "trackees", Lists.text(f, "vehicleId"));
            JsonObject h = new JsonObject();
            h.addProperty("serviceDetailId", (int) store.nextId());
            h.add("vehicleId", v.get("trackeeId"));
            h.add("vehicleName", v.get("name"));
            h.add("vehicleType", v.get("vehicleTypeId"));
            h.add("groupId", f.has("groupId") ? f.get("groupId") : v.get("groupId"));
            h.addProperty("createdById", c.userId());
            h.add("createdByName", c.user.get("fullName"));
            for (String k : new String[] {"odometerReading", "comments", "serviceCost", "engineHours", "vendor", "invoiceNumber"}) {
                h.add(k, f.get(k));
            }
            h.addProperty("serviceDate", ProfileApi.longOf(f, "serviceDateMs") > 0 ? ProfileApi.longOf(f, "serviceDateMs") : System.currentTimeMillis());
            h.addProperty("category", (int) ProfileApi.longOf(f, "category"));
            h.addProperty("daysInService", Lists.text(f, "daysOfService"));
            JsonArray details = new JsonArray();
            if (f.has("serviceType")) {
                for (String t : Lists.text(f, "serviceType").split(",")) {
                    JsonObject type = store.find("serviceTypes", "id", t.trim());
                    details.add((type == null ? t.trim() : Lists.text(type, "name")) + "~-"); // "name~cost", no cost per service sent
                }
            }
            h.add("serviceDetails", details);
            h.add("urlList", new JsonArray());
            store.add("serviceHistory", h);
            if ("true".equals(Lists.text(f, "resetServiceTimer"))) {
                v.addProperty("lastServiceDate", ProfileApi.longOf(h, "serviceDate"));
                ProfileApi.touch(v);
            }
            JsonObject o = new JsonObject();
            o.add("serviceDetailId", h.get("serviceDetailId"));
            return Reply.data(o);
        });

        // Vehicle catalogue for appointments (from the make/model/year list).
        r.on("GET", "fleet-ws", APPT + "getAcesVehicleYear", c -> {
            TreeSet<String> years = new TreeSet<>();
            for (JsonObject m : store.all("mmy")) {
                m.getAsJsonArray("years").forEach(y -> years.add(y.getAsString()));
            }
            return Reply.data(strings(years.descendingSet()));
        });
        r.on("GET", "fleet-ws", APPT + "getAcesVehicleMake", c -> {
            TreeSet<String> makes = new TreeSet<>();
            for (JsonObject m : byYear(store, c.param("year"))) {
                makes.add(Lists.text(m, "make"));
            }
            return Reply.data(strings(makes));
        });
        r.on("GET", "fleet-ws", APPT + "getAcesVehicleModel", c -> {
            TreeSet<String> models = new TreeSet<>();
            for (JsonObject m : byYear(store, c.param("year"))) {
                if (Lists.text(m, "make").equalsIgnoreCase(c.param("makeName", ""))) {
                    models.add(Lists.text(m, "model"));
                }
            }
            return Reply.data(strings(models));
        });
        r.on("GET", "fleet-ws", APPT + "validateAcesVehicle", c -> {
            boolean valid = false;
            for (JsonObject m : byYear(store, c.param("year"))) {
                valid |= Lists.text(m, "make").equalsIgnoreCase(c.param("makeName", ""))
                        && Lists.text(m, "model").equalsIgnoreCase(c.param("model", ""));
            }
            JsonObject o = new JsonObject();
            o.addProperty("valid", valid);
            return Reply.data(o);
        });
        r.on("GET", "fleet-ws", APPT + "updateMakeModelYear", c -> {
            JsonObject v = vehicleOfDevice(store, c);
            v.addProperty("make", c.param("make"));
            v.addProperty("model", c.param("model"));
            v.addProperty("year", c.param("year"));
            ProfileApi.touch(v);
            return Reply.data(new JsonObject());
        });
        // GET getLocation?vehicleId= (the vehicle's device id) | lat=&lon= : service locations nearest first, distance in metres.
        r.on("GET", "fleet-ws", APPT + "getLocation", c -> {
            double lat;
            double lon;
            JsonObject v = c.param("vehicleId") == null ? null : vehicleOfDevice(store, c);
            if (v != null && v.has("latitude") && v.has("longitude")) {
                lat = v.get("latitude").getAsDouble();
                lon = v.get("longitude").getAsDouble();
            } else {
                lat = Double.parseDouble(c.param("lat", "0"));
                lon = Double.parseDouble(c.param("lon", "0"));
            }
            JsonArray a = new JsonArray();
            List<JsonObject> locations = store.all("serviceLocations");
            locations.sort(Comparator.comparingDouble(l -> PairApi.km(lat, lon, l.get("locationLat").getAsDouble(), l.get("locationLon").getAsDouble())));
            for (JsonObject l : locations) {
                JsonObject o = l.deepCopy();
                o.addProperty("distance", Math.round(PairApi.km(lat, lon, l.get("locationLat").getAsDouble(), l.get("locationLon").getAsDouble()) * 1000));
                a.add(o);
            }
            return Reply.data(a);
        });
        r.on("GET", "fleet-ws", APPT + "getServices", c -> Reply.data(Store.array(store.all("appointmentServices"))));
        // GET getOpenDates?serviceId=&locationId= : weekdays ahead with a free slot.
        r.on("GET", "fleet-ws", APPT + "getOpenDates", c -> {
            JsonArray a = new JsonArray();
            LocalDate day = LocalDate.now(zone(c));
            for (int i = 1; i <= DAYS_AHEAD; i++) {
                LocalDate d = day.plusDays(i);
                if (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY
                        || freeSlots(store, c, c.param("locationId"), d).size() == 0) {
                    continue;
                }
                JsonObject o = new JsonObject();
                o.addProperty("date", d.toString());
                o.addProperty("day", String.valueOf(d.getDayOfMonth()));
                o.addProperty("month", String.valueOf(d.getMonthValue()));
                o.addProperty("year", String.valueOf(d.getYear()));
                o.addProperty("dayName", d.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.US));
                a.add(o);
            }
            return Reply.data(a);
        });
        // GET getOpenSlots?startDate=yyyyMMdd (the app's date step) or yyyy-MM-dd&serviceId=&locationId=
        r.on("GET", "fleet-ws", APPT + "getOpenSlots", c -> {
            String start = c.param("startDate", LocalDate.now(zone(c)).toString());
            LocalDate d = start.length() == 8 ? LocalDate.parse(start, java.time.format.DateTimeFormatter.BASIC_ISO_DATE) : LocalDate.parse(start.substring(0, 10));
            return Reply.data(freeSlots(store, c, c.param("locationId"), d));
        });
        // POST bookAppointment (ScheduleServiceBean) -> the ServiceAppointment
        r.on("POST", "fleet-ws", APPT + "bookAppointment", c -> {
            JsonObject bean = c.jsonObject();
            JsonObject slot = bean.has("openSlot") && bean.get("openSlot").isJsonObject() ? bean.getAsJsonObject("openSlot") : null;
            if (slot == null || !slot.has("startTimeGmt")) {
                throw ApiException.bad("A time slot is required");
            }
            long start = slot.get("startTimeGmt").getAsLong();
            String location = Lists.text(bean, "locationId");
            if (!store.where("appointments", a -> location.equals(Lists.text(a, "locationId")) && !a.get("deleted").getAsBoolean()
                    && ProfileApi.longOf(a, "startTimeGmt") == start).isEmpty()) {
                return Reply.error(409, "SLOT_TAKEN", "This time slot is no longer available");
            }
            JsonObject appt = bean.deepCopy();
            appt.remove("openSlot");
            appt.remove("fireStoneServices");
            long id = store.nextId();
            appt.addProperty("id", id);
            appt.addProperty("apptId", String.valueOf(id));
            appt.addProperty("startTime", start);
            appt.addProperty("startTimeGmt", start);
            appt.add("timeZone", slot.get("timeZone"));
            appt.add("employeeId", slot.get("employeeID"));
            appt.addProperty("deleted", false);
            appt.addProperty("completed", false);
            appt.addProperty("statusTypeId", 1);
            appt.addProperty("updatedAt", System.currentTimeMillis());
            appt.add("customerId", c.user.get("customerId"));
            JsonArray services = new JsonArray();
            if (bean.has("fireStoneServices") && bean.get("fireStoneServices").isJsonArray()) {
                for (JsonElement s : bean.getAsJsonArray("fireStoneServices")) {
                    JsonObject m = s.getAsJsonObject().deepCopy();
                    m.addProperty("id", store.nextId());
                    m.addProperty("apptId", String.valueOf(id));
                    services.add(m);
                }
            }
            appt.add("fireStoneServices", services);
            store.add("appointments", appt);
            return Reply.data(appt);
        });
        // GET getAppointments?fromMobile=true&limit=&offset=&totalCount=&updateAt=
        r.on("GET", "fleet-ws", APPT + "getAppointments", c -> {
            long since = c.longParam("updateAt", 0);
            List<JsonObject> list = store.where("appointments", a -> UsersApi.sameCustomer(a, c) && ProfileApi.longOf(a, "updatedAt") > since);
            list.sort(Comparator.comparingLong((JsonObject a) -> ProfileApi.longOf(a, "startTimeGmt")).reversed());
            JsonObject o = new JsonObject();
            o.add("fireStoneServiceAppointments", Store.array(Reply.page(list, c.intParam("offset", 0), c.intParam("limit", 0))));
            o.addProperty("totalCount", list.size());
            o.addProperty("generatedAtInMillis", System.currentTimeMillis());
            return Reply.data(o);
        });
        // POST appointmentCompleted form apptId, flag
        r.on("POST", "fleet-ws", APPT + "appointmentCompleted", c -> {
            JsonObject a = appointment(store, c);
            a.addProperty("completed", Boolean.parseBoolean(c.param("flag", "true")));
            a.addProperty("updatedAt", System.currentTimeMillis());
            return Reply.data(new JsonObject());
        });
        // POST deleteAppointment form apptId
        r.on("POST", "fleet-ws", APPT + "deleteAppointment", c -> {
            JsonObject a = appointment(store, c);
            a.addProperty("deleted", true);
            a.addProperty("updatedAt", System.currentTimeMillis());
            return Reply.data(new JsonObject());
        });
        // GET getLatestDTCCode?vehicleId= (the vehicle's device id)&make=&model=&year=&fromMobile=true -> {dtcActivityReportDTOs} or {message}
        r.on("GET", "fleet-ws", APPT + "getLatestDTCCode", c -> {
            String vehicle = Lists.text(vehicleOfDevice(store, c), "trackeeId");
            List<JsonObject> codes = store.where("dtcCodes", d -> vehicle.equals(Lists.text(d, "vehicleId")));
            JsonObject o = new JsonObject();
            if (codes.isEmpty()) {
                o.addProperty("message", "No trouble codes found");
            } else {
                JsonArray a = new JsonArray();
                for (JsonObject d : codes) {
                    JsonObject x = d.deepCopy();
                    x.remove("vehicleId");
                    a.add(x);
                }
                o.add("dtcActivityReportDTOs", a);
            }
            return Reply.data(o);
        });
        // GET v3/getAssociatedDriver/{trackeeId}: the driver paired with the vehicle.
        r.on("GET", "fleet-ws", "v3/getAssociatedDriver/{id}", c -> {
            JsonObject pairing = PairApi.active(store, "vehicleId", c.param("id"));
            JsonObject driver = pairing == null ? null : store.find("users", "id", Lists.text(pairing, "userId"));
            if (driver == null) {
                return Reply.data(new JsonObject());
            }
            JsonObject o = new JsonObject();
            for (String k : new String[] {"id", "userName", "firstName", "lastName", "primaryContactNumber", "profilepicUrl", "email"}) {
                o.add(k, driver.get(k));
            }
            return Reply.data(o);
        });
    }

    static JsonArray strings(Iterable<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    static List<JsonObject> byYear(Store store, String year) {
        return store.where("mmy", m -> {
            for (JsonElement y : m.getAsJsonArray("years")) {
                if (y.getAsString().equals(year)) {
                    return true;
                }
            }
            return false;
        });
    }

    static ZoneId zone(Call c) {
        return SafetyCamApi.zone(c).toZoneId();
    }

    /** Hourly slots of a day at a location that no live appointment holds. */
    static JsonArray freeSlots(Store store, Call c, String locationId, LocalDate day) {
        ZoneId z = zone(c);
        JsonArray a = new JsonArray();
        long now = System.currentTimeMillis();
        for (int h = FIRST_HOUR; h <= LAST_HOUR; h++) {
            long start = LocalDateTime.of(day, java.time.LocalTime.of(h, 0)).atZone(z).toInstant().toEpochMilli();
            boolean taken = !store.where("appointments", x -> String.valueOf(locationId).equals(Lists.text(x, "locationId"))
                    && !x.get("deleted").getAsBoolean() && ProfileApi.longOf(x, "startTimeGmt") == start).isEmpty();
            if (taken || start <= now) {
                continue;
            }
            JsonObject s = new JsonObject();
            s.addProperty("employeeID", "E" + locationId + "-" + (h % 2 + 1));
            s.addProperty("startTimeTimestamp", start);
            s.addProperty("startTimeGmt", start);
            s.addProperty("startTime", start);
            s.addProperty("timeZone", z.getId());
            s.addProperty("date", day.toString());
            a.add(s);
        }
        return a;
    }

    /** The appointment steps name the vehicle by its device: their vehicleId is the vehicle's deviceId. */
    static JsonObject vehicleOfDevice(Store store, Call c) {
        String device = c.param("vehicleId", "");
        List<JsonObject> v = store.where("trackees", t -> device.equals(Lists.text(t, "deviceId")) && !TrackeesApi.deleted(t) && UsersApi.sameCustomer(t, c));
        if (v.isEmpty()) {
            throw ApiException.notFound("Trackee");
        }
        return v.get(0);
    }

    static JsonObject appointment(Store store, Call c) {
        JsonObject a = store.find("appointments", "apptId", c.param("apptId"));
        if (a == null || !UsersApi.sameCustomer(a, c)) {
            throw ApiException.notFound("Appointment");
        }
        return a;
    }
}
