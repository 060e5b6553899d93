// Stand-in for the app's back end (not the real service): jobs (list, create, status changes,
// history), job workflows and contacts, forms, and shift time cards.
package fleetserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

public final class WorkApi implements Area {

    static final int SHIFT_START = 1, BREAK_START = 2, BREAK_END = 3, SHIFT_END = 4;

    @Override
    public void register(Router r, Store store, Sessions sessions) {
        registerCrew(r, store);
        // GET v3/jobs.json?lastSyncTime= -> {jobs, generatedAtInMillis}: drivers get theirs, admins all.
        r.on("GET", "fleet-ws", "v3/jobs.json", c -> {
            long since = c.longParam("lastSyncTime", 0);
            boolean admin = UsersApi.canManage(c);
            JsonArray jobs = new JsonArray();
            for (JsonObject j : store.where("jobs", j -> UsersApi.sameCustomer(j, c)
                    && (admin || c.userId().equals(Lists.text(j, "assigneeId")))
                    && (since <= 0 || ProfileApi.longOf(j, "updatedAt") > since))) {
                jobs.add(asJob(store, j));
            }
            JsonObject o = new JsonObject();
            o.add("jobs", jobs);
            o.addProperty("generatedAtInMillis", System.currentTimeMillis());
            return Reply.data(o);
        });
        // POST v3/jobs.json?duplicateAllowed=1 (JobSubmitData) -> {id, number}
        r.on("POST", "fleet-ws", "v3/jobs.json", c -> {
            JsonObject body = c.jsonObject();
            JsonObject workflow = store.find("jobWorkflows", "id", Lists.text(body, "workflowId"));
            if (workflow == null) {
                throw ApiException.bad("Unknown workflow");
            }
            String number = Lists.text(body, "number");
            boolean taken = number == null || !store.where("jobs", j -> UsersApi.sameCustomer(j, c)
                    && number.equalsIgnoreCase(Lists.text(j, "number"))).isEmpty();
            if (taken && !"1".equals(c.param("duplicateAllowed"))) {
                return Reply.error(400, "DUPLICATE_NUMBER", "Job number exists");
            }
            JsonObject job = new JsonObject();
            String id = String.valueOf(store.nextId());
            job.addProperty("id", id);
            job.addProperty("number", taken ? "J-" + id : number);
            for (String k : new String[] {"description", "startLocation", "endLocation", "scheduledStartTime", "estimatedEndTime", "workflowId"}) {
                if (body.has(k)) {
                    job.add(k, body.get(k));
                }
            }
            job.addProperty("name", Lists.text(body, "description"));
            job.add("contactIds", body.has("contactDetails") ? body.get("contactDetails") : new JsonArray());
            job.addProperty("assigneeId", body.has("assigneeId") ? Lists.text(body, "assigneeId") : c.userId());
            job.addProperty("createdBy", c.userId());
            job.add("customerId", c.user.get("customerId"));
            job.addProperty("assignedAt", System.currentTimeMillis());
            job.addProperty("statusId", startStatus(workflow));
            ProfileApi.touch(job);
            store.add("jobs", job);
            JsonObject o = new JsonObject();
            o.add("id", job.get("id"));
            o.add("number", job.get("number"));
            return Reply.data(o);
        });
        // POST v3/jobs/status/update.json {jobId, statusId, time, location}
        r.on("POST", "fleet-ws", "v3/jobs/status/update.json", c -> {
            JsonObject body = c.jsonObject();
            JsonObject job = job(store, c, Lists.text(body, "jobId"));
            JsonObject workflow = store.find("jobWorkflows", "id", Lists.text(job, "workflowId"));
            JsonObject status = status(workflow, Lists.text(body, "statusId"));
            if (status == null) {
                throw ApiException.bad("Unknown status");
            }
            long time = ProfileApi.longOf(body, "time") > 0 ? ProfileApi.longOf(body, "time") : System.currentTimeMillis();
            job.add("statusId", status.get("statusId"));
            job.addProperty("statusExecutionTime", time);
            if (status.get("isStart").getAsBoolean() && ProfileApi.longOf(job, "actualStartDateTime") == 0) {
                job.addProperty("actualStartDateTime", time);
            }
            if (status.get("isEnd").getAsBoolean()) {
                job.addProperty("actualEndDateTime", time);
            }
            ProfileApi.touch(job);
            JsonObject h = new JsonObject();
            h.add("jobId", job.get("id"));
            h.add("statusId", status.get("statusId"));
            h.add("statusName", status.get("statusName"));
            h.addProperty("time", time);
            if (body.has("location") && body.get("location").isJsonObject()) {
                JsonObject loc = body.getAsJsonObject("location");
                JsonObject where = new JsonObject();
                ProfileApi.copyNumber(loc, "latitude", where, "lat");
                ProfileApi.copyNumber(loc, "longitude", where, "lng");
                h.add("location", where);
            }
            h.addProperty("deleted", false);
            store.add("jobHistory", h);
            return Reply.data(new JsonObject());
        });
        // GET v3/jobs/{id}/transit.json -> {jobStatus: [history]}
        r.on("GET", "fleet-ws", "v3/jobs/{id}/transit.json", c -> {
            JsonObject job = job(store, c, c.param("id"));
            List<JsonObject> history = store.where("jobHistory", h -> Lists.text(job, "id").equals(Lists.text(h, "jobId")));
            history.sort(Comparator.comparingLong(h -> ProfileApi.longOf(h, "time")));
            JsonObject o = new JsonObject();
            o.add("jobStatus", Store.array(history));
            return Reply.data(o);
        });
        // GET v3/jobs/workflows.json?lastSyncTime= and v3/jobs/workflows/{id}.json -> {workflows, generatedAtInMillis}
        r.on("GET", "fleet-ws", "v3/jobs/workflows.json", c -> delta(store, c, "jobWorkflows", "workflows", null));
        r.on("GET", "fleet-ws", "v3/jobs/workflows/{file}", c -> delta(store, c, "jobWorkflows", "workflows", ProfileApi.stripJson(c.param("file"))));
        // GET v3/jobs/contacts.json?lastSyncTime= and v3/jobs/contacts/{id}.json -> {contacts, generatedAtInMillis}
        r.on("GET", "fleet-ws", "v3/jobs/contacts.json", c -> delta(store, c, "jobContacts", "contacts", null));
        r.on("GET", "fleet-ws", "v3/jobs/contacts/{file}", c -> delta(store, c, "jobContacts", "contacts", ProfileApi.stripJson(c.param("file"))));
        // POST v3/jobs/contacts.json (JobContactRecord) -> {id}
        r.on("POST", "fleet-ws", "v3/jobs/contacts.json", c -> {
            JsonObject contact = c.jsonObject().deepCopy();
            if (Lists.text(contact, "firstName") == null && Lists.text(contact, "companyName") == null) {
                throw ApiException.bad("A name is required");
            }
            contact.addProperty("id", String.valueOf(store.nextId()));
            contact.addProperty("deleted", false);
            contact.add("customerId", c.user.get("customerId"));
            ProfileApi.touch(contact);
            store.add("jobContacts", contact);
            JsonObject o = new JsonObject();
            o.add("id", contact.get("id"));
            return Reply.data(o);
        });
        // GET v1/forms/list.json -> formListFeed {formList: [{name, url}]}
        r.on("GET", "fleet-ws", "v1/forms/list.json", c -> {
            JsonArray forms = new JsonArray();
            for (JsonObject f : store.where("forms", f -> UsersApi.sameCustomer(f, c))) {
                JsonObject o = new JsonObject();
                o.add("name", f.get("name"));
                o.add("url", f.get("url"));
                forms.add(o);
            }
            JsonObject feed = new JsonObject();
            feed.add("formList", forms);
            return Reply.feed("formListFeed", feed);
        });
        // GET fleet-web/forms/{id}: the page a form's url opens.
        r.open("GET", "fleet-web", "forms/{id}", c -> {
            JsonObject form = null;
            for (JsonObject f : store.all("forms")) {
                if (String.valueOf(Lists.text(f, "url")).endsWith("/forms/" + c.param("id"))) {
                    form = f;
                }
            }
            if (form == null) {
                throw ApiException.notFound("Form");
            }
            String name = Lists.text(form, "name").replace("&", "&amp;").replace("<", "&lt;");
            String html = "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1></body></html>";
            return new Reply(200, html.getBytes(java.nio.charset.StandardCharsets.UTF_8), "text/html; charset=utf-8");
        });
        // POST v1/users/shift/capture.json {shiftId, eventType, eventTime, misc, additionalData, location, [userId]}
        // -> timeCardFeed {shiftIdNew}; a second shift start answers 409 with the open shift.
        r.on("POST", "fleet-ws", "v1/users/shift/capture.json", c -> {
            JsonObject body = c.jsonObject();
            String userId = body.has("userId") && UsersApi.canManage(c) ? Lists.text(body, "userId") : c.userId();
            int type = (int) ProfileApi.longOf(body, "eventType");
            long time = ProfileApi.longOf(body, "eventTime") > 0 ? ProfileApi.longOf(body, "eventTime") : System.currentTimeMillis();
            JsonObject open = null;
            for (JsonObject s : store.where("shifts", s -> userId.equals(Lists.text(s, "userId")) && ProfileApi.longOf(s, "endTime") == 0)) {
                open = s;
            }
            JsonObject feed = new JsonObject();
            switch (type) {
                case SHIFT_START:
                    if (open != null) {
                        JsonObject conflict = new JsonObject();
                        conflict.addProperty("code", 409);
                        conflict.addProperty("message", "A shift is already open.");
                        conflict.add("shiftIdNew", open.get("id"));
                        JsonObject o = new JsonObject();
                        o.add("timeCardFeed", conflict);
                        return Reply.json(200, o);
                    }
                    JsonObject shift = new JsonObject();
                    shift.addProperty("id", String.valueOf(store.nextId()));
                    shift.addProperty("userId", userId);
                    shift.addProperty("startTime", time);
                    shift.addProperty("endTime", 0);
                    shift.add("events", new JsonArray());
                    store.add("shifts", shift);
                    open = shift;
                    feed.add("shiftIdNew", shift.get("id"));
                    break;
                case BREAK_START:
                case BREAK_END:
                case SHIFT_END:
                    if (open == null) {
                        return Reply.feedError("timeCardFeed", 400, "Shift not found.");
                    }
                    if (type == SHIFT_END) {
                        open.addProperty("endTime", time);
                    }
                    feed.add("shiftIdNew", open.get("id"));
                    break;
                default:
                    return Reply.feedError("timeCardFeed", 400, "Unknown event type");
            }
            JsonObject event = body.deepCopy();
            event.addProperty("eventTime", time);
            open.getAsJsonArray("events").add(event);
            return Reply.feed("timeCardFeed", feed);
        });
    }

