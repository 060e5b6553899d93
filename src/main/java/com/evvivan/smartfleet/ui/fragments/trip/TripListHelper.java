/*
 * Merges a vehicle's back-to-back trips and fills the views of a trip list row and its event
 * cells. mergeTrips sorts a copy of the trips by end time, walks neighbouring pairs, hands each
 * qualifying pair to combineTrips, and sorts the result newest first. bindTripRow fills a row: it
 * builds the address text with formatAddress, decides the tag icon with isTagsEnabled, and fills
 * three summary slots through bindSummaryField. bindSummaryField formats numbers with
 * createDecimalFormat and units with smallLightText. bindEventCount fills a single event cell. All
 * methods are static and read shared settings from the SettingsCache and AppPreferences singletons
 * and colours from the BaseApplication context.
 */
package com.evvivan.smartfleet.ui.fragments.trip;

import org.joda.time.DateTime;
import org.joda.time.base.AbstractDateTime;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Trip;
import com.evvivan.smartfleet.dbobjects.TripEvent;
import com.evvivan.smartfleet.ui.widget.CustomFontSpan;
import com.evvivan.smartfleet.ui.widget.TripListDivider;
import com.evvivan.smartfleet.utility.FontFamily;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.TripMetric;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Helper methods to bind events and trip views in {@link TripListAdapter}
 */
