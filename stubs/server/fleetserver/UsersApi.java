// Stand-in for the app's back end (not the real service): users and drivers of the customer,
// roles, time zones, user updates, deletes and driver creation.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public final class UsersApi implements Area {

    static final int ADMIN = 2, DRIVER = 4, WORKER = 6;

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // POST v3/users.json?fromMobile=true&associatePackages=true&userType=driver|Users|all&limit=&offset=
        r.on("POST", "fleet-ws", "v3/users.json", c -> {
            List<JsonObject> users = Lists.searchAndSort(customerUsers(store, c, c.param("userType", "all")), c.jsonObject());
            List<JsonObject> page = Reply.page(users, c.intParam("offset", 0), c.intParam("limit", 0));
            JsonObject o = new JsonObject();
            o.add("data", publicCopies(page));
            o.addProperty("recordsFiltered", users.size());
            o.add("error", new JsonArray());
            return Reply.json(200, o);
        });
        // GET v3/users/lite?fromMobile=true: the caller's own record.
        r.on("GET", "fleet-ws", "v3/users/lite", c -> Reply.data(Reply.publicCopy(c.user)));
        // GET v3/customer/users-lite?userType=all
        r.on("GET", "fleet-ws", "v3/customer/users-lite", c -> {
            JsonArray a = new JsonArray();
            for (JsonObject u : customerUsers(store, c, c.param("userType", "all"))) {
                JsonObject lite = new JsonObject();
                for (String k : new String[] {"id", "firstName", "lastName", "userName", "email", "primaryContactNumber",
                        "alternateContactNumber", "userTypeId", "elogDriver"}) {
                    if (u.has(k)) {
                        lite.add(k, u.get(k));
                    }
                }
                a.add(lite);
            }
            return Reply.data(a);
        });
        // GET v1/users/view.json?username=&type=ALL|ADMIN|DRIVER&privilegeKey= -> userResponseVO {users}:
        // the customer's users (of that type) whose role holds the privilege.
        r.on("GET", "fleet-ws", "v1/users/view.json", c -> {
            String type = c.param("type", "ALL").toUpperCase();
            String privilege = c.param("privilegeKey");
            JsonObject byRole = store.object("privileges");
            JsonArray users = new JsonArray();
            for (JsonObject u : customerUsers(store, c, "all")) {
                boolean driver = u.has("userTypeId") && u.get("userTypeId").getAsInt() == DRIVER;
                if ((type.equals("DRIVER") && !driver) || (type.equals("ADMIN") && driver)) {
                    continue;
                }
                JsonElement granted = byRole.get(Lists.text(u, "roleId"));
                if (privilege != null && (granted == null || !granted.getAsJsonArray().contains(new com.google.gson.JsonPrimitive(privilege)))) {
                    continue;
                }
                JsonObject o = new JsonObject();
                o.add("userId", u.get("id"));
                o.add("firstName", u.get("firstName"));
                o.add("lastName", u.get("lastName"));
                o.add("userName", u.get("userName"));
                o.add("profilePicUrl", u.get("profilepicUrl"));
                o.add("personalContactNumber", u.get("personalContactNumber"));
                o.add("workContactNumber", u.get("workContactNumber"));
                o.add("userTypeId", u.get("userTypeId"));
                o.addProperty("deleted", "INACTIVE".equalsIgnoreCase(Lists.text(u, "status")));
                users.add(o);
            }
            JsonObject feed = new JsonObject();
            feed.add("users", users);
            return Reply.feed("userResponseVO", feed);
        });
        // GET v3/roles/lite.json
        r.on("GET", "fleet-ws", "v3/roles/lite.json", c -> Reply.data(Store.array(store.all("roles"))));
        // GET v3/timeZones
        r.on("GET", "fleet-ws", "v3/timeZones", c -> Reply.data(Store.array(store.all("timezones"))));
        // PATCH v3/user/update.json {userId, edited fields}
        r.on("PATCH", "fleet-ws", "v3/user/update.json", c -> {
            JsonObject body = c.jsonObject();
            JsonObject user = store.find("users", "id", Lists.text(body, "userId"));
            if (user == null || !sameCustomer(user, c)) {
                throw ApiException.notFound("User");
            }
            if (!canManage(c) && !user.get("id").getAsString().equals(c.userId())) {
                return Reply.error(403, "403", "Not allowed");
            }
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                if (!e.getKey().equals("userId")) {
                    user.add(e.getKey(), e.getValue());
                }
            }
            if (body.has("profilePicURLS3")) {
                user.add("profilepicUrl", body.get("profilePicURLS3"));
            }
            if (body.has("uploadedDocs")) {
                // the app sends the driver's documents as uploadedDocs and reads them back as userDocs
                user.add("userDocs", body.get("uploadedDocs"));
            }
            if (body.has("groupIds")) {
                nameGroups(store, user);
            }
            user.addProperty("fullName", Lists.text(user, "firstName") + " " + Lists.text(user, "lastName"));
            ProfileApi.touch(user);
            if (!user.get("id").getAsString().equals(c.userId())) {
                ProfileApi.requestSync(store, user.get("id").getAsString());
            }
            return Reply.data(Reply.publicCopy(user));
        });
        // DELETE v3/users/{id}?userType=
        r.on("DELETE", "fleet-ws", "v3/users/{id}", c -> {
            JsonObject user = store.find("users", "id", c.param("id"));
            if (user == null || !sameCustomer(user, c)) {
                throw ApiException.notFound("User");
            }
            if (!canManage(c) || user.get("id").getAsString().equals(c.userId())) {
                return Reply.error(403, "403", "Not allowed");
            }
            store.remove("users", "id", c.param("id"));
            return Reply.data(new JsonObject());
        });
        // POST v3/drivers/create.json: a driver (userTypeName driver), user or installer.
        r.on("POST", "fleet-ws", "v3/drivers/create.json", c -> {
            if (!canManage(c)) {
                return Reply.error(403, "403", "Not allowed");
            }
            JsonObject body = c.jsonObject();
            String userName = Lists.text(body, "userName");
            if (userName == null || userName.trim().isEmpty()) {
                return Reply.error(400, "1001", "User name is required");
            }
            if (store.find("users", "userName", userName) != null) {
                return Reply.error(400, "1002", "User name already exists");
            }
            JsonObject user = body.deepCopy();
            user.addProperty("id", "u-" + store.nextId());
            user.add("customerId", c.user.get("customerId"));
            String typeName = String.valueOf(Lists.text(body, "userTypeName")).toLowerCase();
            // the app names the type in its own words, in the order of the type ids 1 to 6
            int typeId = List.of("super user", "admin", "user", "driver", "reseller", "installer").indexOf(typeName) + 1;
            user.addProperty("userTypeId", typeId > 0 ? typeId : ADMIN);
            user.addProperty("fullName", Lists.text(body, "firstName") + " " + Lists.text(body, "lastName"));
            JsonObject role = store.find("roles", "roleId", Lists.text(body, "roleId"));
            if (role != null) {
                user.add("roleName", role.get("name"));
            }
            if (body.has("profilePicURLS3")) {
                user.add("profilepicUrl", body.get("profilePicURLS3"));
            }
            if (body.has("uploadedDocs")) {
                // the app sends the driver's documents as uploadedDocs and reads them back as userDocs
                user.add("userDocs", body.get("uploadedDocs"));
            }
            if (body.has("groupIds")) {
                nameGroups(store, user);
            }
            JsonArray products = new JsonArray();
            products.add("FLEET");
            user.add("productNames", products);
            user.addProperty("status", "ACTIVE");
            ProfileApi.touch(user);
            store.add("users", user);
            JsonObject o = new JsonObject();
            o.add("id", user.get("id"));
            return Reply.data(o);
        });
        // GET v3/drivers/packages/{id}.json: the driver's packages, comma separated.
        r.on("GET", "fleet-ws", "v3/drivers/packages/{file}", c -> {
            JsonObject user = store.find("users", "id", ProfileApi.stripJson(c.param("file")));
            if (user == null || !sameCustomer(user, c)) {
                throw ApiException.notFound("Driver");
            }
            StringBuilder packages = new StringBuilder();
            if (user.has("packages")) {
                for (JsonElement p : user.getAsJsonArray("packages")) {
                    packages.append(packages.length() == 0 ? "" : ",").append(p.getAsString());
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("data", packages.toString());
            o.add("error", new JsonArray());
            return Reply.json(200, o);
        });
        // POST v3/updateEmail.json {userId, email}
        r.on("POST", "fleet-ws", "v3/updateEmail.json", c -> {
            JsonObject body = c.jsonObject();
            JsonObject user = store.find("users", "id", Lists.text(body, "userId"));
            if (user == null || !sameCustomer(user, c)) {
                throw ApiException.notFound("User");
            }
            user.add("email", body.get("email"));
            return Reply.data(new JsonObject());
        });
    }

    /** Users of the caller's customer: driver, Users (not drivers) or all. */
    static List<JsonObject> customerUsers(Store store, Call c, String scope) {
        String customerId = Lists.text(c.user, "customerId");
        return store.where("users", u -> customerId != null && customerId.equals(Lists.text(u, "customerId"))
                && ("all".equalsIgnoreCase(scope)
                || ("driver".equalsIgnoreCase(scope) == (u.has("userTypeId") && u.get("userTypeId").getAsInt() == DRIVER))));
    }

    /** The app sends a user's groups as groupIds and reads them back as groupIdsAndNames (id and name of each). */
    static void nameGroups(Store store, JsonObject user) {
        JsonArray named = new JsonArray();
        JsonElement ids = user.get("groupIds");
        for (JsonElement id : ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray()) {
            JsonObject group = store.find("groups", "groupId", id.getAsString());
            if (group != null) {
                JsonObject g = new JsonObject();
                g.add("groupId", group.get("groupId"));
                g.add("name", group.get("name"));
                named.add(g);
            }
        }
        user.add("groupIdsAndNames", named);
    }

    static boolean sameCustomer(JsonObject record, Call c) {
        String mine = Lists.text(c.user, "customerId");
        return mine != null && mine.equals(Lists.text(record, "customerId"));
    }

    /** Admins (and super users) manage users, groups and vehicles. */
    static boolean canManage(Call c) {
        int type = c.user.has("userTypeId") ? c.user.get("userTypeId").getAsInt() : 0;
        return type == 1 || type == ADMIN || type == 3;
    }

    static JsonArray publicCopies(List<JsonObject> records) {
        JsonArray a = new JsonArray();
        for (JsonObject o : records) {
            a.add(Reply.publicCopy(o));
        }
        return a;
    }
}
