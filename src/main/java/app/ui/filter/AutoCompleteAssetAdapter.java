/*
 * Rebuilds the suggestion list each time the dropdown filters. It queries the stored Tag rows
 * matching the selection, ordered by name, and keeps those whose lowercased name contains the
 * trimmed, lowercased typed text. Names whose whole lowercased form is on the exclusion list are
 * dropped.
 */
package app.ui.filter;

import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;

import com.evvivan.smartfleet.dbobjects.Tag;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tag suggestions for a tag input: the stored tags matching the given selection (e.g. the active
 * tags of one entity type), whose name contains the typed text (ignoring case), less the names
 * already chosen (setExcludedItems). Items are Tag rows; they show their name.
 */
public class AutoCompleteAssetAdapter extends ArrayAdapter<Tag> implements Filterable {
    private final String selection;
    private final List<String> excluded = new ArrayList<>();

    public AutoCompleteAssetAdapter(AutoCompleteTextView view, String selection, List<String> excludedItems) {
        // The adapter starts empty; items only ever come from publishResults.
        super(view.getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<>());
        this.selection = selection;
        setExcludedItems(excludedItems);
    }

    public void setExcludedItems(List<String> excludedItems) {
        excluded.clear();
        if (excludedItems != null) {
            for (String name : excludedItems) {
                if (name != null) {
                    // Stored lowercased with Locale.ROOT, the same way match lowercases names.
                    // Null entries are skipped.
                    excluded.add(name.toLowerCase(Locale.ROOT));
                }
            }
        }
    }

    private List<Tag> match(CharSequence text) {
        // Null text becomes "", which every name contains, so an empty input lists all
        // non-excluded rows.
        String typed = text == null ? "" : text.toString().trim().toLowerCase(Locale.ROOT);
        List<Tag> out = new ArrayList<>();
        // The database is queried on every filter pass, on Filter's worker thread. The NAME ASC
        // order carries through to the dropdown.
        List rows = DatabaseManager.getInstance().query(Tag.class, selection, "NAME ASC");
        for (Object row : rows) {
            Tag tag = (Tag) row;
            String name = tag.getName() == null ? "" : tag.getName().toLowerCase(Locale.ROOT);
            // Exclusion compares whole names. With "Red" excluded, a tag "RED" is hidden but "Red
            // Car" still shows.
            if (name.contains(typed) && !excluded.contains(name)) {
                out.add(tag);
            }
        }
        return out;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<Tag> tags = match(constraint);
                results.values = tags;
                results.count = tags.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                clear();
                if (results.values != null) {
                    addAll((List<Tag>) results.values);
                }
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The text put into the field on selection is the Tag's toString.
                return String.valueOf(resultValue);
            }
        };
    }
}