class TripListHelper {
    /**
     * Merges consecutive trips of the same vehicle on the same day that are at most 10 minutes apart
     *
     * @param tripList list of all trips
     * @return list of merged trips, sorted by end time descending, or null if the list is null or empty
     */
    static ArrayList mergeTrips(List tripList) {
        // A null or empty input gives null, not an empty list, so callers must check for null
        // before using the result.
        if(tripList != null && !tripList.isEmpty()) {
            // Sort trips by end time, ascending
            ArrayList newTripList = new ArrayList<>(tripList);
            // The sort works on a copy, so the caller's list keeps its order. Only neighbours are
            // compared below, so sorting by end time puts trips that are close in time next to
            // each other. Collections.sort is stable, so trips with equal end times keep their
            // input order.
            Collections.sort(newTripList, new Comparator<Trip>() {
                public int compare(Trip t1, Trip t2) {
                    return Long.compare(t1.tripEndTime, t2.tripEndTime);
                }
            });
            // The list shrinks by one on each merge, and i is stepped back so the merged trip is
            // tested again against its new neighbour. Example: three trips A, B and C on one day,
            // each 5 minutes apart. A and B merge at index 0, i goes to -1 and then back to 0, and
            // A+B then merges with C.
            for(int i = 0; i < newTripList.size(); i++) {
                Trip trip_prev = (Trip) newTripList.get(i);

                // The last element has no later neighbour, so it is only kept as it is.
                if(i < newTripList.size() - 1) {
                    Trip trip_next = (Trip) newTripList.get(i + 1);
                    // DateTime(long) reads the millisecond timestamp in the default time zone, so
                    // the day boundaries used below follow the device zone.
                    AbstractDateTime startPrevDay = new DateTime(trip_prev.tripStartTime);
                    AbstractDateTime endPrevDay = new DateTime(trip_prev.tripEndTime);
                    AbstractDateTime startDay = new DateTime(trip_next.tripStartTime);
                    AbstractDateTime endDay = new DateTime(trip_next.tripEndTime);
                    // A merge needs all four timestamps, both starts and both ends, to give the
                    // same getDayOfYear() value. A single trip whose start and end differ here is never
                    // merged with anything.
                    if(startPrevDay.getDayOfYear() == endPrevDay.getDayOfYear() &&
                            startPrevDay.getDayOfYear() == startDay.getDayOfYear() &&
                            startDay.getDayOfYear() == endDay.getDayOfYear()) {
                        // Not merge the trips if vehicle doesn't match
                        if(trip_prev.vehicleId.equals(trip_next.vehicleId)) {
                            // The driver must match: both ids null, or equal. If only one side is
                            // null, the trips are not merged. The nested checks that follow also
                            // need an equal vehicle name. When VIOLATION_FIRST_MOVE_FORWARD is on,
                            // both ranks must be equal and not 1. The gap, next start minus
                            // previous end, must be at most 600000 ms (10 minutes). A gap of
                            // exactly 10:00 merges, 10:01 does not, and an overlap gives a
                            // negative gap that passes.
                            if((trip_prev.driverId == null && trip_next.driverId == null) ||
                                    trip_prev.driverId != null && trip_prev.driverId.equals(trip_next.driverId)) {
                                // not merging the trips if vehicle name is not same
                                if(trip_prev.vehicleName.equals(trip_next.vehicleName)) {
                                    // if violation is enabled, check if both trips have same rank
                                    // if they are different, don't merge
                                    if(!SettingsCache.getInstance().getBoolean("VIOLATION_FIRST_MOVE_FORWARD", false) ||
                                            (trip_prev.getRank() == trip_next.getRank()) && trip_prev.getRank() != 1) {
                                        // If there is a time-gap of more than 10 minute not merge the trips
                                        if((trip_next.tripStartTime - trip_prev.tripEndTime) <= 600000L) {
                                            // Tags must both be null, or both non-null with equal
                                            // size and equal contents. A null list and an empty
                                            // list count as different.
                                            if((trip_prev.tags == null && trip_next.tags == null) ||
                                                    (trip_prev.tags != null && trip_next.tags != null
                                                            && trip_prev.tags.size() == trip_next.tags.size() && trip_prev.tags.equals(trip_next.tags))) {
                                                // All the conditions are matched, merge both trips into one
                                                Trip trip = combineTrips(trip_prev, trip_next);
                                                // The later element is removed first, so index i
                                                // still points at the earlier trip. Removing i first
                                                // would shift the next trip down and remove the
                                                // wrong one.
                                                newTripList.remove(i + 1);
                                                newTripList.remove(i);
                                                // The merged trip takes the later trip's end time,
                                                // which is not less than the earlier trip's, so
                                                // putting it at i keeps the list sorted ascending
                                                // for the rest of the walk.
                                                newTripList.add(i, trip);
                                                // This undoes the loop's i++ so the merged trip at i
                                                // is paired with the element that is now at i + 1.
                                                --i;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Sort the trips again by descending order
            Collections.sort(newTripList, new Comparator<Trip>() {
                public int compare(Trip t1, Trip t2) {
                    // t2 is compared before t1, so the trip that ended most recently comes first
                    // in the returned list.
                    return Long.compare(t2.tripEndTime, t1.tripEndTime);
                }
            });
            // The result is a new list, separate from the one passed in. Trips that were never
            // merged are the same objects as in the input.
            return newTripList;
        } else {
            return null;
        }
    }

    /**
     * Combines two consecutive trips into a single trip
     *
     * @param trip_prev the earlier trip
     * @param trip_next the later trip
     * @return the combined trip
     */
    private static Trip combineTrips(Trip trip_prev, Trip trip_next) {
        // Both trips are dereferenced on every line below, so null fails here with a clear
        // message.
        if(trip_prev == null || trip_next == null) {
            throw new NullPointerException("Trip can't be null");
        }

        // The result is a fresh Trip. Any field not assigned below keeps whatever the Trip
        // constructor gives it.
        Trip trip = new Trip();

        /** Settings for first trip */
        trip.tripId = trip_prev.tripId + "," + trip_next.tripId;
        // The tripId above joins both ids with a comma, so repeated merges build lists such as
        // "a,b" and then "a,b,c". Vehicle, name and driver come from the earlier trip; mergeTrips
        // only merges trips where these already match.
        trip.vehicleId = trip_prev.vehicleId;
        trip.vehicleName = trip_prev.vehicleName;
        trip.driverId = trip_prev.driverId;
        // Start time, landmark, address and coordinates all come from the earlier trip, which
        // starts the combined journey.
        trip.tripStartTime = trip_prev.tripStartTime;
        trip.tsLandmarkName = trip_prev.tsLandmarkName;
        trip.tripStartAddress = trip_prev.tripStartAddress;
        trip.tripStartLatitude = trip_prev.tripStartLatitude;
        trip.tripStartLongitude = trip_prev.tripStartLongitude;
        trip.tsLandmarkName = trip_prev.tsLandmarkName;

        /** Settings for second trip */
        trip.tripEndTime = trip_next.tripEndTime;
        // End data comes from the later trip, so the combined trip ends when the later one ends.
        // mergeTrips relies on this to keep its list ordered.
        trip.teLandmarkName = trip_next.teLandmarkName;
        trip.tripEndAddress = trip_next.tripEndAddress;
        trip.tripEndLatitude = trip_next.tripEndLatitude;
        trip.tripEndLongitude = trip_next.tripEndLongitude;
        trip.teLandmarkName = trip_next.teLandmarkName;

        /** Sum values of both objs and assign to final trip */
        trip.tripDistance = trip_prev.tripDistance + trip_next.tripDistance;
        // Event counters are summed. Nothing limits the totals here.
        trip.overSpeedCount = trip_prev.overSpeedCount + trip_next.overSpeedCount;
        trip.hardBreakingCount = trip_prev.hardBreakingCount + trip_next.hardBreakingCount;
        trip.hardCoreBrakingCount = trip_prev.hardCoreBrakingCount + trip_next.hardCoreBrakingCount;
        trip.hardAccelerationCount = trip_prev.hardAccelerationCount + trip_next.hardAccelerationCount;
        trip.collisionDetectionCount = trip_prev.collisionDetectionCount + trip_next.collisionDetectionCount;

        trip.mobileEventCallMade = trip_prev.mobileEventCallMade + trip_next.mobileEventCallMade;
        trip.callMadeDuration = trip_prev.callMadeDuration + trip_next.callMadeDuration;
        trip.mobileEventCallReceived = trip_prev.mobileEventCallReceived + trip_next.mobileEventCallReceived;
        trip.callReceivedDuration = trip_prev.callReceivedDuration + trip_next.callReceivedDuration;
        trip.mobileEventSmsSent = trip_prev.mobileEventSmsSent + trip_next.mobileEventSmsSent;
        trip.idlingCount = trip_prev.idlingCount + trip_next.idlingCount;
        // Idle time is joined as text with "#", so a three-way merge holds the three values as
        // "x#y#z", not a total.
        trip.tripIdleTime = trip_prev.tripIdleTime + "#" + trip_next.tripIdleTime;

        // Maximum speed is the larger of the two, not a sum.
        trip.maxSpeed = Math.max(trip_prev.maxSpeed, trip_next.maxSpeed);
        // Trip keys are joined with "#" in the same way as idle time.
        trip.tripKeys = trip_prev.tripKeys + "#" + trip_next.tripKeys;

        // Tags are taken from the earlier trip only. mergeTrips merges only trips whose tags are
        // equal.
        trip.tags = trip_prev.tags;

        // Recalculate average speed based on total distance and total driving time.
        long diff = (trip_prev.tripEndTime - trip_prev.tripStartTime) + (trip_next.tripEndTime - trip_next.tripStartTime);
        // Driving time is the sum of both trip durations, so the gap between the trips is not
        // counted. Integer division by 1000 drops partial seconds.
        long driving_sec = diff / 1000L;
        // Idle seconds of both trips are taken out, so the average covers only moving time.
        driving_sec -= (trip_prev.getIdleSeconds() + trip_next.getIdleSeconds());
        // If no driving time is left (zero or less), hours is 0, which avoids a division by zero
        // on the next line.
        double driving_hours = driving_sec > 0 ? ((double) driving_sec / (3600.0)) : 0;
        // Worked example: distance 30, durations 20 and 25 minutes (2700 s), idle 300 s. That
        // leaves 2400 s, or 0.667 h, so 30 / 0.667 = 45 before Utils.convertSpeed. With zero hours
        // the average is 0.0.
        trip.avgSpeed = Utils.convertSpeed(driving_hours > 0 ? (trip.tripDistance / driving_hours) : 0.0);

        trip.corneringEventCount = trip_prev.corneringEventCount + trip_next.corneringEventCount;

        // Null is kept only when both trips are null, so the SEAT_BELT field still shows "--" for
        // such a merge.
        if(trip_prev.driverSeatBeltPercentage == null && trip_next.driverSeatBeltPercentage == null) {
            trip.driverSeatBeltPercentage = null;
        } else {
            // A missing percentage counts as 0. Example: 80 and null gives (80 + 0) * 100 / 200 =
            // 40.
            int a = trip_prev.driverSeatBeltPercentage == null ? 0 : trip_prev.driverSeatBeltPercentage.intValue();
            int b = trip_next.driverSeatBeltPercentage == null ? 0 : trip_next.driverSeatBeltPercentage.intValue();
            // Average of both seat belt percentages
            a += b;
            // (a * 100) / 200 is the integer half of the sum, with fractions dropped. Example: 80
            // and 75 give 15500 / 200 = 77.
            trip.driverSeatBeltPercentage = (a * 100) / 200;
        }

        trip.callReceivedDuration = trip_prev.callReceivedDuration + trip_next.callReceivedDuration;
        trip.mobileEventCallReceived = trip_prev.mobileEventCallReceived + trip_next.mobileEventCallReceived;
        trip.callMadeDuration = trip_prev.callMadeDuration + trip_next.callMadeDuration;
        trip.mobileEventCallMade = trip_prev.mobileEventCallMade + trip_next.mobileEventCallMade;

        trip.mobileEventSmsSent = trip_prev.mobileEventSmsSent + trip_next.mobileEventSmsSent;
        // Merge the polyline values of both trips
        if(!Utils.isBlankString(trip_prev.polyline) || !Utils.isBlankString(trip_next.polyline)) {
            // If neither trip has a polyline, the merged trip's polyline is left as it was after
            // construction.
            ArrayList<LatLng> polyline = new ArrayList<>();

            if(!Utils.isBlankString(trip_prev.polyline)) {
                // The earlier trip's points are decoded first and the later trip's after them, so
                // the route stays in time order. The encoded line joins the last point of the
                // first trip straight to the first point of the second.
                polyline.addAll(PolyUtil.decode(trip_prev.polyline));
            }

            if(!Utils.isBlankString(trip_next.polyline)) {
                polyline.addAll(PolyUtil.decode(trip_next.polyline));
            }

            // encode values to polyline string
            trip.polyline = PolyUtil.encode(polyline);
        }
        return trip;
    }

    /**
     * Method to bind the event count for the trip
     *
     * @param eventView view holding the event count and name
     * @param eventType type of the event to show
     * @param trip      trip to take the count from
     */
    static void bindEventCount(View eventView, TripEvent.EventType eventType, Trip trip) {
        // Missing input is ignored silently, and the cell is left as it was.
        if(eventView == null || trip == null) {
            return;
        }

        // Both text views must exist in eventView. If either is missing, this fails at once.
        TextView eventCountView = (TextView) eventView
                .findViewById(R.id.trip_details_event_count);
        TextView eventIconView = (TextView) eventView
                .findViewById(R.id.trip_details_event_name);
        if(eventCountView == null || eventIconView == null) {
            throw new NullPointerException("eventCountView or eventIconView is null");
        }

        int count = 0;
        // eventType must not be null, because a switch on a null enum throws NullPointerException.
        switch(eventType) {
        case TRIP_SPEEDING_EVENT_TYPE:
            count = trip.overSpeedCount;
            eventIconView.setText("SPEED");
            eventIconView
                    .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.score_subscore_ic_speed, 0,
                            0);
            break;
        case TRIP_IDLING_EVENT_TYPE:
            count = trip.idlingCount;
            eventIconView.setText("IDLING");
            eventIconView
                    .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.score_subscore_ic_idle, 0,
                            0);
            break;
        case TRIP_HARD_ACCELERATION_EVENT_TYPE:
            count = trip.hardAccelerationCount;
            eventIconView.setText("ACCELS");
            eventIconView
                    .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.score_subscore_ic_accel,
                            0, 0);
            break;
        case TRIP_BREAKING_EVENT_TYPE:
        // Both braking types show the same total: ordinary and hardcore braking counts added
        // together.
        case TRIP_HARDCORE_BREAKING_EVENT_TYPE:
            count = trip.hardBreakingCount + trip.hardCoreBrakingCount;
            eventIconView.setText("BRAKE");
            eventIconView
                    .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.score_subscore_ic_break,
                            0, 0);
            break;
        case TRIP_CORNERING_EVENT_TYPE:
            count = trip.corneringEventCount;
            eventIconView.setText("CORNERING");
            eventIconView
                    .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.trips_event_cornering, 0,
                            0);
            break;
        case TRIP_CALL_MADE_EVENT_TYPE:
        // All three phone event types show one combined "Phone Usage" total of calls made, calls
        // received and SMS sent.
        case TRIP_CALL_RECEIVED_EVENT_TYPE:
        case TRIP_SMS_SENT_EVENT_TYPE:
            count = trip.mobileEventCallMade + trip.mobileEventCallReceived + trip.mobileEventSmsSent;
            eventIconView.setText("Phone Usage");
            eventIconView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.trips_event_dd, 0,
                    0);
            break;
        case TRIP_COLLISION_EVENT_TYPE:
            count = trip.collisionDetectionCount;
            eventIconView.setText("Collision");
            eventIconView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.trips_event_collision,
                    0, 0);
            break;
        // For any other type, count stays 0 and the label and icon are not touched, so the cell
        // keeps its previous label and shows a green "0".
        default:
            break;
        }

        // Colour bands: 0 to 2 is green, 3 to 5 is orange, above 5 is red. A negative count
        // matches no band and keeps the current text colour.
        if(count >= 0 && count <= 2) {
            eventCountView.setTextColor(androidx.core.content.ContextCompat
                    .getColor(BaseApplication.getAppContext(), R.color.trips_circle_bg_green));
        } else if(count > 2 && count <= 5) {
            eventCountView.setTextColor(androidx.core.content.ContextCompat
                    .getColor(BaseApplication.getAppContext(), R.color.trips_circle_bg_orange));
        } else if(count > 5) {
            eventCountView.setTextColor(androidx.core.content.ContextCompat
                    .getColor(BaseApplication.getAppContext(), R.color.trips_circle_bg_red));
        }

        // Joining the count with an empty string turns the int into text.
        eventCountView.setText(count + "");
    }

    /**
     * Method to bind the item view from trip provided
     *
     * @param view          the row view
     * @param trip          trip to show
     * @param highlightItem whether the row is shown as selected
     * @param onTripDetails whether the row is shown on the trip details screen
     * @param listener      receives clicks on the tag icon
     */
    static void bindTripRow(View view, final Trip trip, boolean highlightItem,
                            boolean onTripDetails, final TripListAdapter.TripActionListener listener) {
        // Only the data layout is checked. The other views looked up below are assumed to be in
        // the same layout and are dereferenced without checks.
        View dataLayout = view.findViewById(R.id.trip_list_View_data_layout);

        if(dataLayout == null) {
            throw new NullPointerException("Wrong View Passed");
        }

        TripListDivider divider = (TripListDivider) view.findViewById(R.id.trip_list_view_divider);

        TextView startAddress = (TextView) view.findViewById(R.id.trip_list_view_address_start);
        TextView endAddress = (TextView) view.findViewById(R.id.trip_list_view_address_end);
        TextView vehicle = (TextView) view.findViewById(R.id.trip_list_view_vehicle);

        View eventIndicator = view.findViewById(R.id.trip_list_event_indicator);

        // The indicator is reset first, so it reflects only this trip even if the view held
        // another trip before.
        eventIndicator.setVisibility(View.GONE);

        if(!onTripDetails) {
            // This total leaves out cornering and phone events, so a trip with only those events
            // shows no indicator. The indicator appears in the list only, never on the details
            // screen.
            int event = trip.overSpeedCount + trip.idlingCount + trip.hardBreakingCount + trip.hardAccelerationCount
                    + trip.hardCoreBrakingCount + trip.collisionDetectionCount;
            if(event > 0) {
                eventIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            // On the details screen, long start and end addresses can scroll inside their text
            // views.
            startAddress.setMovementMethod(new ScrollingMovementMethod());
            endAddress.setMovementMethod(new ScrollingMovementMethod());
        }

        // Selection sets the selected state of the layout and divider and tints the three icon
        // backgrounds with the accent colour. The else branch tints them with the disabled colour.
        if(highlightItem) {
            dataLayout.setSelected(true);
            UiUtils.setDrawableColor(view.findViewById(R.id.trip_list_view_address_start_img).getBackground(),
                    androidx.core.content.ContextCompat
                            .getColor(view.getContext(), R.color.color_accent));
            UiUtils.setDrawableColor(view.findViewById(R.id.trip_list_view_address_end_img).getBackground(),
                    androidx.core.content.ContextCompat
                            .getColor(view.getContext(), R.color.color_accent));
            UiUtils.setDrawableColor(view.findViewById(R.id.trip_list_view_vehicle_img).getBackground(),
                    androidx.core.content.ContextCompat
                            .getColor(view.getContext(), R.color.color_accent));
            divider.setSelected(true);
        } else {
            dataLayout.setSelected(false);
            UiUtils.setDrawableColor(view.findViewById(R.id.trip_list_view_address_start_img).getBackground(),
                    androidx.core.content.ContextCompat
                            .getColor(view.getContext(), R.color.btn_color_disabled));
            UiUtils.setDrawableColor(view.findViewById(R.id.trip_list_view_address_end_img).getBackground(),
                    androidx.core.content.ContextCompat
                            .getColor(view.getContext(), R.color.btn_color_disabled));
            UiUtils.setDrawableColor(view.findViewById(R.id.trip_list_view_vehicle_img).getBackground(),
                    androidx.core.content.ContextCompat
                            .getColor(view.getContext(), R.color.btn_color_disabled));
            divider.setSelected(false);
        }


        // Both times are read in the default time zone and are used only for the date and clock
        // labels below.
        DateTime startTimeUtc = new DateTime(trip.tripStartTime);
        DateTime endTimeUtc = new DateTime(trip.tripEndTime);

        startAddress.setText(formatAddress(trip.tsLandmarkName, trip.tripStartAddress));
        endAddress.setText(formatAddress(trip.teLandmarkName, trip.tripEndAddress));

        vehicle.setText(trip.vehicleName);

        // Setup tags view
        ImageView tagLabel = (ImageView) view.findViewById(R.id.trip_list_view_tag);
        TextView tagCount = (TextView) view.findViewById(R.id.trip_list_view_tag_count);
        // INVISIBLE hides the tag count but keeps its space, so the layout does not shift between
        // rows.
        if(trip.tags == null || trip.tags.isEmpty()) {
            tagCount.setVisibility(View.INVISIBLE);
        } else {
            tagCount.setVisibility(View.VISIBLE);
            tagCount.setText("" + trip.tags.size());
        }

        // When tags are off, the count hidden or shown just above is hidden again, so the setting
        // always wins over the tag count.
        if(isTagsEnabled()) {
            tagLabel.setVisibility(View.VISIBLE);
            tagLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        // The listener receives the clicked icon view and this row's trip. A null
                        // listener makes the click do nothing.
                        listener.onItemBound(view, trip);
                    }
                }
            });

        } else {
            tagCount.setVisibility(View.INVISIBLE);
            tagLabel.setVisibility(View.INVISIBLE);
        }


