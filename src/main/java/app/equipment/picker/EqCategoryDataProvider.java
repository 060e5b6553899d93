/*
 * Supplies equipment categories to a selector from the local database. load does no fetch: it only
 * checks the CATEGORY_VIEW setting and reports success or error at once. getData does the real
 * work: with the setting on it queries the categories, then merges in the caller-supplied
 * categories and re-sorts by name, ignoring case. needsLoad keeps asking for a load until getData
 * has built a list, and for as long as the setting is off. downloadedCategories is assigned only
 * by getData.
 */
package app.equipment.picker;

import app.BaseApplication;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentCategory;
import com.evvivan.smartfleet.utility.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import database.DatabaseManager;

public class EqCategoryDataProvider implements SelectorSource {
    /**
     * Categories from the caller, merged into getData's result; may be null, in which case nothing
     * is merged.
     */
    private List inputCategories;
    /**
     * Null until getData runs, and null again after getData runs with the setting off and no input
     * list.
     */
    private List downloadedCategories;

    public EqCategoryDataProvider(List categories) {
        this.inputCategories = categories;
    }

    @Override
    public int getViewType() {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public void load(Callback callback) {
        // The setting is the only failure case, because getData reads the database directly rather
        // than waiting on a download.
        if (!AppSettings.getInstance().getBoolean("CATEGORY_VIEW", false)) {
            callback.onError();
            return;
        }

        callback.onLoaded();
    }

    @Override
    public boolean needsLoad() {
        // Stays true until getData has run once, since no other method assigns this field.
        if (downloadedCategories == null) {
            Logger.debug("EqCategoryBottomSheetDataProvider", "hasMore because downloadedCategories are null");
            return true;
        }

        if (!AppSettings.getInstance().getBoolean("CATEGORY_VIEW", false)) {
            Logger.debug("EqCategoryBottomSheetDataProvider", "hasMore category View is disabled.");
            return true;
        }

        return false;
    }

    @Override
    public String getLoadingMessage() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        if (!AppSettings.getInstance().getBoolean("CATEGORY_VIEW", false)) {
            return BaseApplication.getAppContext().getString(R.string.feature_disabled_error);
        }

        return BaseApplication.getAppContext().getString(R.string.edit_vehicle_driver_loading_error);
    }

    public void setInputCategories(List inputCategories) {
        this.inputCategories = inputCategories;
    }

    @Override
    public List getData() {
        if (AppSettings.getInstance().getBoolean("CATEGORY_VIEW", false)) {
            // The NAME ordering from the query only holds when there is no input list; otherwise
            // the sort below replaces it.
            this.downloadedCategories = DatabaseManager.getInstance().query(EquipmentCategory.class, null, "NAME");
        } else {
            this.downloadedCategories = null;
        }
        // With the setting off and a null input list, the method returns null rather than an empty
        // list.
        if (this.inputCategories != null) {
            if (this.downloadedCategories == null) {
                this.downloadedCategories = new ArrayList();
            }

            if (this.inputCategories != null && !this.inputCategories.isEmpty()) {
                for (EquipmentCategory categories : (List<EquipmentCategory>) this.inputCategories) {
                    // contains uses EquipmentCategory's equals, so a duplicate is dropped only as
                    // far as that equals recognizes it.
                    if (!this.downloadedCategories.contains(categories)) {
                        this.downloadedCategories.add(categories);
                    }
                }

                // Merged inputs are appended at the end, so the list is sorted again. Lower-casing
                // puts "apple" before "Bolt", where a plain compareTo would put "Bolt" first
                // because 'B' (66) sorts below 'a' (97).
                Collections.sort(this.downloadedCategories, new Comparator<EquipmentCategory>() {
                    @Override
                    public int compare(EquipmentCategory o1, EquipmentCategory o2) {
                        return o1.getName().toLowerCase(Locale.US).compareTo(o2.getName().toLowerCase(Locale.US));
                    }
                });
            }
        }

        Logger.debug("EqCategoryBottomSheetDataProvider",
                "getData downloaded categories : " + (this.downloadedCategories != null ? this.downloadedCategories.size() : "null"));

        return this.downloadedCategories;
    }
}
