/*
 * Supplies timezones for a selector from two sources started by one load call. One is a database
 * query of cached TimeZoneInfo rows ordered by NAME, and the other is a
 * FleetUserTimezoneListCommTask request. Each result that arrives overwrites the timezones field
 * and calls pendingCallback.onLoaded, so a caller can be notified twice, once for the cache and
 * once for the download. getData then makes sure the selected timezone is in the list and sorts it
 * by name.
 */
package com.evvivan.smartfleet.ui.fragments.admin;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserTimezoneListCommTask;
import com.evvivan.smartfleet.dbobjects.TimeZoneInfo;

import app.AppNavigator;
import app.BaseApplication;
import app.fetch.SelectorHelper;
import app.fetch.SelectorSource;

import database.DataQueryListener;
import database.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimezonesBottomSheetDataProvider implements SelectorSource
{
    private TimeZoneInfo selectedTimezone;
    private List timezones;
    private FleetUserTimezoneListCommTask timezoneTask;
    /**
     * Set only after the database query is issued and cleared only by the request handler, so it
     * guards both sources together.
     */
    private boolean loading;
    private Callback pendingCallback;

    public TimezonesBottomSheetDataProvider(TimeZoneInfo selectedTimezone) {
        this.selectedTimezone = selectedTimezone;
    }

    @Override
    public int getViewType() {
        return SelectorHelper.defaultViewType(this);
    }

    @Override
    public void load(Callback callback) {
        // Stored before the guard, so a call made during a running request moves its result to the
        // latest callback.
        pendingCallback = callback;
        if (loading) return;

        // Load the timezones cached in database

        DatabaseManager.getInstance()
                .query(TimeZoneInfo.class, null, "NAME",
                        new DataQueryListener()
                        {
                            // Query errors and empty results are ignored; the server request alone
                            // then decides whether the caller sees success or error.
                            @Override
                            public void onQueryError(Exception ex) {
                            }

                            @Override
                            public void onQueryEmpty() {
                            }

                            @SuppressWarnings("unchecked")
                            @Override
                            public void onQueryResult(ArrayList tzinfo) {
                                if (tzinfo != null && tzinfo.size() > 0) {
                                    timezones = tzinfo;
                                    // The cache result notifies the caller through runOnUiThread.
                                    AppNavigator.getInstance().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pendingCallback.onLoaded();
                                        }
                                    });
                                }
                            }
                        }
                );

        // From here on, repeated load calls start neither a second query nor a second request
        // until the handler finishes.
        loading = true;
        timezoneTask = new FleetUserTimezoneListCommTask(new CommunicationHandler()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: /* error */
                        // A cached list already stored stays in timezones even though the caller
                        // is told of an error.
                        pendingCallback.onError();
                        loading = false;
                        break;
                    case 1: /* success */

                        // Replace the cached timezones with the downloaded list
                        timezones = timezoneTask.getTimezoneList();
                        // Sort the list by timezone name
                        Collections.sort(timezones, new Comparator() {
                            public int compareByName(TimeZoneInfo arg0, TimeZoneInfo arg1) {
                                // compareTo is case-sensitive here, unlike the role and group
                                // lists, so "Zulu" sorts before "america".
                                return arg0.getName().compareTo(arg1.getName());
                            }

                            @Override
                            public int compare(Object arg0, Object arg1) {
                                return compareByName((TimeZoneInfo) arg0, (TimeZoneInfo) arg1);
                            }
                        });
                        pendingCallback.onLoaded();
                        loading = false;
                        break;
                }
            }
        });

        CommunicationService.getInstance().enqueue(timezoneTask);
    }

    @Override
    public boolean needsLoad() {
        // Unlike the other providers, no setting is checked; only a null or empty list triggers a
        // load.
        return timezones == null || timezones.isEmpty();
    }

    @Override
    public String getLoadingMessage() {
        return BaseApplication.getAppContext().getString(R.string.edit_driver_loading_timezones);
    }

    @Override
    public String getErrorMessage() {
        return BaseApplication.getAppContext().getString(R.string.edit_vehicle_driver_loading_error);
    }

    @Override
    public List getData() {
        // Before any data arrives, a one-element list with the selected timezone is returned; with
        // no selection either, null is returned.
        if (timezones == null && selectedTimezone != null) {
            // Nothing loaded yet: return only the selected timezone
            ArrayList data = new ArrayList();
            data.add(selectedTimezone);
            return data;
        }
        if (timezones != null) {
            // Make sure the selected timezone is part of the list
            if (selectedTimezone != null && !timezones.contains(selectedTimezone)) {
                timezones.add(selectedTimezone);
            }
            // Sort the list by timezone name
            Collections.sort(timezones, new Comparator()
            {
                public int compareByName(TimeZoneInfo arg0, TimeZoneInfo arg1) {
                    return arg0.getName().compareTo(arg1.getName());
                }

                @Override
                public int compare(Object arg0, Object arg1) {
                    return compareByName((TimeZoneInfo) arg0, (TimeZoneInfo) arg1);
                }
            });
        }
        return timezones;
    }

    /**
     * Takes effect on the next getData call; a timezone added for the previous selection stays in
     * the list.
     */
    public void setSelectedTimezone(TimeZoneInfo selectedTimezone) {
        this.selectedTimezone = selectedTimezone;
    }
}