        TextView dateStart = (TextView) view.findViewById(R.id.trip_list_view_date_start);
        TextView dateEnd = (TextView) view.findViewById(R.id.trip_list_view_date_end);
        TextView timeStart = (TextView) view.findViewById(R.id.trip_list_view_time_start);
        TextView timeEnd = (TextView) view.findViewById(R.id.trip_list_view_time_end);
        // The start and end each get a date label and a clock-time label, formatted by Utils.
        dateStart.setText(Utils.formatDateAndTime(startTimeUtc, false, null));
        dateEnd.setText(Utils.formatDateAndTime(endTimeUtc, false, null));
        timeStart.setText(Utils.formatClockTime(startTimeUtc));
        timeEnd.setText(Utils.formatClockTime(endTimeUtc));

        // hide the view which is not used.
        if(onTripDetails) {
            // The map view is hidden on the details screen and shown in the list. INVISIBLE keeps
            // its space.
            view.findViewById(R.id.trip_list_view_map).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.trip_list_view_map).setVisibility(View.VISIBLE);

        }
        // Each of the three summary slots shows the metric whose id is stored in AppPreferences.
        // The defaults 0, 1 and 2 apply when nothing is stored.
        bindSummaryField(view.findViewById(R.id.trip_list_view_data1), trip,
                TripMetric.fromId(AppPreferences.getInstance()
                        .getInt("TRIP_SUMMARY_DEFAULT_FIELD_ONE", 0)));
        bindSummaryField(view.findViewById(R.id.trip_list_view_data2), trip,
                TripMetric.fromId(AppPreferences.getInstance()
                        .getInt("TRIP_SUMMARY_DEFAULT_FIELD_TWO", 1)));
        bindSummaryField(view.findViewById(R.id.trip_list_view_data3), trip,
                TripMetric.fromId(AppPreferences.getInstance()
                        .getInt("TRIP_SUMMARY_DEFAULT_FIELD_THREE", 2)));

        // The violation box is shown only in the list, and only when VIOLATION_FIRST_MOVE_FORWARD
        // is on.
        if(onTripDetails || !SettingsCache.getInstance().getBoolean("VIOLATION_FIRST_MOVE_FORWARD", false)) {
            view.findViewById(R.id.trip_list_fmf_violation_container).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.trip_list_fmf_violation_container).setVisibility(View.VISIBLE);

            TextView msgView = (TextView) view.findViewById(R.id.trip_list_fmf_violation_msg);
            TextView descView = (TextView) view.findViewById(R.id.trip_list_fmf_violation_desc);
            // Rank 0 means compliant, 1 violated, 2 pending, and any other value not applicable.
            // For ranks 0 and 1 both texts are shown. For the others the description is hidden and
            // its text is not reset.
            if(trip.getRank() == 0) {
                ((ImageView) view.findViewById(R.id.trip_list_fmf_violation_img)).setImageResource(R.drawable.ic_fmf_compliant);
                msgView.setText(R.string.trips_fmf_violation_none_msg);
                descView.setText(R.string.trips_fmf_violation_none_desc);
                msgView.setTextColor(Color.parseColor("#666666"));
                descView.setTextColor(Color.parseColor("#666666"));
                msgView.setVisibility(View.VISIBLE);
                descView.setVisibility(View.VISIBLE);
            } else if(trip.getRank() == 1) {
                ((ImageView) view.findViewById(R.id.trip_list_fmf_violation_img)).setImageResource(R.drawable.ic_fmf_violated);
                msgView.setText(R.string.trips_fmf_violation_msg);
                descView.setText(R.string.trips_fmf_violation_desc);
                msgView.setTextColor(Color.parseColor("#c9634b"));
                descView.setTextColor(Color.parseColor("#c9634b"));
                msgView.setVisibility(View.VISIBLE);
                descView.setVisibility(View.VISIBLE);
            } else if(trip.getRank() == 2) {
                ((ImageView) view.findViewById(R.id.trip_list_fmf_violation_img)).setImageResource(R.drawable.ic_fmf_processing);
                msgView.setText(R.string.trips_fmf_violation_pending_msg);
                msgView.setTextColor(Color.parseColor("#75777D"));
                descView.setTextColor(Color.parseColor("#75777D"));
                msgView.setVisibility(View.VISIBLE);
                descView.setVisibility(View.GONE);
            } else {
                ((ImageView) view.findViewById(R.id.trip_list_fmf_violation_img)).setImageResource(R.drawable.ic_fmf_violation_na);
                msgView.setText(R.string.trips_fmf_violation_na_msg);
                msgView.setTextColor(Color.parseColor("#75777D"));
                descView.setTextColor(Color.parseColor("#75777D"));
                msgView.setVisibility(View.VISIBLE);
                descView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Method to format the address with the landmark in bold and the address in grey
     *
     * @param landmark optional landmark shown in brackets
     * @param address  the address
     * @return the formatted text, or "--" if the address is blank
     */
    static SpannableStringBuilder formatAddress(String landmark, String address) {
        // A blank address gives "--" even when a landmark exists, so a landmark is never shown on
        // its own.
        if(Utils.isBlankString(address)) {
            return new SpannableStringBuilder("--");
        }

        // The landmark is styled with this bold font span and a colour span.
        CustomFontSpan medium = new CustomFontSpan(
                FontLoader.getFont(FontFamily.PROXIMANOVA_BOLD.getName()));

        SpannableStringBuilder ssb = new SpannableStringBuilder();

        ForegroundColorSpan black = new ForegroundColorSpan(androidx.core.content.ContextCompat
                .getColor(BaseApplication.getAppContext(), R.color.text_color));
        ForegroundColorSpan grey = new ForegroundColorSpan(Color.parseColor("#666666"));

        if(!Utils.isBlankString(landmark)) {
            // Example: landmark "Depot" and address "12 Main St" give "[Depot] - 12 Main St", with
            // the bracketed part bold in the text colour and the address in grey.
            landmark = "[" + landmark + "]";

            SpannableString ss1 = new SpannableString(landmark);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended after this part from taking on its
            // colour or font.
            ss1.setSpan(black, 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss1.setSpan(medium, 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(ss1);
        }

        if(!Utils.isBlankString(landmark) && !Utils.isBlankString(address)) {
            // The separator appears only when both parts are present.
            ssb.append(" - ");
        }

        if(!Utils.isBlankString(address)) {
            SpannableString ss2 = new SpannableString(address);
            // The address is always non-blank here because of the early return, so it is always
            // appended in grey.
            ss2.setSpan(grey, 0, ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(ss2);
        }

        return ssb;
    }

    /**
     * Creates a decimal format that rounds down
     *
     * @param format the pattern
     * @return the decimal format
     */
    static DecimalFormat createDecimalFormat(String format) {
        DecimalFormat decimalFormat = new DecimalFormat(format);
        // DOWN cuts off extra digits instead of rounding. "#0.0#" turns 12.349 into "12.34", and
        // "#0" turns 59.9 into "59".
        decimalFormat.setRoundingMode(RoundingMode.DOWN);
        return decimalFormat;
    }

    /**
     * Simple wrapper method to return smaller font-size spannable
     *
     * @param text the text
     * @return the spannable at half size
     */
    static SpannableString smallSizeText(String text) {
        // RelativeSizeSpan(0.5f) draws the text at half the size of the text around it.
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.5f);
        SpannableString ssb = new SpannableString(text);
        ssb.setSpan(sizeSpan, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Simple wrapper method to return smaller font size with lighter font color spannable
     *
     * @param text the text
     * @return the spannable at half size in the light text color
     */
    private static SpannableString smallLightText(String text) {
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.5f);
        // This applies the same half-size span plus the light text colour, and is used for unit
        // suffixes next to the values.
        ForegroundColorSpan lighter = new ForegroundColorSpan(androidx.core.content.ContextCompat
                .getColor(BaseApplication.getAppContext(), R.color.text_color_light));
        SpannableString ssb = new SpannableString(text);
        ssb.setSpan(sizeSpan, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(lighter, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Method to check if tagging should be enabled based on current settings
     *
     * @return boolean
     */
    static boolean isTagsEnabled() {
        // Check if its enabled
        if(!SettingsCache.getInstance().getBoolean("TAGS_TRIP", false)) {
            // Tagging needs TAGS_TRIP to be on. A missing setting counts as off.
            return false;
        }

        // check if it allows assign/unassign
        if(!SettingsCache.getInstance().getBoolean("TAGS_TRIP_UNASSIGN", false) &&
                !SettingsCache.getInstance().getBoolean("TAGS_TRIP_ASSIGN", false)) {
            // At least one of assign or unassign must also be allowed. Either one is enough.
            return false;
        }

        return true;
    }

    /**
     * Helper methods to bind the text and it value respectively
     *
     * @param view   the summary field view
     * @param trip   trip to take the value from
     * @param metric the {@link TripMetric} to bind
     */
    private static void bindSummaryField(View view, Trip trip, TripMetric metric) {
        ((TextView) view.findViewById(R.id.trip_list_view_item_title)).setText(metric.toString());
        // The title is set from the metric before the switch, so it is filled even for metrics the
        // switch does not handle.
        TextView data = ((TextView) view.findViewById(R.id.trip_list_view_item_data));

        switch(metric) {
        case DISTANCE:
            SpannableStringBuilder dis = new SpannableStringBuilder(
                    createDecimalFormat("#0.0#").format(trip.getDistance()));
            dis.append(smallLightText(Utils.getDistanceUnitShort()));
            data.setText(dis);
            break;
        case IDLE_TIME:
            // Worked example: 3725 s gives 1 h, 2 min and 5 s, shown as "1h2m5s". 3600 s shows
            // only "1h", because zero parts are left out.
            int idlingSec = trip.getIdleSeconds();
            int idlingHour = idlingSec / 3600;
            int idlingMin = (idlingSec % 3600) / 60;
            int idlingSecOnly = idlingSec % 60;
            SpannableStringBuilder idl = new SpannableStringBuilder();
            // Only a total of zero seconds shows "0s". Otherwise the text would be empty.
            if(idlingHour == 0 && idlingMin == 0 && idlingSecOnly == 0) {
                idl.append("0").append(smallLightText("s"));
            } else {
                if(idlingHour != 0) {
                    idl.append(Integer.toString(idlingHour)).append(smallLightText("h"));
                }
                if(idlingMin != 0) {
                    idl.append(Integer.toString(idlingMin)).append(smallLightText("m"));
                }
                if(idlingSecOnly != 0) {
                    idl.append(Integer.toString(idlingSecOnly)).append(smallLightText("s"));
                }
            }
            data.setText(idl);
            break;
        case AVERAGE_SPEED:
            SpannableStringBuilder avg = new SpannableStringBuilder(
                    createDecimalFormat("#0").format(trip.getAverageSpeed()));
            avg.append(smallLightText(Utils.getSpeedUnit()));
            data.setText(avg);
            break;
        case MAX_SPEED:
            SpannableStringBuilder max = new SpannableStringBuilder(createDecimalFormat("#0").format(trip.getMaxSpeed()));
            max.append(smallLightText(Utils.getSpeedUnit()));
            data.setText(max);
            break;
        case FUEL_CONSUMED:
            SpannableStringBuilder fuel = new SpannableStringBuilder(
                    createDecimalFormat("##0.0").format(trip.getFuelConsumed()));
            fuel.append(smallLightText(Utils.getFuelUnit()));
            data.setText(fuel);
            break;
        case EFFICIENCY:
            double eff = trip.getEfficiency();

            SpannableStringBuilder efficiency;

            // NaN or infinite efficiency shows " -- " with no unit suffix.
            if(Double.isNaN(eff) || Double.isInfinite(eff)) {
                efficiency = new SpannableStringBuilder(" -- ");
            } else {
                efficiency = new SpannableStringBuilder(
                        createDecimalFormat("##0.0").format(trip.getEfficiency()));
                efficiency.append(smallLightText(Utils.getEfficiencyUnit()));
            }
            data.setText(efficiency);
            break;
        case SEAT_BELT:
            // A null percentage, for example after merging two trips without one, shows "--" and
            // no "%".
            if(trip.driverSeatBeltPercentage == null) {
                data.setText("--");
            } else {
                SpannableStringBuilder seatBeltSSB = new SpannableStringBuilder(trip.driverSeatBeltPercentage + "");
                seatBeltSSB.append(smallLightText("%"));
                data.setText(seatBeltSSB);
            }
            break;
        case DISTRACTED_DRIVING:
            // This shows the same phone total as the Phone Usage cell. Locale.US keeps the digits
            // Western whatever the device locale.
            data.setText(String.format(Locale.US, "%d", (trip.mobileEventCallMade + trip.mobileEventCallReceived + trip.mobileEventSmsSent)));
            break;
        case CORNERING:
            data.setText(String.format(Locale.US, "%d", (trip.corneringEventCount)));
            break;
        // Any other metric leaves the value text unchanged while its title is still set above.
        default:
            break;
        }
    }

}