    /** The supervisor's crew and their shift events (micro-service calls of the time-card screens). */
    static void registerCrew(Router r, Store store) {
        // GET make_it_faster/afm/timecard/latest-shift-status?userId= -> {latestShift: [TimeCardUser]}
        r.on("GET", "fleet-ws", "make_it_faster/afm/timecard/latest-shift-status", c -> {
            JsonArray crew = new JsonArray();
            for (JsonObject u : UsersApi.customerUsers(store, c, "all")) {
                if (Lists.text(u, "id").equals(c.param("userId"))) {
                    continue;
                }
                JsonObject t = new JsonObject();
                t.add("userId", u.get("id"));
                t.add("username", u.get("userName"));
                t.add("firstName", u.get("firstName"));
                t.add("lastName", u.get("lastName"));
                t.add("profilePicUrl", u.get("profilepicUrl"));
                JsonObject last = null;
                String shiftId = null;
                for (JsonObject shift : store.where("shifts", x -> Lists.text(u, "id").equals(Lists.text(x, "userId")))) {
                    for (JsonElement e : shift.getAsJsonArray("events")) {
                        if (last == null || ProfileApi.longOf(e.getAsJsonObject(), "eventTime") >= ProfileApi.longOf(last, "eventTime")) {
                            last = e.getAsJsonObject();
                            shiftId = Lists.text(shift, "id");
                        }
                    }
                }
                t.addProperty("latestEventType", last == null ? SHIFT_END : (int) ProfileApi.longOf(last, "eventType"));
                t.addProperty("latestEventTime", last == null ? 0 : ProfileApi.longOf(last, "eventTime"));
                t.addProperty("latestShiftId", shiftId);
                crew.add(t);
            }
            JsonObject o = new JsonObject();
            o.add("latestShift", crew);
            return Reply.json(200, o);
        });
        // GET make_it_faster/afm/timecard/shift-history?userId= -> {shiftHistory: [{eventTime, eventType}]}
        r.on("GET", "fleet-ws", "make_it_faster/afm/timecard/shift-history", c -> {
            JsonArray history = new JsonArray();
            for (JsonObject shift : store.where("shifts", x -> c.param("userId", "").equals(Lists.text(x, "userId")))) {
                for (JsonElement e : shift.getAsJsonArray("events")) {
                    JsonObject h = new JsonObject();
                    h.add("eventTime", e.getAsJsonObject().get("eventTime"));
                    h.add("eventType", e.getAsJsonObject().get("eventType"));
                    history.add(h);
                }
            }
            JsonObject o = new JsonObject();
            o.add("shiftHistory", history);
            return Reply.json(200, o);
        });
    }

