/*
 * Coordinates tag downloads for the trip, vehicle, asset and driver types and answers name lookups
 * against the stored Tag rows. fetchTags queues the caller handlers and checks the network and the
 * TAGS_TAGS setting. It then deletes rows for types that are disabled or not allowed for the
 * user's role, and lists the types that are incomplete or older than a day. One sync handler runs
 * a FetchTagCommTask chain per listed type in sequence. On the first failure, or after the last
 * type, it notifies and clears every queued handler. Progress is judged from per-type preference
 * keys that FetchTagCommTask writes and resetForSync removes.
 */
package com.evvivan.smartfleet.communication.commTasks.tag;

import android.os.Looper;
import android.os.Message;

import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.Tag;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.EntityType;
import com.evvivan.smartfleet.utility.UserType;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import database.DatabaseManager;

public class TagManager {

    private static TagManager instance;

    /**
     * Guards lazy creation so that concurrent first calls share one instance.
     */
    private static final Object instanceLock = new Object();

    /**
     * Rebuilt for each sync that starts; every type's chain reports back to it.
     */
    private CommunicationHandler syncHandler;

    /**
     * Handlers waiting on the current sync. A call that arrives mid-sync only adds its handler
     * here and is answered when that sync ends. Iteration works on a snapshot, so additions made
     * during a notification loop do not disturb it.
     */
    private final CopyOnWriteArrayList callbacks = new CopyOnWriteArrayList();

    /**
     * Position in the current sync's type list; entry 0 is started directly by fetchTags.
     */
    private int typeIndex = 0;

    /**
     * Set only after the network and TAGS_TAGS checks pass, and cleared whenever a started sync
     * reports its final result.
     */
    private boolean syncInProgress;

    public static TagManager getInstance() {
        synchronized (instanceLock) {
            if(instance == null) {
                instance = new TagManager();
            }

            return instance;
        }
    }

    private void startFetchTask(String inType, CommunicationHandler inHandler) {
        FetchTagCommTask task = new FetchTagCommTask(inType, inHandler);
        CommunicationService.getInstance().enqueue(task);
    }

    // Doubles single quotes so a name can sit inside a quoted SQL literal.
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * With isLike true the name is matched with LIKE, so % and _ inside it act as wildcards;
     * otherwise the name must match exactly.
     */
    public boolean hasTagNamed(String tagName,String tagType,boolean isLike){
        if(isLike){
            return DatabaseManager.getInstance().count(Tag.class, "TYPE='" + tagType + "' AND NAME LIKE '" + escapeQuotes(tagName) + "'") > 0;
        }
        return DatabaseManager.getInstance().count(Tag.class, "TYPE='" + tagType + "' AND NAME ='" + escapeQuotes(tagName) + "'") > 0;
    }

    /**
     * True when every type is either excluded by its setting or role, or fully fetched.
     */
    public boolean allTypesFetched() {
        return isFetchComplete(EntityType.TRIP) && isFetchComplete(EntityType.ASSET) &&
                isFetchComplete(EntityType.VEHICLE) && isFetchComplete(EntityType.DRIVER);
    }

    public boolean needsFetchAny() {
        return shouldFetch(EntityType.TRIP) || shouldFetch(EntityType.VEHICLE) ||
                shouldFetch(EntityType.ASSET) || shouldFetch(EntityType.DRIVER);
    }

    /**
     * Returns false for a type that the settings or role exclude. Otherwise it returns true when
     * more than 24 hours (86,400,000 ms) have passed since the saved fetch time. A missing time
     * defaults to 0, so a type that has never synced always needs fetching.
     */
    public boolean shouldFetch(EntityType entityType) {
        switch (entityType) {
            case TRIP:
                if(!AppSettings.getInstance().getBoolean("TAGS_TRIP", false)) {
                    return false;
                }

                break;

            case VEHICLE:
                // Vehicle, asset and driver tags require the ADMIN or WEB_ADMIN role; trip tags
                // need only their setting.
                if(UserManager.getUserRole() != UserType.ADMIN && UserManager.getUserRole() != UserType.WEB_ADMIN) {
                    return false;
                }

                if(!AppSettings.getInstance().getBoolean("TAGS_VEHICLE", false)) {
                    return false;
                }

                break;

            case ASSET:
                if(UserManager.getUserRole() != UserType.ADMIN && UserManager.getUserRole() != UserType.WEB_ADMIN) {
                    return false;
                }

                if(!AppSettings.getInstance().getBoolean("TAGS_ASSET", false)) {
                    return false;
                }

                break;

            case DRIVER:
                if(UserManager.getUserRole() != UserType.ADMIN && UserManager.getUserRole() != UserType.WEB_ADMIN) {
                    return false;
                }

                if(!AppSettings.getInstance().getBoolean("TAGS_DRIVER", false)) {
                    return false;
                }

                break;
        }

        long lastTagSync = AppPreferences.getInstance().getLong(entityType.getTypeKey() + "_TAG_LAST_FETCH_TIME", 0);
        return (System.currentTimeMillis() - lastTagSync) > (60 * 60 * 1000 * 24);

    }

