/*
 * Feeds an autocomplete dropdown with vehicle suggestions fetched from a server search task. The
 * adapter's filter runs performFiltering on the filter's worker thread and calls
 * fetchAutoCompleteResults. That method posts a CamVehicleSearchCommTask onto a new HandlerThread,
 * enqueues it with CommunicationService, and waits on a shared lock for up to 20 seconds for the
 * task's callback. publishResults then replaces the results list, which getCount, getItem and
 * getView read. The query text, joined vehicle ids and include flag given to the constructor are
 * sent unchanged with every search.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.cloud;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.safetyCam.CamVehicleSearchCommTask;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CamVehicleAutoCompleteAdapter extends ArrayAdapter<CamVehicleAutoCompleteAdapter.VehicleSearchResult> {

    private final String logTag = "CamVehicleAutoCompleteAdapter";
    /**
     * The filter thread waits on this monitor and the task callback notifies it. The replied flag
     * is read and written only while it is held.
     */
    private final Object lock = new Object();
    /**
     * Stays null until the first non-empty publish, and getCount reports 0 until then.
     */
    private List<VehicleSearchResult> results;
    /**
     * Assigned inside the posted runnable and read back in its own callback to collect the
     * vehicles.
     */
    private CamVehicleSearchCommTask searchTask;
    private final String queryText;
    private final String vehicleIds;
    private final boolean includeFlag;

    public CamVehicleAutoCompleteAdapter(List<String> vehicleIds, String queryText, boolean includeFlag) {
        // super.getView fills vs_list_vehicle_name with the item's toString; getView then
        // overwrites that text with the vehicle name.
        super(BaseApplication.getAppContext(), R.layout.vehicle_search_list_item, R.id.vs_list_vehicle_name);
        this.queryText = queryText;
        this.includeFlag = includeFlag;
        // Example: ["12", "34"] becomes "12,34". A null or empty list is stored as null.
        this.vehicleIds = (vehicleIds == null || vehicleIds.isEmpty()) ? null : vehicleIds.stream().map(String::valueOf)
                .collect(Collectors.joining(","));
    }

    // Runs the search on a background looper and blocks the calling filter thread until it answers or times out.
    private List<VehicleSearchResult> fetchAutoCompleteResults(final String query) {

        if (!NetworkUtils.isNetworkAvailable()) {
            FileLogger.warn(logTag, "No internet connection, no autocomplete suggestions.");
            // Returns null rather than an empty list; performFiltering turns that into count 0, so
            // publishResults invalidates the data set.
            return null;
        }
        final List<VehicleSearchResult> found = new ArrayList<>();
        // A one-element array lets the anonymous callback set a flag captured from this method.
        final boolean[] replied = {false};
        // Each query starts its own looper thread, which is quit after the wait ends.
        final HandlerThread handlerThread = new HandlerThread("CamVehicleAutoComplete");
        handlerThread.start();
        Handler thisHandler = new Handler(handlerThread.getLooper());
        thisHandler.post(new Runnable() {
            @Override
            public void run() {
                searchTask = new CamVehicleSearchCommTask(query, queryText, vehicleIds, includeFlag,
                        new CommunicationHandler() {

                            @Override
                            public void handleMessage(Message msg) {

                                // Only what == 1 adds results; any other code still reaches the
                                // notify below, so the waiter is released with an empty list.
                                if (msg.what == 1) {
                                    List<VehicleSearchResult> list = searchTask.getCamVehicles();
                                    if (list != null) {
                                        found.addAll(list);
                                    }
                                }
                                synchronized (lock) {
                                    FileLogger.debug(logTag, "fetchAutoCompleteResults queue task call notify lock.");
                                    // The flag is set before notifyAll so that a reply arriving
                                    // before the waiter reaches wait() is still seen.
                                    replied[0] = true;
                                    lock.notifyAll();
                                }
                            }

                        });
                CommunicationService.getInstance().enqueue(searchTask);
            }

        });

        synchronized (lock) {
            try {
                FileLogger.debug(logTag, "fetchAutoCompleteResults queue task wait lock");
                // If the reply came first, the wait is skipped. Otherwise it is capped at 20000
                // ms, and on timeout whatever found holds is returned, possibly empty.
                if (!replied[0]) {
                    lock.wait(20000);
                }
            } catch (InterruptedException e) {
                FileLogger.debug(logTag, "fetchAutoCompleteResults queue task wait interrupted");
                // Restores the interrupt status that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }
        handlerThread.quit();
        return found;
    }

    @Override
    public int getCount() {
        return results == null ? 0 : results.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof VehicleSearchResult) {
                    return ((VehicleSearchResult) resultValue).vehicleName;
                } else {
                    return super.convertResultToString(resultValue);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<VehicleSearchResult> suggestions = fetchAutoCompleteResults(
                        constraint == null ? null : constraint.toString());
                filterResults.values = suggestions;
                filterResults.count = suggestions == null ? 0 : suggestions.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a non-empty result replaces the list. An empty or failed search keeps the
                // previous list and just invalidates the view.
                if (results != null && results.count > 0) {
                    CamVehicleAutoCompleteAdapter.this.results = (List<VehicleSearchResult>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = super.getView(position, convertView, parent);
        VehicleSearchResult result = getItem(position);
        // The group label is made visible on every bind, whatever state a recycled view had.
        v.findViewById(R.id.vs_list_group_name).setVisibility(View.VISIBLE);
        TextView vehicleName = v.findViewById(R.id.vs_list_vehicle_name);
        vehicleName.setText(result.vehicleName);
        TextView groupName = v.findViewById(R.id.vs_list_group_name);
        // A blank group name is shown as "--".
        groupName.setText(AppUtils.isBlankString(result.groupName) ? "--" : result.groupName);
        ImageView iconImageView = v.findViewById(R.id.vs_vehicle_ic);
        iconImageView.setImageResource(R.drawable.lm_ic_car);
        return v;
    }

    @Override
    public VehicleSearchResult getItem(int position) {
        // Reads the filtered list held here, not ArrayAdapter's own storage, which super.getView
        // also reaches through this override.
        return results.get(position);
    }

    /**
     * Gson-mapped search row. Note that safetyCamId is read from the JSON key "safetyCamid".
     */
    public static final class VehicleSearchResult implements Serializable {

        @SerializedName("vehicleId")
        public String vehicleId;

        @SerializedName("vehicleName")
        public String vehicleName;

        @SerializedName("safetyCamid")
        public String safetyCamId;

        @SerializedName("serialNum")
        public String serialNum;

        @SerializedName("cameraType")
        public String cameraType;

        @SerializedName("groupName")
        public String groupName;

        @SerializedName("groupId")
        public String groupId;

        @SerializedName("deviceVendorId")
        public String deviceVendorId;

        @SerializedName("staticPairing")
        public boolean staticPairing;

        @SerializedName("videoPresent")
        public int videoPresent;

        @SerializedName("driverName")
        public String driverName;

        @SerializedName("requestedVideoName")
        public String requestedVideoName;

        @SerializedName("requesterId")
        public String requesterId;

        @SerializedName("requesterName")
        public String requesterName;

        @SerializedName("startTime")
        public Long startTime;

        @SerializedName("endTime")
        public Long endTime;

        @SerializedName("updatedAt")
        public String updatedAt;

    }
}