    static JsonObject job(Store store, Call c, String id) {
        JsonObject job = store.find("jobs", "id", id);
        if (job == null || !UsersApi.sameCustomer(job, c)) {
            throw ApiException.notFound("Job");
        }
        return job;
    }

    static String startStatus(JsonObject workflow) {
        for (JsonElement s : workflow.getAsJsonArray("statusMappings")) {
            if (s.getAsJsonObject().get("isStart").getAsBoolean()) {
                return Lists.text(s.getAsJsonObject(), "statusId");
            }
        }
        return Lists.text(workflow.getAsJsonArray("statusMappings").get(0).getAsJsonObject(), "statusId");
    }

    static JsonObject status(JsonObject workflow, String statusId) {
        if (workflow == null) {
            return null;
        }
        for (JsonElement s : workflow.getAsJsonArray("statusMappings")) {
            if (s.getAsJsonObject().get("statusId").getAsString().equals(statusId)) {
                return s.getAsJsonObject();
            }
        }
        return null;
    }

    static Reply delta(Store store, Call c, String collection, String key, String id) {
        long since = c.longParam("lastSyncTime", 0);
        List<JsonObject> records = store.where(collection, o -> UsersApi.sameCustomer(o, c)
                && (id == null ? since <= 0 || ProfileApi.longOf(o, "updatedAt") > since : id.equals(Lists.text(o, "id"))));
        JsonObject o = new JsonObject();
        o.add(key, Store.array(records));
        o.addProperty("generatedAtInMillis", System.currentTimeMillis());
        return Reply.data(o);
    }