    /**
     * Excluded types count as complete so that they do not hold back allTypesFetched.
     */
    public boolean isFetchComplete(EntityType entityType) {
        switch (entityType) {
            case TRIP:
                if(!AppSettings.getInstance().getBoolean("TAGS_TRIP", false)) {
                    return true;
                }

                break;

            case VEHICLE:
                if(UserManager.getUserRole() != UserType.ADMIN && UserManager.getUserRole() != UserType.WEB_ADMIN) {
                    return true;
                }

                if(!AppSettings.getInstance().getBoolean("TAGS_VEHICLE", false)) {
                    return true;
                }

                break;

            case ASSET:
                if(UserManager.getUserRole() != UserType.ADMIN && UserManager.getUserRole() != UserType.WEB_ADMIN) {
                    return true;
                }

                if(!AppSettings.getInstance().getBoolean("TAGS_ASSET", false)) {
                    return true;
                }

                break;

            case DRIVER:
                if(UserManager.getUserRole() != UserType.ADMIN && UserManager.getUserRole() != UserType.WEB_ADMIN) {
                    return true;
                }

                if(!AppSettings.getInstance().getBoolean("TAGS_DRIVER", false)) {
                    return true;
                }

                break;
        }

        // A missing total (-1) means incomplete. For example, total 340 with 340 fetched gives
        // true, while the paging state of 1000 and -1 gives false.
        int total = AppPreferences.getInstance().getInt(entityType.getTypeKey() + "_TAG_TOTAL_COUNT", -1);
        int downloaded = AppPreferences.getInstance().getInt(entityType.getTypeKey() + "_TAG_FETCHED_COUNT", -1);
        return (total != -1 && total <= downloaded);

    }

    /**
     * Each queued handler receives the message that ends the sync: what 0 with a
     * CommunicationException on failure, or what 1 on success. The message is delivered by calling
     * handleMessage directly.
     */
    public void fetchTags(CommunicationHandler inHandler) {

        if(inHandler != null) {
            // The handler is added before the in-progress check so that a caller arriving mid-sync
            // is still answered when that sync ends.
            callbacks.add(inHandler);
        }

        if(syncInProgress) {
            FileLogger.error("TagManager", "Tag call is already in progress.");
            return;
        }

        // When offline, every queued handler gets what 0 with code -101, and syncInProgress stays
        // false.
        if(!NetworkUtils.isConnected()) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = new CommunicationException(-101, BaseApplication.getAppContext().getString(R.string.no_network_msg));
            for(Object callback : callbacks) {
                ((CommunicationHandler)callback).handleMessage(msg);
            }

            this.callbacks.clear();
            return;
        }

        // With TAGS_TAGS off, the call fails with code 403 and the stored tags are left as they
        // are.
        if(AppSettings.getInstance().getBoolean("TAGS_TAGS", false)) {
            syncInProgress = true;
        } else {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = new CommunicationException(403, "View access missing");
            for(Object callback : callbacks) {
                ((CommunicationHandler)callback).handleMessage(msg);
            }

            this.callbacks.clear();
            return;
        }

        // Each enabled type is queued when it is incomplete or stale, in the order trip, vehicle,
        // asset, driver; disabled types lose their stored rows.
        final ArrayList<String> typeKeys = new ArrayList<>();
        if(AppSettings.getInstance().getBoolean("TAGS_TRIP", false)) {
            if(!isFetchComplete(EntityType.TRIP) || shouldFetch(EntityType.TRIP)) {
                typeKeys.add(EntityType.TRIP.getTypeKey());
            }
        } else {
            DatabaseManager.getInstance().delete(Tag.class, "TYPE='" + EntityType.TRIP.getTypeKey() + "'");
        }

