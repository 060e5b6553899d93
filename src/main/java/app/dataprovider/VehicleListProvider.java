/*
 * Supplies the vehicle list for a selector, gated by the VEHICLES_VIEW and GROUPS_VIEW settings
 * and by the stored group counts. load only triggers a trackee fetch and reports success or
 * failure. The data itself is read back from the database by getData, which also merges extra
 * vehicles and pins the selected one first. needsLoad uses the last getData result, the settings,
 * the group counts and the trackee sync state to decide whether another load is needed.
 */
package app.dataprovider;

import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.AppSettings;

import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import database.DatabaseManager;

public class VehicleListProvider implements SelectorSource {
    /**
     * Passed through to fetchTrackees on every load.
     */
    private final boolean showAll;
    private boolean loading;
    private Callback pendingCallback;
    /**
     * Set only by getData. needsLoad and getLoadingMessage use it to tell a first load from later
     * ones.
     */
    private List vehicles;
    /**
     * Expected to hold VehicleRecord items, since getData casts it.
     */
    private List extraVehicles;
    private VehicleRecord selectedVehicle;

    public VehicleListProvider(VehicleRecord selectedVehicle, List extraVehicles, boolean showAll) {
        loading = false;
        this.selectedVehicle = selectedVehicle;
        this.extraVehicles = extraVehicles;
        this.showAll = showAll;
    }