    /** A stored job as the app's Job: status, assignee, creator, workflow and contacts filled in. */
    static JsonObject asJob(Store store, JsonObject j) {
        JsonObject o = j.deepCopy();
        JsonObject workflow = store.find("jobWorkflows", "id", Lists.text(j, "workflowId"));
        JsonObject st = status(workflow, Lists.text(j, "statusId"));
        if (st != null) {
            JsonObject status = new JsonObject();
            status.add("id", st.get("statusId"));
            status.add("name", st.get("statusName"));
            status.addProperty("statusExecutionTime", ProfileApi.longOf(j, "statusExecutionTime"));
            o.add("status", status);
        }
        o.add("workflow", workflow);
        o.add("assignee", summary(store.find("users", "id", Lists.text(j, "assigneeId"))));
        o.add("createdByUser", summary(store.find("users", "id", Lists.text(j, "createdBy"))));
        JsonArray contacts = new JsonArray();
        if (j.has("contactIds")) {
            for (JsonElement id : j.getAsJsonArray("contactIds")) {
                JsonObject contact = store.find("jobContacts", "id", Store.text(id));
                if (contact != null) {
                    contacts.add(contact);
                }
            }
        }
        o.add("contacts", contacts);
        for (String k : new String[] {"workflowId", "statusId", "assigneeId", "createdBy", "contactIds", "customerId"}) {
            o.remove(k);
        }
        return o;
    }

    static JsonObject summary(JsonObject user) {
        if (user == null) {
            return null;
        }
        JsonObject s = new JsonObject();
        s.add("userId", user.get("id"));
        s.add("firstName", user.get("firstName"));
        s.add("lastName", user.get("lastName"));
        s.add("userName", user.get("userName"));
        return s;
    }
}