        // Non-admin roles lose all vehicle, asset and driver tags, which matches the role rule in
        // shouldFetch.
        if(UserManager.getUserRole() != UserType.ADMIN && UserManager.getUserRole() != UserType.WEB_ADMIN) {
            DatabaseManager.getInstance().delete(Tag.class, "TYPE='" + EntityType.VEHICLE.getTypeKey() + "'");
            DatabaseManager.getInstance().delete(Tag.class, "TYPE='" + EntityType.ASSET.getTypeKey() + "'");
            DatabaseManager.getInstance().delete(Tag.class, "TYPE='" + EntityType.DRIVER.getTypeKey() + "'");
        } else {
            if(AppSettings.getInstance().getBoolean("TAGS_VEHICLE", false)) {
                if(!isFetchComplete(EntityType.VEHICLE) || shouldFetch(EntityType.VEHICLE)) {
                    typeKeys.add(EntityType.VEHICLE.getTypeKey());
                }
            } else {
                DatabaseManager.getInstance().delete(Tag.class, "TYPE='" + EntityType.VEHICLE.getTypeKey() + "'");
            }

            if(AppSettings.getInstance().getBoolean("TAGS_ASSET", false)) {
                if(!isFetchComplete(EntityType.ASSET) || shouldFetch(EntityType.ASSET)) {
                    typeKeys.add(EntityType.ASSET.getTypeKey());
                }
            } else {
                DatabaseManager.getInstance().delete(Tag.class, "TYPE='" + EntityType.ASSET.getTypeKey() + "'");
            }

            if(AppSettings.getInstance().getBoolean("TAGS_DRIVER", false)) {
                if(!isFetchComplete(EntityType.DRIVER) || shouldFetch(EntityType.DRIVER)) {
                    typeKeys.add(EntityType.DRIVER.getTypeKey());
                }
            } else {
                DatabaseManager.getInstance().delete(Tag.class, "TYPE='" + EntityType.DRIVER.getTypeKey() + "'");
            }
        }

        // Having nothing to fetch counts as success, so handlers get what 1.
        if(typeKeys.isEmpty()) {
            FileLogger.error("TagManager", "None of the tag type enabled.");
            Message msg = new Message();
            msg.what = 1;
            for(Object callback : callbacks) {
                ((CommunicationHandler)callback).handleMessage(msg);
            }

            this.callbacks.clear();
            syncInProgress = false;
            return;
        }

        // Reset before the handler is built, because each success increments it to choose the next
        // type.
        typeIndex = 0;
        syncHandler = new CommunicationHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // A failure in any type ends the whole sync, and the remaining types are not
                    // fetched.
                    case 0:
                        syncInProgress = false;
                        for(Object callback : callbacks) {
                            ((CommunicationHandler)callback).handleMessage(msg);
                        }

                        callbacks.clear();
                        break;

                    case 1:
                        // A success message arrives here only after a type's last page. For
                        // example, with three types, indexes 1 and 2 start the next chains and the
                        // third success notifies the callers.
                        typeIndex++;
                        if(typeIndex < typeKeys.size()) {
                            startFetchTask(typeKeys.get(typeIndex), syncHandler);
                        } else {
                            syncInProgress = false;
                            for(Object callback : callbacks) {
                                ((CommunicationHandler)callback).handleMessage(msg);
                            }

                            callbacks.clear();
                        }
                        break;
                }
            }
        };

        startFetchTask(typeKeys.get(0), syncHandler);
    }

    /**
     * Clears the saved counts and times for all four types, so the next fetchTags treats each
     * enabled type as both incomplete and stale; stored rows stay until a fetch replaces them.
     */
    public void resetAllForSync() {
        FileLogger.debug("TagManager", "resetTagForSync called.");
        resetForSync(EntityType.VEHICLE);
        resetForSync(EntityType.ASSET);
        resetForSync(EntityType.TRIP);
        resetForSync(EntityType.DRIVER);
    }

    public void resetForSync(EntityType entityType) {
        FileLogger.debug("TagManager", "resetTagForSync called for : " + entityType.getTypeKey());
        AppPreferences.getInstance().remove(entityType.getTypeKey() + "_TAG_TOTAL_COUNT");
        AppPreferences.getInstance().remove(entityType.getTypeKey() + "_TAG_FETCHED_COUNT");
        AppPreferences.getInstance().remove(entityType.getTypeKey() + "_TAG_LAST_FETCH_TIME");
    }
}
