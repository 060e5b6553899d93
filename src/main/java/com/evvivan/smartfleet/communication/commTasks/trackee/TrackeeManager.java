/*
 * Keeps the device's stored trackees of several types, vehicles and assets among them, in step
 * with the server and hands lists of them to callers. syncTrackees runs one fetch task per enabled
 * trackee type in a fixed order, advancing through the list from a single shared handler. When the
 * last fetch succeeds, it prunes the saved live-map selections and notifies every queued listener;
 * a second call during a run only joins the listener queue. fetchTrackees serves callers: drivers
 * get their pairing history straight from the server. Other users get group data ensured first and
 * then loadTrackees, which reads the database when downloads look complete and recent and
 * otherwise syncs. Download state lives in AppPreferences under per-type count and fetch-time
 * keys, which the check and reset methods here read or clear.
 */
package com.evvivan.smartfleet.communication.commTasks.trackee;

import android.os.Looper;
import android.os.Message;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.liveMaps.FetchGroupCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.AuthJsonRequest;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.TrackeeType;
import com.evvivan.smartfleet.utility.UserType;

import app.BaseApplication;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TrackeeManager {
    /**
     * Guards only the lazy creation in getInstance; the sync state fields below are read and
     * written without this lock.
     */
    private static final Object lock = new Object();
    private static TrackeeManager instance;
    /**
     * Position in the current run's type list; set to 0 at each new run and advanced by
     * chainCallback after each successful fetch.
     */
    private int typeIndex;
    /**
     * Rebuilt for each run and passed to every fetch task in turn, so every step of the chain
     * reports to the same handler.
     */
    private CommunicationHandler chainCallback;

    /**
     * Callers waiting for the current run; each is told once, and the list is cleared after every
     * error or completion. Copy-on-write iteration lets handlers run while the list is walked
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<CommunicationHandler> listeners = new CopyOnWriteArrayList<>();

    /**
     * True from the start of a chain until its error or final success; while set, syncTrackees
     * only queues the caller.
     */
    private boolean inProgress = false;

    private TrackeeManager() {
        typeIndex = 0;
    }

    /**
     * Returns the stored trackees sorted by name, syncing them first when they are incomplete or stale.
     */
    private void loadTrackees(boolean includeAssets, VolleyCallback callback) {
        // The database is used directly only when every enabled type is fully downloaded and some
        // enabled type was fetched within the last 30 minutes; otherwise a sync runs first.
        if (TrackeeManager.getInstance().isAllTrackeeDownloaded() && !TrackeeManager.getInstance().isSyncDue()) {
            // Vehicle records are always read; assets join only when requested.
            List<Trackee> trackeeList = new ArrayList<>(DatabaseManager.getInstance().query(VehicleRecord.class, null));

            if (includeAssets) {
                trackeeList.addAll(DatabaseManager.getInstance().query(Asset.class, null));
            }

            // Sorted case-insensitively by the key TrackeeNameKeyExtractor yields, so the result
            // does not depend on database order.
            trackeeList = trackeeList.stream().
                    sorted(Comparator.comparing(new TrackeeNameKeyExtractor(),
                            String.CASE_INSENSITIVE_ORDER)).
                    collect(Collectors.toList());

            callback.onResponse(trackeeList);
        } else {
            // If a sync is already running, this handler just joins its listeners and is answered
            // when that run ends.
            this.syncTrackees(new CommunicationHandler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            callback.onError(new VolleyError(getErrorMessage(msg)));
                            break;
                        case 1:
                            // On success the database is read again, so the answer reflects what
                            // the sync stored.
                            List<Trackee> trackeeList = new ArrayList<>(DatabaseManager.getInstance().query(VehicleRecord.class, null));
                            if (includeAssets) {
                                trackeeList.addAll(DatabaseManager.getInstance().query(Asset.class, null));
                            }

                            trackeeList = trackeeList.stream().
                                    sorted(Comparator.comparing(new TrackeeNameKeyExtractor(),
                                            String.CASE_INSENSITIVE_ORDER)).
                                    collect(Collectors.toList());

                            callback.onResponse(trackeeList);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Every access takes the lock, so two threads racing here cannot create two managers.
     */
    public static TrackeeManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new TrackeeManager();
            }

            return instance;
        }
    }

    /**
     * ASSET uses AssetFetchCommTask; every other type goes through AdminVehicleCommTask with the
     * type, and both are queued on CommunicationService with callback as their handler.
     */
    private void fetchTrackeeType(TrackeeType type, CommunicationHandler callback) {
        if (type == TrackeeType.ASSET) {
            CommunicationService.getInstance().enqueue(new AssetFetchCommTask(callback));
        } else {
            CommunicationService.getInstance().enqueue(new AdminVehicleCommTask(type, callback));
        }
    }

    /**
     * Clearing these keys makes isTrackeeDataDownloaded false for the type, because the total
     * falls back to -1. It also reads its fetch time as 0, which isSyncDue treats as long past.
     */
    private void resetTypeCounts(TrackeeType type) {
        AppPreferences.getInstance().remove(type.name() + "_TOTAL_COUNT");
        AppPreferences.getInstance().remove(type.name() + "_FETCHED_COUNT");
        AppPreferences.getInstance().remove(type.name() + "_LAST_FETCH_TIME");
    }

    /**
     * Returns 0 for a null or unknown type id, the same value a never-fetched type reads as.
     */
    public long getLastFetchTime(Integer trackeeTypeId) {
        if (trackeeTypeId == null) {
            return 0;
        }

        TrackeeType type = TrackeeType.fromTypeId(trackeeTypeId);

        if (type == null) {
            return 0;
        }

        return AppPreferences.getInstance().getLong(type.name() + "_LAST_FETCH_TIME", 0L);
    }

    /**
     * xDays matters only on the driver path, where it becomes the pairing history count;
     * includeAssets matters only on the other path.
     */
    public void fetchTrackees(int xDays, boolean includeAssets, VolleyCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
            return;
        }

        VolleyCallback tempCallback = new VolleyCallback() {
            @Override
            public void onError(VolleyError error) {
                callback.onError(error);
            }

            @Override
            public void onResponse(Object response) {
                callback.onResponse(response);
            }
        };

        String userId = UserManager.getCurrentUser().userId;

        if (UserManager.getUserRole() == UserType.DRIVER) {
            AuthJsonRequest request = new FetchPairingHistoryTask(userId, xDays, tempCallback);
            // 30 s timeout per attempt, with Volley's default retry count and backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            AppUtils.getRequestQueue().add(request);
        } else {
            // Same completeness rule as isTrackeeDataDownloaded: e.g. total 5 and fetched 5 go
            // straight to loadTrackees, while a missing total (-1) or fetched 3 fetches groups
            // first.
            int totalCount = AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1);
            int fetchedCount = AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", -1);

            if (totalCount != -1 && totalCount <= fetchedCount) {
                loadTrackees(includeAssets, callback);
            } else {
                // The group fetch must succeed before trackees are loaded; its failure is passed
                // on as a VolleyError and loadTrackees is not reached.
                CommunicationService.getInstance().enqueue(new FetchGroupCommTask(new CommunicationHandler() {
                    @Override
                    public void handleMessage(Message msg) {

                        switch (msg.what) {
                            case 0:
                                callback.onError(new VolleyError(getErrorMessage(msg)));
                                break;
                            case 1:
                                loadTrackees(includeAssets, callback);
                                break;
                        }
                    }
                }));
            }
        }
    }

    /** The group list changed on the server: fetch it again. */
    public void refreshGroups() {
        // Called from the communication thread (a response's groups-changed header), which has no looper.
        CommunicationService.getInstance().enqueue(new FetchGroupCommTask(new CommunicationHandler(Looper.getMainLooper()) {
            // Nothing is done with the reply here.
            @Override
            public void handleMessage(Message msg) {
            }
        }));
    }

    public boolean isAllTrackeeDownloaded() {
        // With ASSETS_VIEW on, assets must be complete; with VEHICLES_VIEW on, every TrackeeType
        // value other than ASSET must be. With both views off this returns true.
        if (AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)
                && !isTrackeeDataDownloaded(TrackeeType.ASSET)) {
            FileLogger.debug("TrackeeManager", "isAllTrackeeDownloaded assets is not downloaded.");
            return false;
        }

        if (AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false)) {
            for (TrackeeType type : TrackeeType.values()) {
                if (type == TrackeeType.ASSET) {
                    FileLogger.debug("TrackeeManager", "isAllTrackeeDownloaded type assets ignore.");
                    continue;
                }

                if (!isTrackeeDataDownloaded(type)) {
                    FileLogger.debug("TrackeeManager", "isAllTrackeeDownloaded trackee not downloaded type : " +
                            type.name());
                    return false;
                }
            }
        }

        return true;
    }

    public boolean isTrackeeDataDownloaded(TrackeeType triggeredFrom) {
        // -1 marks a count that was never stored.
        int totalCount = AppPreferences.getInstance().getInt(triggeredFrom.name() + "_TOTAL_COUNT", -1);
        int fetchedCount = AppPreferences.getInstance().getInt(triggeredFrom.name() + "_FETCHED_COUNT", -1);

        FileLogger.debug("TrackeeManager", "isTrackeeDataDownloaded trackee type : " +
                triggeredFrom.name() + " totalCount : " + totalCount +
                " fetchedCount : " + fetchedCount);

        // Example: total 120 with fetched 120 gives true, fetched 100 gives false, and no stored
        // total gives false whatever fetched is.
        return totalCount != -1 && totalCount <= fetchedCount;
    }

    /**
     * With both views off nothing is checked and the result is always true; a type never fetched
     * reads time 0 and so counts as long ago.
     */
    public boolean isSyncDue() {
        if (AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false)) {
            /* Not due while any type was fetched within the last 30 minutes */
            for (TrackeeType type : TrackeeType.values()) {
                if (type == TrackeeType.ASSET) {
                    continue;
                }

                long lastFetchTime = AppPreferences.getInstance().getLong(type.name() + "_LAST_FETCH_TIME", 0L);

                // One recent type is enough: a vehicle type fetched 10 minutes ago makes the sync
                // not due even if the others are hours old. A fetch time ahead of the clock gives
                // a negative gap and also counts as recent.
                if ((System.currentTimeMillis() - lastFetchTime) < (30 * 60 * 1000)) {
                    return false;
                }
            }
        }

        if (AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)) {
            long lastFetchTime = AppPreferences.getInstance().getLong(TrackeeType.ASSET.name() + "_LAST_FETCH_TIME", 0L);

            if ((System.currentTimeMillis() - lastFetchTime) < (30 * 60 * 1000)) {
                return false;
            }
        }

        return true;
    }

    public void syncTrackees(CommunicationHandler callback) {
        // The caller is queued before any check, so whichever branch below answers also answers
        // it, and a caller arriving mid-run is answered when that run ends.
        this.listeners.add(callback);

        if (inProgress) {
            FileLogger.warn("TrackeeManager", "Trackee call is already in progress.");
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            // Code -101 carries the no-network message, and every queued listener gets this same
            // message object.
            Message msg = new Message();
            msg.what = 0;
            msg.obj = new CommunicationException(-101, BaseApplication.getAppContext().getString(R.string.no_network_msg));

            for (CommunicationHandler listener : listeners) {
                listener.handleMessage(msg);
            }

            listeners.clear();
            return;
        }

        // At least one view must be on, which gives the type list below at least one entry for the
        // list.get(0) at the end, as long as the settings do not change in between.
        if (!AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)
                && !AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false)) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = new CommunicationException(403, "View access missing");

            for (CommunicationHandler listener : listeners) {
                listener.handleMessage(msg);
            }

            listeners.clear();
            return;
        }

        // Set only after the early exits, so those exits never leave a run marked as active.
        inProgress = true;

        final List<TrackeeType> list = new ArrayList<>();

        /* Add vehicle type call threads, if the pref is enabled or delete the vehicles */
        if (AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false)) {
            // Fetch order is VEHICLE, MOBILE_USER, CLOUD_GATE, OEM, then ASSET. A disabled view
            // instead deletes its local records and clears its counts and fetch times, so those
            // types read as not downloaded and due.
            list.add(TrackeeType.VEHICLE);
            list.add(TrackeeType.MOBILE_USER);
            list.add(TrackeeType.CLOUD_GATE);
            list.add(TrackeeType.OEM);
        } else {
            FileLogger.warn("TrackeeManager", "VEHICLES_VIEW pref is disabled. Deleting all vehicles.");
            DatabaseManager.getInstance().delete(VehicleRecord.class, "TRACKEE_TYPE_ID in (" +
                    TrackeeType.VEHICLE.getTypeConstant() + "," +
                    TrackeeType.MOBILE_USER.getTypeConstant() + "," +
                    TrackeeType.CLOUD_GATE.getTypeConstant() + "," +
                    TrackeeType.OEM.getTypeConstant() + ")");

            resetTypeCounts(TrackeeType.VEHICLE);
            resetTypeCounts(TrackeeType.MOBILE_USER);
            resetTypeCounts(TrackeeType.CLOUD_GATE);
            resetTypeCounts(TrackeeType.OEM);
        }

        if (AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)) {
            list.add(TrackeeType.ASSET);
        } else {
            FileLogger.warn("TrackeeManager", "ASSETS_VIEW pref is disabled. Deleting all assets.");
            DatabaseManager.getInstance().delete(Asset.class, null);
            resetTypeCounts(TrackeeType.ASSET);
        }

        typeIndex = 0;

        // One handler drives the whole chain: each success starts the next type with this same
        // handler, and an error ends the run at once.
        chainCallback = new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        //Pass along any error to listeners
                        for (CommunicationHandler listener : listeners) {
                            // An error from any step stops the chain, and the remaining types are
                            // not fetched.
                            listener.handleMessage(msg);
                        }

                        listeners.clear();
                        break;
                    case 1:

                        // Example with both views on: the list has 5 entries, so successes 1 to 4
                        // each start the next type, and the fifth reaches the finishing branch.
                        typeIndex++;

                        if (typeIndex < list.size()) {

                            //We still have more call threads to execute, execute them

                            final TrackeeType type = list.get(typeIndex);
                            fetchTrackeeType(type, chainCallback);
                            // Returning skips the inProgress reset below, keeping the run marked
                            // active between steps.
                            return;
                        } else {
                            //Finished all calls
                            List<Trackee> trackeeList = new ArrayList<>();

                            // Vehicles and assets are both read here regardless of views, because
                            // records of a disabled view were deleted when the run started.
                            trackeeList.addAll(DatabaseManager.getInstance().query(VehicleRecord.class, null));
                            trackeeList.addAll(DatabaseManager.getInstance().query(Asset.class, null));

                            String vehicleString = AppPreferences.getInstance().getString("LM_SELECTED_VEHICLES",
                                    null);

                            List<String> vehicleIds = null;

                            if (!AppUtils.isBlankString(vehicleString)) {
                                // The saved vehicle selection keeps only ids that still match a
                                // stored trackee; the probe record holds just the id, so the match
                                // relies on Trackee's equals.
                                vehicleIds = Stream.of(vehicleString.split(",")).
                                        map(new SplitItemMapper()).
                                        collect(Collectors.toList());

                                Iterator<String> iterator = vehicleIds.iterator();

                                String vehicleId;

                                while (iterator.hasNext()) {
                                    vehicleId = iterator.next();
                                    Trackee trackee = new VehicleRecord();
                                    trackee.setTrackeeId(vehicleId);

                                    if (!trackeeList.contains(trackee)) {
                                        iterator.remove();
                                    } else {
                                        // The match is removed from trackeeList, so a repeated id
                                        // in the saved string can find nothing the second time and
                                        // be dropped, and trackeeList ends up holding only
                                        // unselected trackees.
                                        trackeeList.remove(trackee);
                                    }
                                }
                            }

                            // Groups are pruned the same way against the stored GroupInfo rows,
                            // removing each match from groups.
                            List<GroupInfo> groups = DatabaseManager.getInstance().query(GroupInfo.class, null);

                            String groupString = AppPreferences.getInstance().getString("LM_SELECTED_GROUPS",
                                    null);
                            List<String> groupIds = null;

                            if (!AppUtils.isBlankString(groupString)) {
                                groupIds = Stream.of(groupString.split(",")).
                                        map(new SplitItemMapper()).
                                        collect(Collectors.toList());

                                Iterator<String> iterator = groupIds.iterator();

                                String groupId;

                                while (iterator.hasNext()) {
                                    groupId = iterator.next();
                                    GroupInfo group = new GroupInfo();
                                    group.groupId = groupId;

                                    if (!groups.contains(group)) {
                                        iterator.remove();
                                    } else {
                                        groups.remove(group);
                                    }
                                }
                            }

                            // An empty remainder means every stored group was selected, and that
                            // too clears the saved group selection, as does a missing or fully
                            // pruned one.
                            if (groupIds == null || groupIds.isEmpty() || groups.isEmpty()) {
                                AppPreferences.getInstance().remove("LM_SELECTED_GROUPS");
                            } else {
                                AppPreferences.getInstance().putString("LM_SELECTED_GROUPS",
                                        String.join(",", groupIds));
                            }

                            // Same rule for vehicles: selecting every stored trackee leaves
                            // trackeeList empty and removes the saved selection.
                            if (vehicleIds == null || vehicleIds.isEmpty() || trackeeList.isEmpty()) {
                                AppPreferences.getInstance().remove("LM_SELECTED_VEHICLES");
                            } else {
                                AppPreferences.getInstance().putString("LM_SELECTED_VEHICLES",
                                        String.join(",", vehicleIds));
                            }

                            // Unless disable.associated.group.selection is set, having no vehicle
                            // selection also clears the group selection; this runs after the
                            // vehicle pref is written, so it sees the pruned result.
                            if (!AppSettings.getInstance().getBoolean("disable.associated.group.selection", false)) {
                                if (AppUtils.isBlankString(AppPreferences.getInstance().getString("LM_SELECTED_VEHICLES", null))) {
                                    AppPreferences.getInstance().remove("LM_SELECTED_GROUPS");
                                }
                            }

                            // Listeners receive the final fetch's success message itself.
                            for (CommunicationHandler listener : listeners) {
                                listener.handleMessage(msg);
                            }

                            listeners.clear();
                        }

                        break;
                }

                // Reached after an error, after the final success, or for any other what value,
                // which clears the flag without notifying anyone.
                inProgress = false;
            }
        };
        // Starts the chain at index 0; every later step is launched from chainCallback.
        fetchTrackeeType(list.get(0), chainCallback);
    }

    /**
     * Clears counts and fetch times for every type, so the next check sees nothing downloaded and
     * a sync due.
     */
    public void resetTrackeeForFullSync() {
        FileLogger.debug("TrackeeManager", "resetTrackeeForFullSync called.");
        for (TrackeeType type : TrackeeType.values()) {
            resetTypeCounts(type);
        }
    }

    /**
     * Unlike the full reset, fetch times stay, so data reads as incomplete while isSyncDue can
     * still return false after a recent fetch; loadTrackees then syncs anyway because its download
     * check fails.
     */
    public void resetTrackeeForSync() {
        FileLogger.debug("TrackeeManager", "resetTrackeeForSync called.");
        for (TrackeeType type : TrackeeType.values()) {
            AppPreferences.getInstance().remove(type.name() + "_TOTAL_COUNT");
            AppPreferences.getInstance().remove(type.name() + "_FETCHED_COUNT");
        }
    }
}
