/*
 * Loads live map tracking data for the current customer, mainly from Firestore and otherwise from
 * a paged server request. The Firestore path runs in order: startFirebaseSync asks
 * FireStoreConnectionManager for a connection, onSuccess loads the local group ids on a
 * single-thread executor, doFirebaseFullSync reads up to 500 documents once, processFullSyncData
 * delivers them as a batch, and subscribeToFirebaseUpdates then streams later changes one trackee
 * at a time. Any Firestore failure marks the helper as failed and switches to makeLiveMapCall,
 * whose pages come back through the main-looper handler. cleanup nulls the shared firestore,
 * executor and callback, and the asynchronous steps check these fields before doing work.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import android.os.Looper;
import android.os.Message;

import app.AppNavigator;
import app.BaseApplication;
import database.DatabaseManager;
import app.firebase.FireStoreConnectionManager;
import app.firebase.FirebaseConfigRequest;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.HeaderOptions;
import com.evvivan.framework.util.HeaderType;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.liveMaps.LiveMapDataCommTask;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.dbobjects.TrackeeRecord;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.stream.Collectors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class LiveMapNetworkHelper implements FireStoreConnectionManager.FireStoreCallback {
    /**
     * Static, so the same monitor is shared by every instance; it serialises the server-call
     * start, cleanup and the Firestore query and subscription setup.
     */
    private static final Object lock = new Object();
    private FirebaseFirestore firestore;
    private LiveMapCallback callback;
    private List<String> groupIds;
    private ExecutorService executor;
    private ListenerRegistration listenerRegistration;
    /**
     * Event types taken from the "disable.events" setting, split on ';'; documents with one of
     * these event types are dropped. Stays null when the setting is blank, which disables the
     * filter.
     */
    private List disabledEvents;

    private LiveMapDataCommTask dataTask;
    private CommunicationHandler handler;
    /**
     * True while a server request is queued and not yet answered; it stops requestLiveMapData from
     * stacking a second request.
     */
    private boolean fetchInProgress = false;
    /**
     * Set whenever Firestore cannot be used and the server path has taken over; onSuccess clears
     * it again.
     */
    private boolean hasError = false;
    /**
     * Counts connection failures reported through onError(int) since the last successful
     * connection.
     */
    private int retryCount = 0;
    /**
     * Number of ADDED snapshot documents processed; it is used only for logging.
     */
    private int receivedCount;

    LiveMapNetworkHelper(LiveMapCallback callback) {
        this.callback = callback;
        // For example, a setting of "A;B" gives the list [A, B], and any document whose eventType
        // is A or B is skipped.
        String disableEventsString = AppSettings.getInstance().getString("disable.events", null);

        if (!AppUtils.isBlankString(disableEventsString)) {
            disabledEvents = Arrays.asList(disableEventsString.split(";"));
        }

        // Built on the main looper, so server replies and the follow-up page requests they trigger
        // run on the UI thread.
        handler = new CommunicationHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {

                // Cleared before handling, so a follow-up call made below keeps the flag it sets.
                fetchInProgress = false;

                switch (message.what) {
                    case 0: {
                        String error = AppUtils.getErrorFromMessage(message);

                        if (AppUtils.isBlankString(error)) {
                            error = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
                        }

                        // A 401 reply produces no onError callback at all. Other communication
                        // errors carry their status code in the header, and any other failure
                        // object uses the generic error header.
                        if (message.obj instanceof CommunicationException) {
                            if (((CommunicationException) message.obj).errorCode != 401) {
                                callback.onError(error, new HeaderOptions(((CommunicationException) message.obj).errorCode, HeaderType.ERROR));
                            }
                        } else {
                            callback.onError(error, AppNavigator.ERROR_HEADER);
                        }

                        break;
                    }

                    case 1: {
                        callback.onDataReceived(dataTask.getLiveDataList());

                        // These counters are read only after the task has finished. With a total
                        // of 1200 and 1200 fetched, the counters are removed and the task's sync
                        // time becomes the start point of the next request. With 1000 fetched,
                        // another page is requested from offset 1000. A missing total reads as -1
                        // and also takes the second branch.
                        final int count = AppPreferences.getInstance().getInt("LM_FETCHED_USER_COUNT", 0);
                        final int totalCount = AppPreferences.getInstance().getInt("LM_TOTAL_USER_COUNT", -1);

                        if (totalCount != -1 && totalCount <= count) {
                            // Remove preferences.
                            AppPreferences.getInstance().remove("LM_TOTAL_USER_COUNT");
                            AppPreferences.getInstance().remove("LM_FETCHED_USER_COUNT");

                            // Update the last API call time.
                            AppPreferences.getInstance().setLong("LM_LAST_API_TIME", dataTask.getLastSyncTime());
                        } else {
                            //
                            // There are more users to be fetched from server.
                            // Kick another API request to get the remaining user.
                            //
                            makeLiveMapCall(true);
                        }

                        break;
                    }
                }
            }
        }; // End of CommunicationHandler
    }

    void requestLiveMapData() {
        makeLiveMapCall(false);
    }

    /**
     * Starts one server request of at most 500 users, either continuing an unfinished paged fetch
     * or starting from offset 0. Passing true lets the handler's follow-up pages and the Firestore
     * fallbacks bypass the in-progress check.
     */
    void makeLiveMapCall(boolean ignoreIfRequestPending) {
        synchronized (lock) {
            if (fetchInProgress && !ignoreIfRequestPending) {
                FileLogger.info("LiveMapNetworkHelper", "One location call is already in progress. Skipping the current request.");

                return;
            }

            // With no connection the request is reported as a network error, and fetchInProgress
            // is left unchanged.
            if (!NetworkUtils.isDataConnected()) {
                FileLogger.info("LiveMapNetworkHelper", "Not making live map call as data connectivity is off.");

                if (callback != null) {
                    callback.onError(BaseApplication.getAppContext().getString(R.string.no_network_msg), AppNavigator.NO_NETWORK_HEADER);
                }

                return;
            }

            // Set before the task is enqueued, so a second call made while the request is in
            // flight is skipped.
            fetchInProgress = true;

            // Paging resumes only when a positive total is stored and differs from the fetched
            // count. For example, total 1200 and fetched 500 resumes at offset 500, while no total
            // or an equal count restarts at 0. Both cases filter by the stored LM_LAST_API_TIME,
            // which is -1 when nothing has been stored.
            if (AppPreferences.getInstance().getInt("LM_TOTAL_USER_COUNT", 0) > 0 && AppPreferences.getInstance().getInt("LM_TOTAL_USER_COUNT", 0) !=
                    AppPreferences.getInstance().getInt("LM_FETCHED_USER_COUNT", 0)) {
                // Continue the paged request from the already fetched user count.
                dataTask = new LiveMapDataCommTask(null,
                        AppPreferences.getInstance().getLong("LM_LAST_API_TIME", -1),
                        AppPreferences.getInstance().getInt("LM_FETCHED_USER_COUNT", 0),
                        500,
                        handler);
            } else {
                //
                // Start from the first user, using the last sync time.
                //
                dataTask = new LiveMapDataCommTask(null, AppPreferences.getInstance().getLong("LM_LAST_API_TIME", -1), 0, 500, handler);
            }

            // The task replies through the handler with what 0 for a failure and 1 for success.
            CommunicationService.getInstance().enqueue(dataTask);
        }
    }

    /**
     * Detaches the helper from every source of callbacks. Any step that runs later finds null
     * fields or a shut-down executor and returns without calling the callback.
     */
    public void cleanup() {
        synchronized (lock) {
            FileLogger.info("LiveMapNetworkHelper", "cleanup start");

            firestore = null;

            if (listenerRegistration != null) {
                listenerRegistration.remove();
                listenerRegistration = null;
            }

            FireStoreConnectionManager.getInstance().unregisterClient("LiveMapNetworkHelper");

            if (executor != null) {
                // shutdownNow drops queued document-processing jobs. Without it, already-queued
                // jobs could still reach a callback the caller has abandoned.
                executor.shutdownNow();
            }

            handler = null;
            fetchInProgress = false;
            callback = null;
            executor = null;

            FileLogger.info("LiveMapNetworkHelper", "cleanup end");
        }
    }

    /**
     * Starts the Firestore path. It either requests a connection, which continues in onSuccess or
     * onError, or reuses an existing firestore and goes straight to the full sync. It returns at
     * once when a listener is already registered.
     */
    void startFirebaseSync() {
        // In production, a missing or unrecognised customer node switches to the server path. The
        // method then also throws, so callers must expect a RuntimeException after the fallback
        // has started.
        if (!hasValidNode()) {
            hasError = true;

            if (callback != null) {
                callback.onSyncFailed();
            }

            makeLiveMapCall(true);

            throw new RuntimeException("Node Name is not found.");
        }

        if (firestore != null && listenerRegistration != null) {
            FileLogger.info("LiveMapNetworkHelper", "Firebase subscription already done. Ignore");

            return;
        }

        if (firestore == null) {
            // The manager answers through onSuccess or
            // onError(int).
            FireStoreConnectionManager.getInstance().requestFirestore("LiveMapNetworkHelper", this);
        } else {
            // Creates a new executor even if one already exists; all later document processing and
            // snapshot events use this instance.
            executor = Executors.newSingleThreadExecutor();

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The group ids come from the local GroupInfo table. They are read off the
                    // main thread and must be loaded before the full sync, which filters on them.
                    groupIds = (List<String>) DatabaseManager.getInstance().query(GroupInfo.class, null).stream()
                            .map(new GroupIdMapper()).collect(Collectors.toList());

                    doFirebaseFullSync();
                }
            });
        }
    }

    /**
     * Tells callers whether live data is currently coming from the server path rather than
     * Firestore.
     */
    boolean hasFailed() {
        return hasError;
    }

    /**
     * Called by FireStoreConnectionManager when it cannot connect. Codes -101 and -102 get a
     * single retry: on the first failure retryCount becomes 1, the Firebase config is fetched
     * again and startFirebaseSync runs again. A second such failure, or any other code, falls back
     * to the server path.
     */
    @Override
    public void onError(int error) {
        retryCount++;

        if (error == -101 || error == -102) {
            if (retryCount < 2) {
                // Retry once by fetching the Firebase config again.

                CommunicationService.getInstance().enqueue(new FirebaseConfigRequest(new CommunicationHandler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        startFirebaseSync();
                    }
                }));

                return;
            }
        }

        // retryCount is reset only in onSuccess, so once a retry has been used, later failures go
        // straight to the fallback.
        fallBackToApi();
    }

    /**
     * Marks the helper as failed and requests server data on the UI thread. This path can be
     * reached from the executor thread through the snapshot listener, and the server request must
     * start on the UI thread.
     */
    private void fallBackToApi() {
        hasError = true;

        if (callback != null) {
            callback.onSyncFailed();
        }

        // connection to Firebase failed.  Fetch data using API
        AppNavigator.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                makeLiveMapCall(true);
            }
        });
    }

    /**
     * Stores the connection and clears the failure state, then runs the group load and full sync
     * on the executor. It also creates the executor when this is the first connection.
     */
    @Override
    public void onSuccess(FirebaseFirestore firestore1) {
        FileLogger.info("LiveMapNetworkHelper", "onFireStoreConnectionSuccess");

        firestore = firestore1;
        hasError = false;
        retryCount = 0;

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        // Returns without syncing if the executor has already been shut down.
        if (executor.isShutdown()) {
            FileLogger.info("LiveMapNetworkHelper", "Executor service is already shutdown. Return");

            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                groupIds = (List<String>) DatabaseManager.getInstance().query(GroupInfo.class, null).stream()
                        .map(new GroupIdMapper()).collect(Collectors.toList());

                doFirebaseFullSync();
            }
        });
    }

    /**
     * Runs one Firestore query and, on success, hands the documents to processFullSyncData and
     * then starts the live subscription. A failed query switches to the server path.
     */
    private void doFirebaseFullSync() {
        synchronized (lock) {
            FileLogger.info("LiveMapNetworkHelper", "doFirebaseFullSync");

            if (firestore == null) {
                FileLogger.info("LiveMapNetworkHelper", "Database is null ignoring the doFirebaseFullSync.");

                return;
            }

            if (callback == null) {
                FileLogger.info("LiveMapNetworkHelper", "callback is null ignoring the doFirebaseFullSync.");

                return;
            }

            // The caller's selected groups take priority. When the caller has none, all local
            // group ids are used instead, unless that list is also empty.
            List<String> groupList = callback.getGroupIds();

            if ((groupList == null || groupList.isEmpty()) && !groupIds.isEmpty()) {
                groupList = groupIds;
            }

            Query query = firestore.collection(UserManager.getLoginCustomerId("")).limit(500);

            if (groupList != null && !groupList.isEmpty()) {
                // Firestore's in filter accepts at most 30 values, so only the first 30 groups are
                // queried. For example, with 45 groups, groups 31 to 45 are missing from this
                // initial load and can only arrive through the subscription.
                query = query.whereIn("groupId", groupList.size() > 30 ? groupList.subList(0, 30) : groupList);
            }

            // The completion listener is registered without an executor, so it runs on the main
            // thread; the result is handed back to the executor for processing.
            query.get()
                    .addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            if (task.isSuccessful()) {
                                // The query may finish after cleanup; stopping here keeps
                                // documents from being processed for a helper that has been
                                // detached.
                                if (firestore == null || executor == null || executor.isShutdown()) {
                                    FileLogger.info("LiveMapNetworkHelper", "onComplete. NetworkHelper is already cleaned up.");

                                    return;
                                }

                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<DocumentSnapshot> snapshots = ((QuerySnapshot) task.getResult()).getDocuments();

                                        processFullSyncData(snapshots);
                                        // The subscription starts only after the batch has been
                                        // delivered, so live updates follow the initial data.
                                        subscribeToFirebaseUpdates(true);

                                        FileLogger.info("Jordan", "Received initial data size : " + snapshots.size());
                                    }
                                });
                            } else {
                                // This branch already runs on the main thread, so makeLiveMapCall
                                // is called directly rather than through fallBackToApi.
                                hasError = true;

                                if (callback != null) {
                                    callback.onSyncFailed();
                                }

                                makeLiveMapCall(true);

                                FileLogger.error("LiveMapNetworkHelper", "Error fetching full data for live map.", task.getException());
                            }
                        }
                    });
        }
    }

    /**
     * Outside production every node is accepted. In production the customer node must be one of
     * the four listed values.
     */
    private boolean hasValidNode() {
        if (AppUtils.isProdEnvironment()) {
            String customerNode = UserManager.getCustomerNode();

            if (AppUtils.isBlankString(customerNode)) {
                return false;
            }

            switch (customerNode) {
                case "NODE_1":
                case "NODE_2":
                case "NODE_3":
                case "NODE_4":
                    break;

                default:
                    return false;
            }
        }

        return true;
    }

    /**
     * Replaces any earlier listener with a new one on the customer's collection. Events are
     * delivered on the executor.
     */
    private void subscribeToFirebaseUpdates(boolean skipAdded) {
        synchronized (lock) {
            FileLogger.info("LiveMapNetworkHelper", "subscribeToFirebaseUpdates");

            if (listenerRegistration != null) {
                listenerRegistration.remove();
                listenerRegistration = null;
            }

            if (firestore == null) {
                FileLogger.info("LiveMapNetworkHelper", "subscribeToFirebaseUpdates. fireStoreDatabase is null. Returning..");

                return;
            }

            // The local group list is used only when it fits the 30-value in filter limit;
            // otherwise groupList stays empty and no filter is applied.
            List<String> groupList = callback.getGroupIds();

            if ((groupList == null || groupList.isEmpty()) && groupIds.size() <= 30) {
                groupList = groupIds;
            }

            Query collectionReference = firestore.collection(UserManager.getLoginCustomerId(""));

            // With more than 30 groups the listener watches the whole collection. For example,
            // with 45 selected groups every customer document arrives, and processFirebaseDocument
            // drops those from groups that are not stored locally.
            if (groupList != null && !groupList.isEmpty() && groupList.size() <= 30) {
                collectionReference = collectionReference.whereIn("groupId", groupList);
            }

            // Firestore's first event reports every matching document as ADDED. With skipAdded
            // true, those documents go through processFirebaseDocument even though the full sync
            // just delivered up to 500 of them.
            listenerRegistration = collectionReference
                    .addSnapshotListener(executor,
                           new EventListener() {
                                @Override
                                public void onEvent(Object value, FirebaseFirestoreException error) {
                                    handleSnapshot((QuerySnapshot) value, error);
                                }

                                public void handleSnapshot(QuerySnapshot snapshots, FirebaseFirestoreException error) {
                                    if (error != null) {
                                        FileLogger.error("LiveMapNetworkHelper", "Received error while listing for snapshot.", error);

                                        // A listener error moves the map to the server path; the
                                        // listener is not registered again here.
                                        fallBackToApi();

                                        return;
                                    }

                                    if (snapshots == null) {
                                        return;
                                    }

                                    FileLogger.info("LiveMapNetworkHelper", "subscribeToFirebaseUpdates received the data.");

                                    for (DocumentChange documentChange : snapshots.getDocumentChanges()) {
                                        switch (documentChange.getType()) {
                                            case ADDED:
                                                // Added documents are only processed when the flag is set.
                                                if (skipAdded) {
                                                    processFirebaseDocument(documentChange.getDocument());
                                                    receivedCount++;
                                                    FileLogger.info("Jordan", "Data received count : " + receivedCount);
                                                }
                                                break;

                                            case MODIFIED:
                                                processFirebaseDocument(documentChange.getDocument());
                                                break;

                                            // Removed documents are only logged, so their trackees
                                            // remain in what the callback has already received.
                                            case REMOVED:
                                                FileLogger.debug("LiveMapNetworkHelper", "Removed Msg: " + documentChange.getDocument());
                                                break;
                                        }
                                    }
                                }
                            });
        }
    }

    /**
     * Turns one changed document into a Trackee and passes it to onLiveMapDataReceived, after the
     * same group, event and local-record checks as processFullSyncData. The work is queued on the
     * executor behind any earlier jobs.
     */
    private void processFirebaseDocument(DocumentSnapshot document) {
        if (firestore == null || executor == null || executor.isShutdown()) {
            FileLogger.info("LiveMapNetworkHelper", "processFirebaseDataChildSnapshot. NetworkHelper is already cleaned up.");

            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The raw groupId field is checked before the document is converted, so documents
                // from other groups are skipped cheaply.
                if (groupIds != null && !groupIds.contains((String) document.get("groupId"))) {
                    return;
                }

                FirebaseDataBean firebaseDataBean = document.toObject(FirebaseDataBean.class);

                // If the local group ids have not been loaded yet, the document is dropped rather
                // than delivered unfiltered.
                if (callback != null && firebaseDataBean != null && groupIds != null && groupIds.contains(firebaseDataBean.groupId)) {

                    if (disabledEvents != null && disabledEvents.contains(firebaseDataBean.eventType)) {
                        return;
                    }

                    Trackee trackee = firebaseDataBean.getLiveMapDataBean();

                    if (trackee != null) {
                        ArrayList<TrackeeRecord> trackees = new ArrayList<>();
                        // The trackee id is quoted into the WHERE clause, with single quotes
                        // doubled. Vehicles and assets are both searched, and a match in either
                        // table is enough.
                        trackees.addAll(DatabaseManager.getInstance().query(VehicleRecord.class, "TRACKEE_ID='" + String.valueOf(trackee.getTrackeeId()).replace("'", "''") + "'"));
                        trackees.addAll(DatabaseManager.getInstance().query(Asset.class, "TRACKEE_ID='" + String.valueOf(trackee.getTrackeeId()).replace("'", "''") + "'"));

                        // A trackee with no local vehicle or asset row is never delivered.
                        if (trackees.isEmpty()) {
                            return;
                        }

                        // When the names differ, the timestamps decide which one is kept. If the
                        // last fetch for that trackee type is older than the document, the local
                        // list is reset for resync and the document's name is kept. Otherwise the
                        // local name replaces it. For example, a last fetch at 100 and a document
                        // at 200 triggers the reset.
                        if (!trackees.get(0).getTrackeeName().equalsIgnoreCase(trackee.getTrackeeName())) {
                            long date = TrackeeManager.getInstance().getLastFetchTime(trackee.trackeeTypeId);

                            if (date < trackee.dateAndTime) {
                                TrackeeManager.getInstance().resetTrackeeForSync();
                            } else {
                                trackee.trackeeName = trackees.get(0).getTrackeeName();
                            }
                        }

                        if (callback != null) {
                            callback.onLiveMapDataReceived(trackee);
                        }
                    }
                } else {
                    if (callback == null) {
                        FileLogger.info("LiveMapNetworkHelper", "Callback is null...");
                    }
                }
            }
        });
    }

    /**
     * Applies the same filters as processFirebaseDocument to each document of the initial query.
     * The trackees that pass are sent together in one onDataReceived call, and nothing is sent
     * when none pass.
     */
    private void processFullSyncData(List<DocumentSnapshot> snapshots) {
        FileLogger.info("LiveMapNetworkHelper", "processFullSyncData");

        if (callback == null) {
            FileLogger.info("LiveMapNetworkHelper", "callback is null ignoring the processFullSyncData.");

            return;
        }

        if (snapshots == null || snapshots.isEmpty()) {
            return;
        }

        ArrayList<Trackee> dataList = new ArrayList<>();

        for (DocumentSnapshot snapshot : snapshots) {
            // Documents whose groupId is not stored locally are skipped, which matters when the
            // query could not apply a group filter.
            if (groupIds != null && !groupIds.contains((String) snapshot.get("groupId"))) {
                continue;
            }

            FirebaseDataBean firebaseDataBean = snapshot.toObject(FirebaseDataBean.class);

            // Also drops documents that fail to convert, and every document when the local group
            // ids are null.
            if (firebaseDataBean == null || groupIds == null || !groupIds.contains(firebaseDataBean.groupId)) {
                continue;
            }

            if (disabledEvents != null && disabledEvents.contains(firebaseDataBean.eventType)) {
                continue;
            }

            Trackee trackee = firebaseDataBean.getLiveMapDataBean();

            if (trackee != null) {
                ArrayList<TrackeeRecord> trackees = new ArrayList<>();
                trackees.addAll(DatabaseManager.getInstance().query(VehicleRecord.class, "TRACKEE_ID='" + String.valueOf(trackee.getTrackeeId()).replace("'", "''") + "'"));
                trackees.addAll(DatabaseManager.getInstance().query(Asset.class, "TRACKEE_ID='" + String.valueOf(trackee.getTrackeeId()).replace("'", "''") + "'"));

                // Only trackees with a local vehicle or asset row are kept.
                if (trackees.isEmpty()) {
                    continue;
                }

                // The same name rule as processFirebaseDocument: a newer document triggers a
                // resync and keeps its own name, and an older one takes the local name.
                if (!trackees.get(0).getTrackeeName().equalsIgnoreCase(trackee.getTrackeeName())) {
                    long date = TrackeeManager.getInstance().getLastFetchTime(trackee.trackeeTypeId);

                    if (date < trackee.dateAndTime) {
                        TrackeeManager.getInstance().resetTrackeeForSync();
                    } else {
                        trackee.trackeeName = trackees.get(0).getTrackeeName();
                    }
                }

                dataList.add(trackee);
            }
        }

        // Checked again because cleanup may have cleared the callback while the documents were
        // being processed.
        if (callback != null) {
            if (!dataList.isEmpty()) {
                callback.onDataReceived(dataList);
            }
        }
    }

    /**
     * Implemented by the live map screen. It is called from the main thread for server results and
     * query failures, and from the executor thread for Firestore documents and listener failures.
     */
    interface LiveMapCallback {
        void onLiveMapDataReceived(Trackee trackee);

        void onSyncFailed();

        /**
         * The groups currently selected by the user; null or empty means the helper uses every
         * locally stored group.
         */
        ArrayList<String> getGroupIds();

        void onError(String errorMsg, HeaderOptions option);

        void onDataReceived(ArrayList liveDataList);
    }
}
