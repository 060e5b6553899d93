/*
 * Receives the tags chosen in the bottom sheet picker for one trip and sends them to the server
 * when they differ from the trip's current tags. The selection is checked against the tag feature
 * switch and the per-object limit, then compared with the trip's tags regardless of order. It is
 * then expanded into one TagSubmitRequest per id in the trip's tripId. The trip itself is updated
 * later by TagSubmitResponseHandler, which receives this listener and the new list.
 */
package com.evvivan.smartfleet.ui.fragments.trip;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.tag.TagTripCommTask;
import com.evvivan.smartfleet.dbobjects.Tag;
import com.evvivan.smartfleet.dbobjects.Trip;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.pojo.TagSubmitRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Implement {@link BottomSheetPicker.SelectionListener} for {@link Trip} object
 */
class TripTagSelectionListener implements BottomSheetPicker.SelectionListener {
    final TripsFragment fragment;
    final Trip trip;

    TripTagSelectionListener(TripsFragment fragment, Trip trip) {
        this.fragment = fragment;
        this.trip = trip;
    }

    @Override
    public void onSelected(List selectedItems) {
        // check if tags enabled
        if (!TripListHelper.isTagsEnabled()) {
            FileLogger.logWarning("TripsFragment", "Tags are disabled don't send any request to server.");
            return;
        }

        ArrayList tagList;
        if (selectedItems == null || selectedItems.isEmpty()) {
            // An empty or null selection becomes an empty list, so removing every tag from a trip
            // that had some is still submitted.
            tagList = new ArrayList();
        } else {

            // check if max count is valid.
            if (selectedItems.size() > AppSettings.getInstance().getInt("tags.allowed.per.object", 5)) {
                final String errorMsg = String.format(Locale.US, BaseApplication.getAppContext().getString(R.string.trips_tag_max_limit),
                        AppSettings.getInstance().getInt("tags.allowed.per.object", 5));
                AppNavigator.getInstance().showDialogText(BaseApplication.getAppContext().getString(R.string.trips_tag_max_limit_title), errorMsg);
                return;
            }

            tagList = new ArrayList<>(selectedItems);
        }

        if (trip.tags == null) {
            trip.tags = new ArrayList();
        }

        // check if something changed
        List currentList = trip.tags.stream().sorted().collect(Collectors.toList());
        List changedList = (List) tagList.stream().sorted().collect(Collectors.toList());

        if (currentList.equals(changedList)) {
            // if no change return
            return;
        }

        // issue request for every trip id
        String[] tripIds = trip.tripId.split(",");
        ArrayList trips = new ArrayList<>();
        for (String tid : tripIds) {
            trips.add(new TagSubmitRequest(tid, (List<String>) (tagList.stream().map(tag -> ((Tag) tag).getId()).collect(Collectors.toList()))));
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showDialog(R.string.error, R.string.no_network_msg);
            return;
        } else {
            AppNavigator.getInstance().showProgress(R.string.trips_tag_submit_msg);
            CommunicationService.getInstance().enqueue(new TagTripCommTask(trips, new TagSubmitResponseHandler(this, tagList)));
        }
    }
}