    @Override
    public int getViewType() {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public void load(final Callback callback) {
        FileLogger.debug("VehiclesBottomSheetDataProvider", "loadNext called.");
        // Kept before the in-progress check, so a repeated call replaces the callback that the
        // running fetch will notify.
        pendingCallback = callback;
        if (loading) {
            FileLogger.debug("VehiclesBottomSheetDataProvider",
                    "loadNext call is already in progress.");
            return;
        }

        // With the vehicle view setting off, this fails at once without setting loading, so
        // nothing blocks later calls.
        if (!AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false)) {
            FileLogger.debug("VehiclesBottomSheetDataProvider", "hasMore because downloadedVehicles are null");
            callback.onError();
            return;
        }
        int appGroupTotalCount = AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1);
        int appGroupFetchedCount = AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", -1);
        // && binds tighter than ||, so a fetch runs when group counts are known and complete, or
        // when GROUPS_VIEW is on. Example: total 5 and fetched 3 with GROUPS_VIEW off takes the
        // else branch and reports an error.
        if (appGroupTotalCount != -1 && appGroupTotalCount <= appGroupFetchedCount ||
                AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
            loading = true;
            // The response body is not used here; getData reads the results from the database.
            TrackeeManager.getInstance().fetchTrackees(-1, showAll, new VolleyCallback() {
                @Override
                public void onError(VolleyError error) {
                    FileLogger.debug("VehiclesBottomSheetDataProvider", "loadNext error in loading the data.");
                    pendingCallback.onError();
                    loading = false;
                }

                @Override
                public void onResponse(Object response) {
                    FileLogger.debug("VehiclesBottomSheetDataProvider", "loadNext all data downloaded.");
                    pendingCallback.onLoaded();
                    loading = false;
                }
            });
        } else {
            FileLogger.debug("VehiclesBottomSheetDataProvider",
                    "hasMore Group View is disabled.");
            callback.onError();
        }
    }

    @Override
    public boolean needsLoad() {
        // A load is always requested until getData has produced a non-empty list.
        if (vehicles == null || vehicles.isEmpty()) {
            FileLogger.debug("VehiclesBottomSheetDataProvider", "hasMore because downloadedVehicles are null");
            return true;
        }
        if (!AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false)) {
            FileLogger.debug("VehiclesBottomSheetDataProvider", "hasMore Vehicle View is disabled.");
            return true;
        }
        int appGroupTotalCount = AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1);
        int appGroupFetchedCount = AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", -1);
        // Same gate as load. Every path that fails it returns true, so only complete group counts
        // with fresh, fully downloaded trackees stop further loading.
        if (appGroupTotalCount != -1 && appGroupTotalCount <= appGroupFetchedCount ||
                AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
            if (appGroupTotalCount != -1 && appGroupTotalCount <= appGroupFetchedCount) {
                if (TrackeeManager.getInstance().isSyncDue()) {
                    FileLogger.debug("VehiclesBottomSheetDataProvider", "hasMore because trackee data is stale");
                    return true;
                } else if (!TrackeeManager.getInstance().isAllTrackeeDownloaded()) {
                    FileLogger.debug("VehiclesBottomSheetDataProvider", "hasMore because all trackee data is not downloaded");
                    return true;
                } else {
                    FileLogger.debug("VehiclesBottomSheetDataProvider", "hasMore no more to download.");
                    return false;
                }
            } else {
                // Reached when GROUPS_VIEW is on but the group counts are unknown (-1) or fetched
                // is below total. As a side effect, this check resets trackee state for a full
                // sync.
                FileLogger.debug
                        ("VehiclesBottomSheetDataProvider",
                                "hasMore because group count conditions are not satisfied " + appGroupTotalCount + ", " + appGroupFetchedCount);
                TrackeeManager.getInstance().resetTrackeeForFullSync();
                return true;
            }
        } else {
            FileLogger.debug("VehiclesBottomSheetDataProvider",
                    "hasMore Group View is disabled.");
            return true;
        }
    }

    @Override
    public String getLoadingMessage() {
        if (vehicles == null || vehicles.isEmpty()) {
            return BaseApplication.getAppContext().getString(R.string.edit_driver_vehicle_loading_initial);
        }
        return BaseApplication.getAppContext().getString(R.string.edit_driver_vehicle_loading_next);
    }

    @Override
    public String getErrorMessage() {
        // Either setting being off yields the feature-disabled text, and only with both on is the
        // generic loading error shown.
        if (!AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false)
                || !AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
            FileLogger.debug("VehiclesBottomSheetDataProvider", "hasMore because downloadedVehicles are null");
            return BaseApplication.getAppContext().getString(R.string.feature_disabled_error);
        }
        return BaseApplication.getAppContext().getString(R.string.edit_vehicle_driver_loading_error);
    }

    public void setExtraVehicles(List extraVehicles) {
        this.extraVehicles = extraVehicles;
    }

    @Override
    public List getData() {
        if (AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false)) {
            FileLogger.debug("VehiclesBottomSheetDataProvider", "Vehicle Privilege is disabled sending null data.");
            // Re-queried on every call and ordered by TRACKEE_NAME ignoring case. With
            // VEHICLES_VIEW off the list starts as null.
            vehicles = DatabaseManager.getInstance().query(VehicleRecord.class, null, "TRACKEE_NAME COLLATE NOCASE ASC");
        } else {
            vehicles = null;
        }

        // Extras and the selected vehicle are still shown when the database list is skipped,
        // starting from an empty list.
        if (extraVehicles != null || selectedVehicle != null) {
            if (vehicles == null) {
                vehicles = new ArrayList();
            }
            if (extraVehicles != null && !extraVehicles.isEmpty()) {
                for (VehicleRecord vehicleRecord : (List<VehicleRecord>) extraVehicles) {
                    // Duplicates are skipped through VehicleRecord equality in contains, which
                    // scans the list once for each extra.
                    if (!vehicles.contains(vehicleRecord)) {
                        vehicles.add(vehicleRecord);
                    }
                }

                // Re-sorted only when extras were merged, by lower-cased name, so the combined
                // list keeps the database's case-insensitive order.
                Collections.sort(vehicles, new Comparator<VehicleRecord>() {
                    @Override
                    public int compare(VehicleRecord item1, VehicleRecord item2) {
                        return item1.getTrackeeName().toLowerCase(Locale.US).compareTo(item2.getTrackeeName().toLowerCase(Locale.US));
                    }
                });
            }
            // Removing and then inserting at 0 moves the selected vehicle to the front, or adds it
            // if it was absent. With an empty list it is not added, so a lone selection returns an
            // empty list.
            if (!vehicles.isEmpty() && selectedVehicle != null) {
                vehicles.remove(selectedVehicle);
                vehicles.add(0, selectedVehicle);
            }
        }
        FileLogger.debug("VehiclesBottomSheetDataProvider", "getData downloadedVehicles : " + (vehicles == null ? "null" : vehicles.size()));
        return vehicles;
    }

    public void setSelectedVehicle(VehicleRecord selectedVehicle) {
        this.selectedVehicle = selectedVehicle;
    }
}
