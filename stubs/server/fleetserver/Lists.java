// Stand-in for the app's back end (not the real service): search, sort and paging of list requests.
package fleetserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/** Applies the app's list body {searchstring, searchkey, isregexenabled, orderbykey, direction}. */
final class Lists {

    private Lists() {
    }

    static List<JsonObject> searchAndSort(List<JsonObject> records, JsonObject body) {
        List<JsonObject> out = new ArrayList<>(records);
        String search = text(body, "searchstring");
        String key = text(body, "searchkey");
        if (search != null && !search.isEmpty() && key != null) {
            Pattern p = Pattern.compile(Pattern.quote(search), Pattern.CASE_INSENSITIVE);
            out.removeIf(o -> text(o, key) == null || !p.matcher(text(o, key)).find());
        }
        String order = text(body, "orderbykey");
        if (order != null) {
            Comparator<JsonObject> c = Comparator.comparing(o -> String.valueOf(text(o, order)).toLowerCase());
            if ("DESC".equalsIgnoreCase(text(body, "direction"))) {
                c = c.reversed();
            }
            out.sort(c);
        }
        return out;
    }

    static String text(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return Store.text(e);
    }
}
