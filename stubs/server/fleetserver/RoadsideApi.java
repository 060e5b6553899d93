// Stand-in for the third-party roadside-assistance service the app calls (base
// <FLEET_WS>roadside/): session, benefits, service area, tow destinations, service requests
// (tow, lockout, tire, gas, battery), their status as it advances, and cancelling.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class RoadsideApi implements Area {

    static final String P = "roadside/v1/rescue/";
    /** Status steps of a request and the minutes after creation at which each is reached. */
    static final String[] STEPS = {"NEW JOB", "ACCEPTED", "EN-ROUTE", "APPROACHING", "ARRIVED ONSITE", "COMPLETED"};
    static final int[] STEP_MINUTES = {0, 1, 3, 10, 15, 40};

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // POST session {appId, benefits: [{key: vin, value}]} -> {sessionId}
        r.open("POST", "fleet-ws", P + "session", c -> {
            JsonObject token = token(store, c);
            JsonObject body = c.jsonObject();
            String vin = null;
            if (body.has("benefits")) {
                for (com.google.gson.JsonElement b : body.getAsJsonArray("benefits")) {
                    if ("vin".equals(Lists.text(b.getAsJsonObject(), "key"))) {
                        vin = Lists.text(b.getAsJsonObject(), "value");
                    }
                }
            }
            JsonObject vehicle = vin == null ? null : store.find("trackees", "vin", vin);
            if (vehicle == null) {
                return Reply.json(400, message("Vehicle is not covered"));
            }
            JsonObject session = new JsonObject();
            session.addProperty("sessionId", UUID.randomUUID().toString());
            session.add("userId", token.get("userId"));
            session.add("vehicleId", vehicle.get("trackeeId"));
            store.add("roadsideSessions", session);
            JsonObject o = new JsonObject();
            o.add("sessionId", session.get("sessionId"));
            return Reply.json(200, o);
        });
        // GET benefits?appId=&sessionId= -> AllStateBenefit
        r.open("GET", "fleet-ws", P + "benefits", c -> {
            token(store, c);
            JsonObject session = session(store, c.param("sessionId"));
            JsonObject v = store.find("trackees", "trackeeId", Lists.text(session, "vehicleId"));
            JsonObject vehicle = new JsonObject();
            vehicle.add("vehicleID", v.get("trackeeId"));
            vehicle.add("vin", v.get("vin"));
            vehicle.add("year", v.get("year"));
            vehicle.add("make", v.get("make"));
            vehicle.add("model", v.get("model"));
            vehicle.addProperty("equipmentClass", "Light");
            JsonArray vehicles = new JsonArray();
            vehicles.add(vehicle);
            JsonArray services = new JsonArray();
            JsonObject coverage = store.object("roadsideCoverage");
            List<JsonObject> claims = store.where("roadsideRequests", q -> Lists.text(v, "trackeeId").equals(Lists.text(q, "vehicleId")));
            for (String type : new String[] {"tow", "lockout", "tire", "gas", "battery"}) {
                JsonObject s = new JsonObject();
                s.addProperty("type", type);
                s.addProperty("claimCount", claims.stream().filter(q -> type.equals(Lists.text(q, "serviceType"))).count());
                for (String k : new String[] {"maxClaimCount", "coverageAmount", "towIncludedQty", "towIncludedQtyUnit", "fuelQtyUnit"}) {
                    s.add(k, coverage.get(k));
                }
                services.add(s);
            }
            JsonObject o = new JsonObject();
            o.addProperty("status", "SUCCESS");
            o.addProperty("usageCount", claims.size());
            o.add("maxClaimCount", coverage.get("maxClaimCount"));
            o.addProperty("towToDealershipRequired", false);
            o.add("vehicles", vehicles);
            o.add("services", services);
            o.add("operators", new JsonArray());
            return Reply.json(200, o);
        });
        // GET available?latitude=&longitude= -> {isAvailable}
        r.open("GET", "fleet-ws", P + "available", c -> {
            token(store, c);
            JsonObject area = store.object("roadsideCoverage");
            double km = PairApi.km(Double.parseDouble(c.param("latitude", "0")), Double.parseDouble(c.param("longitude", "0")),
                    area.get("latitude").getAsDouble(), area.get("longitude").getAsDouble());
            JsonObject o = new JsonObject();
            o.addProperty("isAvailable", km <= area.get("radiusKm").getAsDouble());
            return Reply.json(200, o);
        });
        // POST tow/locations {sessionId, whereToGo: {latitude, longitude, ...}} -> {locations: [dealer]}
        r.open("POST", "fleet-ws", P + "tow/locations", c -> {
            token(store, c);
            JsonObject where = c.jsonObject().getAsJsonObject("whereToGo");
            double lat = where.get("latitude").getAsDouble();
            double lon = where.get("longitude").getAsDouble();
            List<JsonObject> dealers = store.all("roadsideDealers");
            dealers.sort(Comparator.comparingDouble(d -> PairApi.km(lat, lon, d.get("latitude").getAsDouble(), d.get("longitude").getAsDouble())));
            JsonArray a = new JsonArray();
            for (JsonObject d : dealers) {
                JsonObject o = d.deepCopy();
                o.addProperty("distance", PairApi.km(lat, lon, d.get("latitude").getAsDouble(), d.get("longitude").getAsDouble()) / 1.609);
                a.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("locations", a);
            return Reply.json(200, o);
        });
        // POST tow | lockout | tire | gas | battery {sessionId, serviceRequest} -> {requestId}
        for (String type : new String[] {"tow", "lockout", "tire", "gas", "battery"}) {
            r.open("POST", "fleet-ws", P + type, c -> {
                JsonObject token = token(store, c);
                JsonObject body = c.jsonObject();
                JsonObject session = session(store, Lists.text(body, "sessionId"));
                JsonObject q = new JsonObject();
                q.addProperty("requestId", String.valueOf(store.nextId()));
                q.addProperty("serviceType", type);
                q.add("userId", token.get("userId"));
                q.add("vehicleId", session.get("vehicleId"));
                q.addProperty("createdAt", System.currentTimeMillis());
                q.add("serviceRequest", body.get("serviceRequest"));
                // The provider: the dealer nearest to the incident.
                JsonObject at = body.getAsJsonObject("serviceRequest").getAsJsonObject("disablementAddress");
                double lat = at.get("latitude").getAsDouble(), lon = at.get("longitude").getAsDouble();
                q.add("dealerId", store.all("roadsideDealers").stream().min(Comparator.comparingDouble(d -> PairApi.km(lat, lon,
                        d.get("latitude").getAsDouble(), d.get("longitude").getAsDouble()))).get().get("dealerId"));
                store.add("roadsideRequests", q);
                JsonObject o = new JsonObject();
                o.add("requestId", q.get("requestId"));
                return Reply.json(200, o);
            });
        }
        // POST reqId/{id}/cancel {sessionId, reason}
        r.open("POST", "fleet-ws", P + "reqId/{id}/cancel", c -> {
            token(store, c);
            JsonObject q = request(store, c.param("id"));
            if ("COMPLETED".equals(status(q))) {
                return Reply.json(400, message("Request is completed"));
            }
            q.addProperty("cancelledAt", System.currentTimeMillis());
            q.add("cancelReason", c.jsonObject().get("reason"));
            return Reply.json(200, message("Cancelled"));
        });
        // POST reqId/{id}?sessionId= -> the request's status (AllStateServiceStatusData)
        r.open("POST", "fleet-ws", P + "reqId/{id}", c -> {
            token(store, c);
            JsonObject q = request(store, c.param("id"));
            JsonObject o = new JsonObject();
            o.addProperty("id", Lists.text(q, "requestId"));
            o.addProperty("status", status(q));
            o.addProperty("serviceType", Lists.text(q, "serviceType"));
            o.addProperty("serviceCreationTime", java.time.Instant.ofEpochMilli(q.get("createdAt").getAsLong()).toString());
            JsonObject sr = q.getAsJsonObject("serviceRequest");
            if (sr != null) {
                o.add("consumerFirstName", sr.get("firstName"));
                o.add("consumerLastName", sr.get("lastName"));
                o.add("incidentAddress", sr.get("disablementAddress"));
                o.add("destinationAddress", sr.get("destinationAddress"));
                if (sr.has("vehicle") && sr.get("vehicle").isJsonObject()) {
                    o.add("consumerVehicleMake", sr.getAsJsonObject("vehicle").get("make"));
                    o.add("consumerVehicleModel", sr.getAsJsonObject("vehicle").get("model"));
                }
            }
            JsonObject wrapperParts = new JsonObject();
            int step = step(q);
            o.addProperty("eta", step >= 4 ? "0" : String.valueOf(STEP_MINUTES[4] - minutes(q)));
            if (step >= 1 && q.get("cancelledAt") == null) {
                JsonObject dealer = store.find("roadsideDealers", "dealerId", Lists.text(q, "dealerId"));
                JsonObject provider = new JsonObject();
                provider.add("id", dealer.get("dealerId"));
                provider.add("companyName", dealer.get("name"));
                provider.add("type", dealer.get("destinationType"));
                provider.addProperty("contactName", "Dispatch");
                provider.add("contactNumber", dealer.get("contactNumber"));
                wrapperParts.add("provider", provider);
                JsonObject driver = dealer.getAsJsonObject("driver").deepCopy();
                driver.addProperty("id", Lists.text(dealer, "dealerId") + "-D");
                driver.addProperty("name", Lists.text(driver, "firstName") + " " + Lists.text(driver, "lastName"));
                wrapperParts.add("driver", driver);
            }
            JsonObject wrapper = wrapperParts;
            wrapper.add("serviceRequest", o);
            return Reply.json(200, wrapper);
        });
    }

    /** The roadside token of the Authorization header (from v3/allstate/token.json); 401 when unknown or expired. */
    static JsonObject token(Store store, Call c) {
        String auth = c.header("Authorization");
        String value = auth == null ? null : auth.substring(auth.lastIndexOf(' ') + 1);
        JsonObject token = value == null ? null : store.find("roadsideTokens", "access_token", value);
        if (token == null || token.get("expiresAt").getAsLong() < System.currentTimeMillis()) {
            throw new ApiException(new Reply(401, new byte[0], "application/json"));
        }
        return token;
    }

    static JsonObject session(Store store, String id) {
        JsonObject s = store.find("roadsideSessions", "sessionId", id);
        if (s == null) {
            throw new ApiException(Reply.json(400, message("Unknown session")));
        }
        return s;
    }

    static JsonObject request(Store store, String id) {
        JsonObject q = store.find("roadsideRequests", "requestId", id);
        if (q == null) {
            throw new ApiException(Reply.json(404, message("Unknown request")));
        }
        return q;
    }

    static long minutes(JsonObject q) {
        return (System.currentTimeMillis() - q.get("createdAt").getAsLong()) / 60_000;
    }

    static int step(JsonObject q) {
        int step = 0;
        for (int i = 0; i < STEPS.length; i++) {
            if (minutes(q) >= STEP_MINUTES[i]) {
                step = i;
            }
        }
        return step;
    }

    static String status(JsonObject q) {
        return q.has("cancelledAt") ? "CANCELLED" : STEPS[step(q)];
    }

    static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }
}
