// Stand-in for the app's back end (not the real service): the Hall of Fame (featured users of the
// quarter, and contact requests about one of them).
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;

public final class HallOfFameApi implements Area {

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // GET hall-of-fame/users -> {"users": [...]}: each customer's best-ranked driver of the
        // scores, and its administrators.
        r.on("GET", "fleet-ws", "hall-of-fame/users", c -> {
            JsonArray users = new JsonArray();
            for (JsonObject user : store.all("users")) {
                if (isFeatured(store, user)) {
                    users.add(entry(store, user));
                }
            }
            JsonObject o = new JsonObject();
            o.add("users", users);
            return Reply.json(200, o);
        });
        // POST hall-of-fame/contact {hofUserId, userId, comments, emailAddress, phoneNumber}
        r.on("POST", "fleet-ws", "hall-of-fame/contact", c -> {
            JsonObject body = c.jsonObject();
            JsonObject featured = store.find("users", "id", Lists.text(body, "hofUserId"));
            if (featured == null || !isFeatured(store, featured)) {
                throw ApiException.notFound("Hall of Fame user");
            }
            if (Lists.text(body, "emailAddress") == null && Lists.text(body, "phoneNumber") == null) {
                return Reply.error(400, "1001", "An email address or a phone number is required");
            }
            JsonObject contact = body.deepCopy();
            contact.addProperty("userId", c.userId());
            contact.addProperty("time", System.currentTimeMillis());
            store.add("hofContacts", contact);
            return Reply.json(200, new JsonObject());
        });
    }

    private static boolean isFeatured(Store store, JsonObject user) {
        if (!"ACTIVE".equals(Lists.text(user, "status"))) {
            return false;
        }
        if (user.has("userTypeId") && user.get("userTypeId").getAsInt() == 2) {
            return true;
        }
        JsonObject score = store.find("scores", "userId", Lists.text(user, "id"));
        return score != null && score.has("companyRank") && score.get("companyRank").getAsInt() == 1;
    }

    private static JsonObject entry(Store store, JsonObject user) {
        JsonObject customer = store.find("customers", "customerId", Lists.text(user, "customerId"));
        JsonObject o = new JsonObject();
        o.add("userId", user.get("id"));
        o.add("userTypeId", user.get("userTypeId"));
        o.add("fullName", user.get("fullName"));
        o.add("emailAddress", user.get("email"));
        o.add("companyName", customer == null ? null : customer.get("customerName"));
        for (String field : new String[] {"profilePictureURL", "testimonial", "tagline", "city", "state", "latitude", "longitude"}) {
            JsonElement value = user.has(field) ? user.get(field) : customer == null ? null : customer.get(field);
            o.add(field, value);
        }
        LocalDate today = LocalDate.now();
        o.addProperty("quarter", "Q" + ((today.getMonthValue() - 1) / 3 + 1) + " " + today.getYear());
        return o;
    }
}
