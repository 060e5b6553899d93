// Stand-in for the outside map services the app calls (not the real services): Google Directions (a route
// computed from the request's two points) and Foursquare venue search (the seed's "places", by name or
// category and distance) and Roads snap-to-roads (the path on the same street grid). The app's GOOGLE_DIRECTIONS_URL,
// FOURSQUARE_SEARCH_URL and ROADS_API_URL settings point here.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MapServicesApi implements Area {

    static final double EARTH_RADIUS_M = 6371000;
    /** Metres per second of each travel mode. */
    static final Map<String, Double> SPEEDS = Map.of("walking", 1.4, "bicycling", 4.5, "transit", 8.0, "driving", 13.4);

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // GET maps/directions/json?origin=lat,lng&destination=lat,lng&mode=&units= -> {status, routes: [{legs: [leg]}]}:
        // one leg on a street grid, along the meridian to the destination's latitude, then along that latitude.
        r.open("GET", "maps", "directions/json", c -> {
            double[] from = point(c.param("origin"));
            double[] to = point(c.param("destination"));
            JsonObject o = new JsonObject();
            o.add("routes", new JsonArray());
            if (from == null || to == null) {
                o.addProperty("status", "INVALID_REQUEST");
                o.addProperty("error_message", "origin and destination are latitude,longitude pairs");
                return Reply.json(200, o);
            }
            String mode = c.param("mode", "driving").toLowerCase();
            boolean imperial = "imperial".equals(c.param("units"));
            double speed = SPEEDS.getOrDefault(mode, SPEEDS.get("driving"));
            double[][] path = {from, {to[0], from[1]}, to};
            JsonArray steps = new JsonArray();
            List<double[]> line = new ArrayList<>(List.of(from));
            double metres = 0;
            String heading = null;
            for (int i = 0; i < 2; i++) {
                double d = distance(path[i], path[i + 1]);
                if (d < 1) {
                    continue;
                }
                String dir = i == 0 ? (to[0] > from[0] ? "north" : "south") : (to[1] > from[1] ? "east" : "west");
                JsonObject step = part(path[i], path[i + 1], d, d / speed, imperial);
                step.addProperty("html_instructions", heading == null ? "Head <b>" + dir + "</b>"
                        : "Turn <b>" + ("north".equals(heading) == "east".equals(dir) ? "right" : "left") + "</b>");
                step.add("polyline", polyline(List.of(path[i], path[i + 1])));
                step.addProperty("travel_mode", mode.toUpperCase());
                steps.add(step);
                line.add(path[i + 1]);
                metres += d;
                heading = dir;
            }
            JsonObject leg = part(from, to, metres, metres / speed, imperial);
            leg.add("steps", steps);
            JsonObject route = new JsonObject();
            route.add("legs", new JsonArray());
            route.getAsJsonArray("legs").add(leg);
            route.add("overview_polyline", polyline(line));
            o.getAsJsonArray("routes").add(route);
            o.addProperty("status", "OK");
            return Reply.json(200, o);
        });
        // GET maps/roads/snapToRoads?interpolate=&path=lat,lng|lat,lng... -> {snappedPoints: [{location, originalIndex}]}:
        // on the same street grid as the directions, each point stays where it is and, interpolated, the corner
        // between two points (along the meridian, then the latitude) joins them.
        r.open("GET", "maps", "roads/snapToRoads", c -> {
            JsonArray snapped = new JsonArray();
            String[] path = c.param("path", "").split("\\|");
            double[] last = null;
            for (int i = 0; i < path.length; i++) {
                double[] p = point(path[i]);
                if (p == null) {
                    return Reply.error(400, "INVALID_ARGUMENT", "path is a list of latitude,longitude pairs");
                }
                if (last != null && "true".equals(c.param("interpolate")) && last[0] != p[0] && last[1] != p[1]) {
                    snapped.add(snappedPoint(new double[] {p[0], last[1]}, -1));
                }
                snapped.add(snappedPoint(p, i));
                last = p;
            }
            JsonObject o = new JsonObject();
            o.add("snappedPoints", snapped);
            return Reply.json(200, o);
        });
        // GET maps/venues/search?ll=lat,lng&radius=&limit=&query= or &categoryId= -> {meta: {code}, response: {venues}}:
        // the seed's places within the radius whose name or category holds the query, or whose category is the
        // categoryId, nearest first.
        r.open("GET", "maps", "venues/search", c -> {
            double[] at = point(c.param("ll"));
            JsonObject o = new JsonObject();
            JsonObject meta = new JsonObject();
            o.add("meta", meta);
            if (at == null) {
                meta.addProperty("code", 400);
                meta.addProperty("errorType", "param_error");
                meta.addProperty("errorDetail", "Must provide parameter ll");
                return Reply.json(400, o);
            }
            double radius = Double.parseDouble(c.param("radius", "100000"));
            String query = c.param("query", "").toLowerCase();
            String category = c.param("categoryId");
            List<JsonObject> venues = new ArrayList<>();
            for (JsonObject place : store.all("places")) {
                String name = Lists.text(place, "name").toLowerCase();
                String type = Lists.text(place, "category");
                double d = distance(at, new double[] {place.get("lat").getAsDouble(), place.get("lng").getAsDouble()});
                if (d <= radius && (category != null ? category.equalsIgnoreCase(type)
                        : name.contains(query) || type.toLowerCase().contains(query))) {
                    venues.add(venue(place, d));
                }
            }
            venues.sort(Comparator.comparingDouble(v -> v.getAsJsonObject("location").get("distance").getAsDouble()));
            JsonObject response = new JsonObject();
            response.add("venues", Store.array(venues.subList(0, Math.min(venues.size(), c.intParam("limit", 50)))));
            o.add("response", response);
            meta.addProperty("code", 200);
            return Reply.json(200, o);
        });
    }

    /** A Foursquare venue of a seed place, d metres from the search point. */
    private static JsonObject venue(JsonObject place, double d) {
        JsonObject v = new JsonObject();
        v.add("id", place.get("id"));
        v.add("name", place.get("name"));
        JsonObject contact = new JsonObject();
        contact.add("phone", place.get("phone"));
        contact.add("formattedPhone", place.get("phone"));
        v.add("contact", contact);
        JsonObject location = new JsonObject();
        for (String field : new String[] {"address", "city", "state", "postalCode", "lat", "lng"}) {
            location.add(field, place.get(field));
        }
        location.addProperty("distance", Math.round(d));
        location.addProperty("cc", "US");
        v.add("location", location);
        JsonObject category = new JsonObject();
        category.add("id", place.get("category"));
        category.add("name", place.get("category"));
        category.addProperty("primary", true);
        v.add("categories", new JsonArray());
        v.getAsJsonArray("categories").add(category);
        return v;
    }

    /** The distance, duration and end points of a leg or step. */
    private static JsonObject part(double[] from, double[] to, double metres, double seconds, boolean imperial) {
        JsonObject o = new JsonObject();
        JsonObject distance = new JsonObject();
        double miles = metres / 1609.344;
        distance.addProperty("text", imperial ? (miles < 0.1 ? Math.round(metres * 3.28084) + " ft" : String.format(Locale.ROOT, "%.1f mi", miles))
                : (metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.ROOT, "%.1f km", metres / 1000)));
        distance.addProperty("value", Math.round(metres));
        o.add("distance", distance);
        JsonObject duration = new JsonObject();
        long minutes = Math.max(1, Math.round(seconds / 60));
        duration.addProperty("text", minutes + (minutes == 1 ? " min" : " mins"));
        duration.addProperty("value", Math.round(seconds));
        o.add("duration", duration);
        o.add("start_location", latLng(from));
        o.add("end_location", latLng(to));
        return o;
    }

    private static JsonObject latLng(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }
    /** A snapped point: its location and, for a point of the request's path, its index there. */
    private static JsonObject snappedPoint(double[] p, int originalIndex) {
        JsonObject location = new JsonObject();
        location.addProperty("latitude", p[0]);
        location.addProperty("longitude", p[1]);
        JsonObject o = new JsonObject();
        o.add("location", location);
        if (originalIndex >= 0) {
            o.addProperty("originalIndex", originalIndex);
        }
        return o;
    }


    /** {"points": the encoded polyline (signed 1e-5 degree deltas in 5-bit groups, each plus 63)}. */
    private static JsonObject polyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long[] last = {0, 0};
        for (double[] p : points) {
            for (int k = 0; k < 2; k++) {
                long e5 = Math.round(p[k] * 1e5);
                long v = e5 - last[k];
                last[k] = e5;
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("points", sb.toString());
        return o;
    }

    /** "lat,lng" as {lat, lng}; null when it is missing or not two numbers. */
    private static double[] point(String text) {
        try {
            String[] parts = text.split(",");
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }
}
