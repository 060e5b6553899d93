// Stand-in for the app's back end (not the real service): groups of the customer (list, view
// hierarchy, parents, create, update, delete, admin association) and device configs. A change to
// the groups answers with the header GRPUPD: 1, on which the app reloads its groups.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GroupsApi implements Area {

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        // POST v3/groups?limit=&offset= {searchstring, searchkey, orderbykey, direction}
        r.on("POST", "fleet-ws", "v3/groups", c -> {
            List<JsonObject> groups = Lists.searchAndSort(customerGroups(store, c), c.jsonObject());
            List<JsonObject> page = Reply.page(groups, c.intParam("offset", 0), c.intParam("limit", 0));
            JsonArray a = new JsonArray();
            for (JsonObject g : page) {
                a.add(asUserGroup(store, g));
            }
            JsonObject o = new JsonObject();
            o.add("data", a);
            o.addProperty("recordsFiltered", groups.size());
            o.add("error", new JsonArray());
            return Reply.json(200, o);
        });
        // GET v3/groups/viewhierarchy.json?page=N&size=150 -> {groupsLite, totalSize}
        r.on("GET", "fleet-ws", "v3/groups/viewhierarchy.json", c -> {
            List<JsonObject> groups = customerGroups(store, c);
            int size = c.intParam("size", 150);
            int pageNo = Math.max(1, c.intParam("page", 1));
            JsonArray lite = new JsonArray();
            for (JsonObject g : Reply.page(groups, (pageNo - 1) * size, size)) {
                JsonObject l = new JsonObject();
                l.add("groupId", g.get("groupId"));
                l.add("groupName", g.get("name"));
                l.add("adminUsers", g.has("adminUsers") ? g.get("adminUsers") : new JsonArray());
                l.add("parentGroupId", g.get("parentId"));
                lite.add(l);
            }
            JsonObject o = new JsonObject();
            o.add("groupsLite", lite);
            o.addProperty("totalSize", groups.size());
            return Reply.data(o);
        });
        // GET v3/groups/parent?groupId=&excludeChild=true: groups that may be the parent.
        r.on("GET", "fleet-ws", "v3/groups/parent", c -> {
            String groupId = c.param("groupId");
            Set<String> excluded = groupId == null ? new HashSet<>() : subtree(store, groupId);
            JsonArray a = new JsonArray();
            for (JsonObject g : customerGroups(store, c)) {
                if (!excluded.contains(Lists.text(g, "groupId"))) {
                    JsonObject p = new JsonObject();
                    p.add("groupId", g.get("groupId"));
                    p.add("name", g.get("name"));
                    a.add(p);
                }
            }
            return Reply.data(a);
        });
        // POST v3/groups/create.json
        r.on("POST", "fleet-ws", "v3/groups/create.json", c -> {
            if (!UsersApi.canManage(c)) {
                return Reply.error(403, "403", "Not allowed");
            }
            JsonObject body = c.jsonObject();
            String name = Lists.text(body, "groupName");
            if (name == null || name.trim().isEmpty()) {
                return Reply.error(400, "1001", "Group name is required");
            }
            for (JsonObject g : customerGroups(store, c)) {
                if (name.trim().equalsIgnoreCase(Lists.text(g, "name"))) {
                    return Reply.error(400, "1002", "Group name already exists");
                }
            }
            JsonObject g = new JsonObject();
            g.addProperty("groupId", String.valueOf(store.nextId()));
            g.add("customerId", c.user.get("customerId"));
            apply(store, g, body);
            store.add("groups", g);
            JsonObject o = new JsonObject();
            o.add("groupId", g.get("groupId"));
            return Reply.data(o).header("GRPUPD", "1");
        });
        // PATCH v3/groups/{id} {edited fields}
        r.on("PATCH", "fleet-ws", "v3/groups/{id}", c -> {
            JsonObject g = group(store, c, c.param("id"));
            if (!UsersApi.canManage(c)) {
                return Reply.error(403, "403", "Not allowed");
            }
            JsonObject body = c.jsonObject();
            String parent = Lists.text(body, "parentGroupId");
            if (parent != null && subtree(store, Lists.text(g, "groupId")).contains(parent)) {
                return Reply.error(400, "1003", "A group cannot be its own parent");
            }
            apply(store, g, body);
            return Reply.data(new JsonObject()).header("GRPUPD", "1");
        });
        // DELETE v3/groups/{id}?forceDelete=true: the group and its subgroups; their vehicles move up.
        r.on("DELETE", "fleet-ws", "v3/groups/{id}", c -> {
            JsonObject g = group(store, c, c.param("id"));
            if (!UsersApi.canManage(c)) {
                return Reply.error(403, "403", "Not allowed");
            }
            String parent = Lists.text(g, "parentId");
            Set<String> gone = subtree(store, Lists.text(g, "groupId"));
            if (!"true".equals(c.param("forceDelete")) && gone.size() > 1) {
                return Reply.error(400, "1004", "Group has subgroups");
            }
            for (String id : gone) {
                store.remove("groups", "groupId", id);
            }
            for (String coll : new String[] {"trackees", "assets"}) {
                for (JsonObject t : store.where(coll, t -> gone.contains(Lists.text(t, "groupId")))) {
                    t.addProperty("groupId", parent);
                    ProfileApi.touch(t);
                }
            }
            return Reply.data(new JsonObject()).header("GRPUPD", "1");
        });
        // GET v3/groups/user/associate?groupId=&userIds=a,b: the users join the group's users (its
        // userList, the admins chosen on create); the ones it has stay.
        r.on("GET", "fleet-ws", "v3/groups/user/associate", c -> {
            JsonObject g = group(store, c, c.param("groupId"));
            JsonArray admins = g.has("adminUsers") ? g.getAsJsonArray("adminUsers") : new JsonArray();
            for (String id : c.param("userIds", "").split(",")) {
                JsonPrimitive user = new JsonPrimitive(id.trim());
                if (!id.trim().isEmpty() && store.find("users", "id", id.trim()) != null && !admins.contains(user)) {
                    admins.add(user);
                }
            }
            g.add("adminUsers", admins);
            return Reply.data(new JsonObject()).header("GRPUPD", "1");
        });
        // GET v3/configs/lite.json -> [{id, name}]
        r.on("GET", "fleet-ws", "v3/configs/lite.json", c -> {
            JsonArray a = new JsonArray();
            for (JsonObject conf : store.all("configs")) {
                JsonObject l = new JsonObject();
                l.add("id", conf.get("id"));
                l.add("name", conf.get("name"));
                a.add(l);
            }
            return Reply.data(a);
        });
    }

    static List<JsonObject> customerGroups(Store store, Call c) {
        String customerId = Lists.text(c.user, "customerId");
        return store.where("groups", g -> !g.has("customerId") || customerId.equals(Lists.text(g, "customerId")));
    }

    static JsonObject group(Store store, Call c, String id) {
        JsonObject g = store.find("groups", "groupId", id);
        if (g == null || (g.has("customerId") && !UsersApi.sameCustomer(g, c))) {
            throw ApiException.notFound("Group");
        }
        return g;
    }

    /** Field names the app sends on create/update, and the stored names they set. */
    static void apply(Store store, JsonObject g, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            switch (e.getKey()) {
                case "groupName":
                    g.add("name", e.getValue());
                    g.add("groupName", e.getValue());
                    break;
                case "parentGroupId":
                    g.add("parentId", e.getValue());
                    JsonObject parent = store.find("groups", "groupId", Store.text(e.getValue()));
                    g.add("parentName", parent == null ? null : parent.get("name"));
                    break;
                case "textColor":
                    g.add("color", e.getValue());
                    break;
                case "administrators":
                    JsonArray admins = new JsonArray();
                    String ids = Store.text(e.getValue());
                    if (ids != null) {
                        for (String id : ids.split(",")) {
                            if (!id.trim().isEmpty()) {
                                admins.add(id.trim());
                            }
                        }
                    }
                    g.add("adminUsers", admins);
                    break;
                case "configId":
                    g.add("configId", e.getValue());
                    JsonObject conf = store.find("configs", "id", Store.text(e.getValue()));
                    if (conf != null) {
                        g.add("configName", conf.get("name"));
                    }
                    break;
                case "parentGroupName":
                case "configName":
                    break;
                default:
                    g.add(e.getKey(), e.getValue());
            }
        }
        ProfileApi.touch(g);
    }

    /** The group as the app's UserGroup: with its parent's name and its admins as users. */
    static JsonObject asUserGroup(Store store, JsonObject g) {
        JsonObject o = g.deepCopy();
        JsonObject parent = store.find("groups", "groupId", Lists.text(g, "parentId"));
        o.add("parentName", parent == null ? null : parent.get("name"));
        JsonArray users = new JsonArray();
        if (g.has("adminUsers")) {
            for (JsonElement id : g.getAsJsonArray("adminUsers")) {
                JsonObject u = store.find("users", "id", Store.text(id));
                if (u != null) {
                    users.add(Reply.publicCopy(u));
                }
            }
        }
        o.add("userList", users);
        o.remove("adminUsers");
        return o;
    }

    /** The group and every group below it. */
    static Set<String> subtree(Store store, String groupId) {
        Set<String> ids = new HashSet<>();
        ids.add(groupId);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (JsonObject g : store.all("groups")) {
                if (ids.contains(Lists.text(g, "parentId")) && ids.add(Lists.text(g, "groupId"))) {
                    grew = true;
                }
            }
        }
        return ids;
    }
}
