// Stand-in for the Watson Assistant v2 service (not the real service): the dialog. It finds the
// intent of what was said from a small keyword table, picks out entities, and answers from the
// session's context variables; where an intent needs the app's data it asks for it first
// (skip_user_input) and answers on the app's follow-up turn.
package watsonstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Dialog {

    private Dialog() {
    }

    /** A session's variables (the main skill's user_defined context). */
    static final class State {
        JsonObject vars = new JsonObject();
    }

    /** intent, then the phrases that point to it. The longest phrase found in the text wins. */
    static final String[][] INTENTS = {
            {"wdip", "where did i park", "where is my car", "where is my vehicle", "where i parked", "parked"},
            {"score-trend", "score trend", "trend", "score history", "score over"},
            {"score-leaderboard", "leaderboard", "best driver", "worst driver", "top drivers", "top driver", "ranking", "rank", "top"},
            {"score", "my score", "score", "how am i driving"},
            {"general_connect_to_agent", "customer care", "talk to an agent", "agent", "support", "call someone"},
            {"lastactive", "last active", "active since", "active today", "were active", "active"},
            {"ignition", "ignition", "engine"},
            {"address", "close to", "near", "around"},
            {"general_agent_capabilities", "what can you do", "capabilities", "help"},
            {"suggestion", "what can i ask", "suggest", "examples"},
            {"general_greetings", "good morning", "hello", "hey", "hi"},
    };

    /** entity, value, then the phrases that mean it. */
    static final String[][] ENTITIES = {
            {"event-type", "all", "sub scores", "subscores", "breakdown", "details", "all"},
            {"event-type", "distracted driving", "distracted", "phone use"},
            {"event-type", "seat belt", "seat belt", "seatbelt"},
            {"event-type", "braking", "braking", "brake"},
            {"event-type", "speeding", "speeding", "speed"},
            {"event-type", "acceleration", "acceleration", "accelerating"},
            {"event-type", "idling", "idling", "idle"},
            {"event-type", "cornering", "cornering", "turns"},
            {"ranking-type", "worst", "worst", "lowest"},
            {"ranking-type", "best", "best", "top driver"},
            {"ignition-status", "off", "off", "stopped"},
            {"ignition-status", "on", "on", "running"},
    };

    static final String CUSTOMER_CARE_PHONE = "1-800-555-0199";
    static final String WELCOME_SUGGESTIONS = "What is my score?,Where did I park?,Show the leaderboard";
    /** Variables of one question; a new question starts without them. */
    static final List<String> TURN_VARIABLES = Arrays.asList("skip_user_input", "suggestions", "location", "address",
            "topRankerSize", "topNCountResult", "numberOfDays", "startDate", "endDate", "date", "time", "locName",
            "radius", "distanceUnit", "distanceMaxLimit");

    static JsonObject answer(State state, JsonObject request) {
        JsonObject input = object(request, "input");
        String text = string(input, "text");
        JsonObject clientVars = object(object(object(object(request, "context"), "skills"), "main skill"), "user_defined");
        if (request.has("context")) {
            state.vars = clientVars.deepCopy();
        }
        JsonArray intents = array(input, "intents");
        boolean followUp = intents.size() > 0;
        Reply reply = new Reply();
        if (followUp) {
            String intent = string(intents.get(0).getAsJsonObject(), "intent");
            reply.intent(intent);
            reply.entities = array(input, "entities");
            followUp(state.vars, intent, reply);
        } else {
            for (String name : TURN_VARIABLES) {
                state.vars.remove(name);
            }
            String said = text == null ? "" : text.toLowerCase(Locale.US).trim();
            reply.entities = entities(said);
            String intent = said.isEmpty() ? "" : classify(said);
            if (intent == null) {
                reply.text("Sorry, I did not get that. You can ask about your score, where you parked or the leaderboard.");
                state.vars.addProperty("suggestions", WELCOME_SUGGESTIONS);
            } else if (intent.isEmpty()) {
                reply.text("Hello! I am your fleet assistant. Ask me about your score, where you parked or the leaderboard.");
                state.vars.addProperty("suggestions", WELCOME_SUGGESTIONS);
            } else {
                reply.intent(intent);
                question(state.vars, intent, said, reply);
            }
        }
        JsonObject response = new JsonObject();
        JsonObject output = new JsonObject();
        output.add("generic", reply.generic);
        output.add("intents", reply.intents);
        output.add("entities", reply.entities);
        if (reply.actions != null) {
            output.add("actions", reply.actions);
        }
        response.add("output", output);
        if (bool(object(input, "options"), "return_context")) {
            JsonObject skill = new JsonObject();
            skill.add("user_defined", state.vars.deepCopy());
            JsonObject skills = new JsonObject();
            skills.add("main skill", skill);
            JsonObject context = new JsonObject();
            context.add("global", object(object(request, "context"), "global"));
            context.add("skills", skills);
            response.add("context", context);
        }
        return response;
    }

    /** A new question of a known intent. */
    private static void question(JsonObject vars, String intent, String said, Reply reply) {
        Integer number = firstNumber(said);
        switch (intent) {
            case "wdip":
                vars.addProperty("skip_user_input", true);
                reply.text("Let me look up where you parked.");
                break;
            case "score":
                vars.addProperty("skip_user_input", true);
                reply.action("get_score", "my_score");
                reply.text("Let me get your score.");
                break;
            case "score-leaderboard":
                if (said.matches(".*\\btop\\s+\\d+.*")) {
                    reply.entity("ranking-type", "top-n");
                    vars.addProperty("skip_user_input", true);
                    reply.text("Let me count the ranks.");
                } else if ("worst".equals(reply.entityValue("ranking-type"))) {
                    reply.text("I only point out the best drivers. Ask me who is the best driver.");
                } else if ("best".equals(reply.entityValue("ranking-type"))) {
                    reply.text("Here is the best driver.");
                } else {
                    reply.text("Here is the leaderboard.");
                }
                break;
            case "general_connect_to_agent":
                vars.addProperty("customer_care_phone", CUSTOMER_CARE_PHONE);
                reply.text("You can reach customer care at " + CUSTOMER_CARE_PHONE + ".");
                break;
            case "score-trend":
                List<String> dates = isoDates(said);
                if (dates.size() >= 2) {
                    vars.addProperty("startDate", dates.get(0));
                    vars.addProperty("endDate", dates.get(1));
                } else if (dates.size() == 1) {
                    vars.addProperty("startDate", dates.get(0));
                } else if (number != null) {
                    vars.addProperty("numberOfDays", number);
                }
                reply.text("Here is your score trend.");
                break;
            case "lastactive":
                List<String> days = isoDates(said);
                if (!days.isEmpty()) {
                    vars.addProperty("date", days.get(0));
                }
                Matcher time = Pattern.compile("\\b(\\d{1,2}):(\\d{2})\\b").matcher(said);
                if (time.find()) {
                    vars.addProperty("time", String.format(Locale.US, "%02d:%s:00", Integer.parseInt(time.group(1)), time.group(2)));
                }
                reply.text("Here are the vehicles active since " + (days.isEmpty() ? "the start of today" : days.get(0)) + ".");
                break;
            case "ignition":
                String status = reply.entityValue("ignition-status");
                reply.text("Here are the vehicles with the ignition " + (status == null ? "on" : status) + ".");
                break;
            case "address":
                Matcher place = Pattern.compile("\\b(?:near|around|close to)\\s+(.+?)[?.!]*$").matcher(said);
                if (place.find()) {
                    String locName = place.group(1).replaceAll("^(the)\\s+", "").trim();
                    vars.addProperty("locName", locName);
                    reply.entity("location", locName);
                }
                if (number != null && said.matches(".*\\b(miles?|km|kilomet(er|re)s?)\\b.*")) {
                    vars.addProperty("radius", number);
                }
                vars.addProperty("skip_user_input", true);
                reply.text("Looking for vehicles near " + string(vars, "locName") + ".");
                break;
            case "general_agent_capabilities":
                reply.options("I can show these on the map", "Pick one to try it.",
                        "Vehicles with ignition on", "Show vehicles with ignition on",
                        "Vehicles active today", "Which vehicles were active today",
                        "Vehicles near a place", "Show vehicles near Main Street");
                break;
            case "suggestion":
                reply.text("You can ask me:");
                reply.text("Which vehicles are near Main Street?");
                reply.text("Which vehicles were active today?");
                reply.text("Show vehicles with ignition off");
                break;
            default:
                reply.text("Hello! How can I help you?");
                vars.addProperty("suggestions", WELCOME_SUGGESTIONS);
        }
    }

    /** The app's turn back after it has put its data into the variables. */
    private static void followUp(JsonObject vars, String intent, Reply reply) {
        vars.remove("skip_user_input");
        switch (intent) {
            case "wdip":
                if (vars.has("address")) {
                    reply.text("You parked at " + string(vars, "address") + ".");
                } else if (vars.has("location")) {
                    reply.text("You parked at " + string(vars, "location") + ".");
                } else {
                    reply.text("I could not find where your vehicle was last parked.");
                }
                break;
            case "score":
                String error = string(vars, "error_msg");
                String event = reply.entityValue("event-type");
                if (error != null && !error.isEmpty()) {
                    reply.text(error);
                } else if (event == null) {
                    reply.text("Your driving score is " + number(vars, "my_score") + ".");
                } else if ("all".equals(event)) {
                    reply.text("Here are your sub-scores.");
                } else {
                    reply.text("Here is your " + event + " score.");
                }
                break;
            case "score-leaderboard":
                Number ranks = vars.has("topRankerSize") ? vars.get("topRankerSize").getAsNumber() : 0;
                Integer wanted = null;
                for (JsonElement e : reply.entities) {
                    if ("sys-number".equals(string(e.getAsJsonObject(), "entity"))) {
                        wanted = Integer.valueOf(string(e.getAsJsonObject(), "value"));
                    }
                }
                int count = Math.min(wanted == null ? 3 : wanted, ranks.intValue());
                vars.addProperty("topNCountResult", count);
                reply.text("Here are the top " + count + " drivers.");
                break;
            case "address":
                String locName = string(vars, "locName");
                if (locName == null) {
                    reply.text("Which place should I look near?");
                } else {
                    String radius = vars.has("radius") ? number(vars, "radius") : number(vars, "distanceMaxLimit");
                    String unit = vars.has("distanceUnit") ? string(vars, "distanceUnit") : "miles";
                    reply.text("Here are the vehicles within " + radius + " " + unit + " of " + locName + ".");
                }
                break;
            default:
                reply.text("Done.");
        }
    }

    /** The intent whose longest phrase found in the text is the longest; null when none is found. */
    static String classify(String said) {
        String best = null;
        int bestLength = 0;
        // Intents are found by whole-word phrase matching against the fixed table above, unlike
        // Watson Assistant, which scores the input with a trained classifier and can recognise
        // wordings that are not listed.
        for (String[] row : INTENTS) {
            for (int i = 1; i < row.length; i++) {
                if (row[i].length() > bestLength && contains(said, row[i])) {
                    best = row[0];
                    bestLength = row[i].length();
                }
            }
        }
        return best;
    }

    private static JsonArray entities(String said) {
        JsonArray found = new JsonArray();
        for (String[] row : ENTITIES) {
            // Each entity type is kept at most once, for the first row and phrase that match;
            // Watson Assistant instead returns each mention of an entity that it finds in the
            // input.
            boolean taken = false;
            for (JsonElement e : found) {
                taken |= row[0].equals(string(e.getAsJsonObject(), "entity"));
            }
            for (int i = 2; i < row.length && !taken; i++) {
                int at = indexOf(said, row[i]);
                if (at >= 0) {
                    found.add(entity(row[0], row[1], at, at + row[i].length()));
                    taken = true;
                }
            }
        }
        // Only the first number in the text becomes a sys-number entity here, while Watson
        // Assistant's system number entity reports each number it detects.
        Matcher number = Pattern.compile("\\b\\d+\\b").matcher(said);
        if (number.find()) {
            found.add(entity("sys-number", number.group(), number.start(), number.end()));
        }
        return found;
    }

    private static JsonObject entity(String name, String value, int start, int end) {
        JsonObject e = new JsonObject();
        e.addProperty("entity", name);
        e.addProperty("value", value);
        JsonArray location = new JsonArray();
        location.add(start);
        location.add(end);
        e.add("location", location);
        // Every entity gets a confidence of 1.0 in this stub, whereas Watson Assistant reports its
        // own confidence for each match.
        e.addProperty("confidence", 1.0);
        return e;
    }

    private static boolean contains(String said, String phrase) {
        return indexOf(said, phrase) >= 0;
    }

    private static int indexOf(String said, String phrase) {
        Matcher m = Pattern.compile("\\b" + Pattern.quote(phrase) + "\\b").matcher(said);
        return m.find() ? m.start() : -1;
    }

    private static Integer firstNumber(String said) {
        Matcher m = Pattern.compile("\\b(\\d+)\\b(?![-:])").matcher(said);
        while (m.find()) {
            if (m.start() == 0 || said.charAt(m.start() - 1) != '-') {
                return Integer.valueOf(m.group(1));
            }
        }
        return null;
    }

    /** yyyy-MM-dd dates in the text, with "today" and "yesterday" read as dates. */
    private static List<String> isoDates(String said) {
        List<String> dates = new java.util.ArrayList<>();
        Matcher m = Pattern.compile("\\b(\\d{4}-\\d{2}-\\d{2}|today|yesterday)\\b").matcher(said);
        while (m.find()) {
            String d = m.group(1);
            dates.add("today".equals(d) ? LocalDate.now().toString() : "yesterday".equals(d) ? LocalDate.now().minusDays(1).toString() : d);
        }
        return dates;
    }

    private static JsonObject object(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String string(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }

    /** A number variable as text, without a trailing ".0". */
    private static String number(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonPrimitive()) {
            return "0";
        }
        double d = o.get(key).getAsDouble();
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    /** The output of one turn. */
    private static final class Reply {
        final JsonArray generic = new JsonArray();
        final JsonArray intents = new JsonArray();
        JsonArray entities = new JsonArray();
        JsonArray actions;

        void intent(String name) {
            JsonObject i = new JsonObject();
            i.addProperty("intent", name);
            // Intent confidence is fixed at 1.0 here; Watson Assistant returns the classifier's
            // confidence, which is usually below 1.
            i.addProperty("confidence", 1.0);
            intents.add(i);
        }

        void text(String text) {
            JsonObject g = new JsonObject();
            g.addProperty("response_type", "text");
            g.addProperty("text", text);
            generic.add(g);
        }

        void action(String name, String resultVariable) {
            JsonObject a = new JsonObject();
            a.addProperty("name", name);
            a.addProperty("type", "client");
            a.add("parameters", new JsonObject());
            a.addProperty("result_variable", resultVariable);
            actions = new JsonArray();
            actions.add(a);
        }

        void entity(String name, String value) {
            // Entities added this way get the span [0, 0] in this stub, rather than the position
            // of the matched words that Watson Assistant gives in location.
            entities.add(Dialog.entity(name, value, 0, 0));
        }

        String entityValue(String name) {
            for (JsonElement e : entities) {
                if (name.equals(string(e.getAsJsonObject(), "entity"))) {
                    return string(e.getAsJsonObject(), "value");
                }
            }
            return null;
        }

        /** An option answer: title, description, then label and text of each option. */
        void options(String title, String description, String... labelsAndTexts) {
            JsonObject g = new JsonObject();
            g.addProperty("response_type", "option");
            g.addProperty("title", title);
            g.addProperty("description", description);
            JsonArray options = new JsonArray();
            for (int i = 0; i + 1 < labelsAndTexts.length; i += 2) {
                JsonObject in = new JsonObject();
                in.addProperty("text", labelsAndTexts[i + 1]);
                JsonObject value = new JsonObject();
                value.add("input", in);
                JsonObject option = new JsonObject();
                option.addProperty("label", labelsAndTexts[i]);
                option.add("value", value);
                options.add(option);
            }
            g.add("options", options);
            generic.add(g);
        }
    }
}
