/*
 * Shows the trips of a chosen date range as a list with a summary strip, plus a folding detail
 * panel with a map, markers and route for one selected trip. Loading runs initViews,
 * TripInfoCommTask, computeTripSummary and refreshTripList in that order. Selecting a row runs
 * onMapClicked, the event and GPS fetches, then refreshEventDetails, which opens the fold and
 * calls plotTripMarkers; that method picks plotRouteFromEvents, plotRouteFromPolyline or a plain
 * trail, all ending in drawRoute. The fields googleMap, selectedTrip, routeTrip and routeLoading
 * are shared by these steps and by async callbacks, which recheck them before touching views.
 */
package com.evvivan.smartfleet.ui.fragments.trip;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;
import app.calendar.CalendarPicker;
import app.calendar.DateClickListener;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
import com.evvivan.smartfleet.communication.commTasks.trips.FetchTripGpsCommTask;
import com.evvivan.smartfleet.communication.commTasks.trips.TripEventsCommTask;
import com.evvivan.smartfleet.communication.commTasks.trips.TripInfoCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.FirstMoveForwardRequest;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.GpsPoint;
import com.evvivan.smartfleet.dbobjects.Tag;
import com.evvivan.smartfleet.dbobjects.Trip;
import com.evvivan.smartfleet.dbobjects.TripEvent;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.FoldingLayout;
import com.evvivan.smartfleet.ui.widget.MyMap;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.EntityType;
import com.evvivan.smartfleet.utility.TripMetric;
import com.evvivan.smartfleet.utility.handlers.GMapV2Utility;
import com.evvivan.smartfleet.utility.handlers.RouteChunker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.PolyUtil;

import org.joda.time.DateTime;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import database.DatabaseManager;

/**
 * Fragment listing the trips of a date range, with a map based detail view of a selected trip.
 */
public class TripsFragment extends FleetBaseFragment
        implements View.OnClickListener, GoogleMap.InfoWindowAdapter, TripListAdapter.TripActionListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener,
        AbsListView.OnScrollListener, ClassCallback, OnMapReadyCallback, DateClickListener {

    /**
     * Trips retrieved from server
     */
    private List trips;

    /**
     * Trips with short trips combined together
     */
    private ArrayList combinedTrips;

    /**
     * Adapter of the trip list.
     */
    TripListAdapter tripsAdapter;

    /**
     * Distracted driving enabled?
     */
    private boolean distractedDrivingEnabled;

    /**
     * Cornering enabled?
     */
    private boolean corneringEnabled;

    /**
     * Collision Detection enabled?
     */
    private boolean collisionEnabled;

    /**
     * {@link AppSettings} speed unit
     */
    private String speedUnit;

    /**
     * {@link AppSettings} distance unit
     */
    private String distanceUnit;

    /**
     * {@link AppSettings} fuel unit
     */
    private String fuelUnit;

    /**
     * Tags enabled?
     */
    private boolean tagsEnabled;
    /**
     * Root of the inflated layout; its measured height is the denominator of the folding anchor
     * factor computed in animateDetailsFold.
     */
    private View rootView;

    /**
     * List view for all trips
     */
    private ListView tripsList;

    /**
     * Starting date of the trip search period
     */
    private DateTime startDate = null;

    /**
     * Ending date of the trip search period
     */
    private DateTime endDate = null;

    /**
     * Start date saved while a new date range is being picked.
     */
    private DateTime pendingStartDate = null;

    /**
     * End date saved while a new date range is being picked.
     */
    private DateTime pendingEndDate = null;

    /**
     * Trip summary for the set of retrieved trips
     */
    private View summaryView;

    /**
     * The date change view
     */
    private View dateSelectionWidget;

    /**
     * Initial headerView
     */
    private View headerView;

    /**
     * Start date picker view
     */
    private View startDatePicker;

    /**
     * End date picker view
     */
    private View endDatePicker;

    /**
     * Start date text view
     */
    private TextView startDateText;

    /**
     * End date text view
     */
    private TextView endDateText;

    /**
     * Represents total distance for the trips
     */
    private double totalDistance;

    /**
     * Represents total idle duration (in seconds) for the trips
     */
    private int totalIdleSeconds;

    /**
     * Represents average speed for the trips (only moving segment)
     */
    private double averageSpeed;

    /**
     * Represents maximum speed reached during the trips
     */
    private double maxSpeed;

    /**
     * Total fuel consumed for the trips
     */
    private double fuelConsumed;

    /**
     * Average fuel economy for all combined trips.
     */
    private double efficiency;

    /**
     * Average seat belt percentage for all combined trips.
     */
    private double seatBeltPercent;

    /**
     * Total count of cornering events for all combined trips.
     */
    private int corneringCount;

    /**
     * Total count of distracted driving events for all combined trips.
     */
    private int distractedDrivingCount;

    /**
     * Folding layout holding the trip details
     */
    FoldingLayout detailsFoldingLayout;

    /**
     * Details data view for various summaries
     */
    View detailsDataView;

    /**
     * Data view for event details
     */
    private View eventDataView;

    /**
     * Details map invalid data view
     */
    private View mapInvalidDataView;

    /**
     * Empty data layout to show progressbar or error message
     */
    private EmptyDataLayout emptyDataLayout;

    /**
     * Starting time stamp marker
     */
    private Marker startMarker;

    /**
     * Ending time stamp marker
     */
    private Marker endMarker;

    /**
     * Marker selected by user to show info view
     */
    private Marker selectedMarker;

    /**
     * Map of marker and event. Used to fetch the event for the info view
     */
    private final HashMap markerEvents = new HashMap<>();

    /**
     * Trip selected by user
     */
    Trip selectedTrip;

    /**
     * Height of the header, used as anchor of the folding layout
     */
    private int foldedHeight = -1;

    /**
     * Data section view
     */
    private View detailsSection;

    /**
     * Map of the selected trip
     */
    private MyMap mapView;

    /**
     * The google map
     */
    private GoogleMap googleMap;

    /**
     * Rebound button
     */
    private FloatingActionButton reboundButton;

    /**
     * Expand button
     */
    private FloatingActionButton expandButton;

    /**
     * Compass button
     */
    private ImageView compassButton;

    /**
     * Height of a single row in the list view
     */
    private float rowHeight;

    /**
     * Scale factor used for selecting focused trip on the list view
     */
    private float scrollScale = 0f;

    /**
     * Trip information CT
     */
    private TripInfoCommTask tripInfoTask;

    /**
     * Trip events CT
     */
    private TripEventsCommTask eventsTask;

    /**
     * Trip GPS data CT
     */
    private FetchTripGpsCommTask gpsTask;

    /**
     * Tag selector popup window
     */
    private BottomSheetPicker tagSelectorPopup;

    /**
     * Height of data section
     */
    private int dataSectionHeight;

    /**
     * Date picker widget
     */
    private CalendarPicker datePicker;

    /**
     * Currently highlighted position of the list
     */
    private int highlightedPosition = -1;

    /**
     * Anchor factor of the folding layout
     */
    private float anchorFactor = -1f;

    /**
     * Is any animation in progress
     */
    boolean animating = false;

    /**
     * Is summary hidden for date picker
     */
    boolean summaryHiddenForPicker = false;

    /**
     * The boundary of the route
     */
    private LatLngBounds.Builder routeBounds;

    /**
     * Id of a preselected vehicle, if any
     */
    private String vehicleId = null;

    /**
     * Is route loading currently
     */
    private boolean routeLoading = false;

    /**
     * Trip of the latest outstanding route snap request
     */
    private Trip routeTrip = null;

    /**
     * Is date picker animating currently
     */
    private boolean dateAnimating = false;

    /**
     * Is compass pending to be shown
     */
    private boolean compassPendingShow = false;

    /**
     * Highlight the current position in the list item.
     *
     * @param pos position to highlight
     */
    private void highlightPosition(int pos) {
        // Returning early keeps repeated scroll callbacks that land on the same row from rebinding
        // it again and again.
        if (pos == highlightedPosition) {
            return;
        }

        if (tripsAdapter != null) {
            tripsAdapter.setSelectedPosition(pos);
        }

        if (highlightedPosition != pos) {
            // Only the previously highlighted row and the new one are rebound, by handing each
            // visible child back to the adapter's getView. This avoids refreshing the whole list.
            // A previous row that has scrolled out of view is not touched, because it is bound
            // again when it reappears.
            int first = tripsList.getFirstVisiblePosition();
            int last = tripsList.getLastVisiblePosition();

            if (highlightedPosition >= first && highlightedPosition <= last) {
                View item = tripsList.getChildAt(highlightedPosition - first);
                tripsList.getAdapter().getView(highlightedPosition, item, tripsList);
            }

            // A pos of -1, which ListView.pointToPosition returns when no row lies under the
            // point, clears the adapter's selection and rebinds only the old row.
            if (pos >= 0) {
                View item = tripsList.getChildAt(pos - first);
                tripsList.getAdapter().getView(pos, item, tripsList);
            }

            this.highlightedPosition = pos;
        }
    }

    /**
     * Binds the specified metric to the provided view.
     *
     * @param v      the view to bind data
     * @param metric the metric to bind
     */
    private void bindSummaryField(View v, TripMetric metric) {
        // Expects v to be a summary cell containing the three trip_list_view_item views. The icon,
        // title, colours and value are overwritten on every call, so the same cell can switch to
        // another metric when the summary preferences change. The values come from the totals
        // filled by computeTripSummary.
        ImageView icView = (ImageView) v.findViewById(R.id.trip_list_view_item_ic);
        TextView titleView = (TextView) v.findViewById(R.id.trip_list_view_item_title);
        TextView dataView = (TextView) v.findViewById(R.id.trip_list_view_item_data);

        dataView.setTextColor(Color.WHITE);
        titleView.setTextColor(Color.WHITE);
        titleView.setText(metric.toString());
        icView.setVisibility(View.VISIBLE);

        switch (metric) {
            case DISTANCE:
                icView.setImageResource(R.drawable.trips_ic_summary_distance);
                SpannableStringBuilder span = new SpannableStringBuilder(TripListHelper.createDecimalFormat("#0.0#").format(totalDistance));
                span.append(TripListHelper.smallSizeText(AppUtils.getDistanceUnitShort()));
                dataView.setText(span);
                break;
            case IDLE_TIME:
                icView.setImageResource(R.drawable.trips_ic_summary_idle);
                // Idle seconds are split into hours, minutes and seconds, and zero parts are left
                // out: 3725 s gives 1, 2 and 5 and reads "1h2m5s", 3600 s reads "1h", and 0 s
                // reads "0s".
                final int hourAmount = totalIdleSeconds / 60 / 60;
                final int minuteAmount = totalIdleSeconds % 3600 / 60;
                final int secondAmount = totalIdleSeconds % 60;
                span = new SpannableStringBuilder();
                if (hourAmount == 0 && minuteAmount == 0 && secondAmount == 0) {
                    span.append("0").append(TripListHelper.smallSizeText("s"));
                } else {
                    if (hourAmount != 0) {
                        span.append(String.valueOf(hourAmount)).append(TripListHelper.smallSizeText("h"));
                    }

                    if (minuteAmount != 0) {
                        span.append(String.valueOf(minuteAmount)).append(TripListHelper.smallSizeText("m"));
                    }

                    if (secondAmount != 0) {
                        span.append(String.valueOf(secondAmount)).append(TripListHelper.smallSizeText("s"));
                    }
                }
                dataView.setText(span);
                break;
            case AVERAGE_SPEED:
                icView.setImageResource(R.drawable.trips_ic_summary_speed_avg);
                span = new SpannableStringBuilder(TripListHelper.createDecimalFormat("#0").format(averageSpeed));
                span.append(TripListHelper.smallSizeText(AppUtils.getSpeedUnit()));
                dataView.setText(span);
                break;
            case MAX_SPEED:
                icView.setImageResource(R.drawable.trips_ic_summary_speed_max);
                span = new SpannableStringBuilder(TripListHelper.createDecimalFormat("#0").format(maxSpeed));
                span.append(TripListHelper.smallSizeText(AppUtils.getSpeedUnit()));
                dataView.setText(span);
                break;
            case FUEL_CONSUMED:
                icView.setImageResource(R.drawable.trips_ic_summary_efficiency);
                span = new SpannableStringBuilder(TripListHelper.createDecimalFormat("##0.0").format(fuelConsumed));
                span.append(TripListHelper.smallSizeText(AppUtils.getFuelUnit()));
                dataView.setText(span);
                break;
            case EFFICIENCY:
                icView.setImageResource(R.drawable.trips_ic_summary_efficiency);
                // Efficiency stays 0 when no fuel was consumed; NaN and infinity are guarded as
                // well, and all three cases show " -- " instead of a number.
                if (efficiency == 0 || Double.isNaN(efficiency) || Double.isInfinite(efficiency)) {
                    span = new SpannableStringBuilder(" -- ");
                } else {
                    span = new SpannableStringBuilder(TripListHelper.createDecimalFormat("##0.0").format(efficiency));
                    span.append(TripListHelper.smallSizeText(AppUtils.getEfficiencyUnit()));
                }

                dataView.setText(span);
                break;
            case DISTRACTED_DRIVING:
                icView.setImageResource(R.drawable.trips_ic_summary_dd);
                dataView.setText(new SpannableStringBuilder(distractedDrivingCount + ""));
                break;
            case SEAT_BELT:
                icView.setImageResource(R.drawable.trips_ic_summary_seatbelt);
                // -1 is the value computeTripSummary leaves when no trip reported a seat belt
                // percentage, so the cell shows " -- " rather than 0%.
                if (seatBeltPercent == -1) {
                    span = new SpannableStringBuilder(" -- ");
                } else {
                    // The average is printed with Java's default double string form, for example
                    // 92.5 or 90.0, not through a decimal format like the other fields.
                    span = new SpannableStringBuilder(seatBeltPercent + "");
                    span.append(TripListHelper.smallSizeText("%"));
                }
                dataView.setText(span);
                break;
            case CORNERING:
                icView.setImageResource(R.drawable.trips_ic_summary_cornering);
                dataView.setText(new SpannableStringBuilder(corneringCount + ""));
                break;
            default:
                break;
        }
    }

    /**
     * Show the date picker widget.
     *
     * @param start true if start date picker, false for end date picker
     */
    private void showDatePicker(boolean start) {
        // hide the summary widget
        if (summaryView.getVisibility() == View.VISIBLE) {
            summaryHiddenForPicker = true;
            summaryView.setVisibility(View.GONE);
        }

        DateTime minDate;
        DateTime maxDate;
        if (start) {
            // The start picker allows today and the 89 days before it, a 90-day window that
            // matches the bounds given to datePicker.setup in onCreateView.
            minDate = DateTime.now().minusDays(89);
            maxDate = DateTime.now();
            startDatePicker.setSelected(true);
            endDatePicker.setSelected(false);
        } else {
            // startDate must be non-null here; onDateSelected sets it before opening the end
            // picker, and onCreateView sets a default range. The end picker runs from startDate to
            // startDate.plusDays(6), and when maxDate.isAfterNow() holds the upper bound becomes DateTime.now(),
            // the start picker's upper bound.
            maxDate = this.startDate.plusDays(6);
            minDate = this.startDate;
            if (maxDate.isAfterNow()) {
                maxDate = DateTime.now();
            }
            endDatePicker.setSelected(true);
            startDatePicker.setSelected(false);
        }

        // The current start and end dates are passed to the calendar; endDate is null while the
        // end picker is open after a new start was picked.
        datePicker.show(dateSelectionWidget, this.startDate, this.endDate, minDate, maxDate);
    }

    /**
     * Animates the details fold open or closed.
     *
     * @param open true for open action, false for close action.
     */
    private void animateDetailsFold(final boolean open) {
        // A fold factor of 0 is fully open and 1 is fully folded, so a request whose target is
        // already reached starts no animation and changes no flags.
        float from = detailsFoldingLayout.getFoldFactor();

        if (open && from == 0f || !open && from == 1f) {
            return;
        }

        // foldedHeight and anchorFactor are measured on the first animation, once the header and
        // root view are laid out; for example a 200 px header inside a 2000 px root gives an
        // anchor factor of 0.1. Both keep their first values afterwards.
        if (foldedHeight == -1) {
            foldedHeight = headerView.getHeight();
        }

        if (anchorFactor == -1f) {
            anchorFactor = (float) foldedHeight / rootView.getHeight();
            detailsFoldingLayout.setAnchorFactor(anchorFactor);
        }

        final ArrayList animatorsList = new ArrayList<>();
        ObjectAnimator fold;
        ObjectAnimator opacity;
        ObjectAnimator translate;

        // Opening makes the panel visible, unfolds and fades it in and slides the header up by its
        // own height; closing reverses all three, and the panel is set GONE only when the close
        // animation ends.
        if (open) {
            detailsFoldingLayout.setVisibility(View.VISIBLE);
            fold = ObjectAnimator.ofFloat(detailsFoldingLayout, "foldFactor", from, 0f);
            opacity = ObjectAnimator.ofFloat(detailsFoldingLayout, "alpha", 0f, 1f);
            translate = ObjectAnimator.ofFloat(headerView, "translationY", 0f, -foldedHeight);
        } else {
            fold = ObjectAnimator.ofFloat(detailsFoldingLayout, "foldFactor", from, 1f);
            opacity = ObjectAnimator.ofFloat(detailsFoldingLayout, "alpha", 1f, 0f);
            translate = ObjectAnimator.ofFloat(headerView, "translationY", -foldedHeight, 0f);
        }

        animatorsList.add(fold);
        animatorsList.add(opacity);
        animatorsList.add(translate);

        AnimatorSet availabilityAnimatorSet = new AnimatorSet();
        // All three animators run together over 1000 ms with a linear interpolator, so fold, fade
        // and header slide stay in step.
        availabilityAnimatorSet.setDuration(1000);
        availabilityAnimatorSet.setInterpolator(new LinearInterpolator());
        availabilityAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The animating flag makes onItemClicked, onMapClicked, onItemBound and
                // onReturnedToForeground ignore input while the panel moves. Starting the fold
                // also hides the progress indicator that onMapClicked showed.
                animating = true;
                AppNavigator.getInstance().hideProgress();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!open) {
                    detailsFoldingLayout.setVisibility(View.GONE);
                } else {
                    // The map is asked to lay out again once the panel is fully open, and the data
                    // section height is captured the first time for toggleMapExpand and
                    // closeDetails.
                    if (mapView != null) {
                        mapView.requestLayout();
                    }
                    if (dataSectionHeight <= 0) {
                        dataSectionHeight = detailsSection.getHeight();
                    }
                }
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // NON USED
            }
        });
        availabilityAnimatorSet.playTogether(animatorsList);
        availabilityAnimatorSet.start();
    }

    /**
     * Refreshes the detail data view, event data view and data section view.
     */
    private void refreshEventDetails() {
        // Async handlers can call this after the activity is gone, and then nothing is bound.
        if (getActivity() == null) {
            return;
        }

        // Any open tag picker is dismissed before the details of a trip are shown.
        if (tagSelectorPopup != null) {
            tagSelectorPopup.dismiss();
            tagSelectorPopup = null;
        }

        // Resetting to fully folded makes sure the later animateDetailsFold(true) is not skipped,
        // so its start hides the progress indicator and the panel unfolds again even when it was
        // already open for another trip.
        detailsFoldingLayout.setFoldFactor(1f);
        // Markers of the previously shown trip are forgotten here; plotTripMarkers later clears
        // the map and adds the new ones.
        markerEvents.clear();
        startMarker = endMarker = null;

        // bind summary data
        TripListHelper.bindTripRow(detailsDataView, selectedTrip, true, true, this);

        // bind event details
        TripListHelper.bindEventCount(eventDataView.findViewById(R.id.trip_details_event_accel), TripEvent.EventType.TRIP_HARD_ACCELERATION_EVENT_TYPE,
                selectedTrip);
        TripListHelper.bindEventCount(eventDataView.findViewById(R.id.trip_details_event_braking), TripEvent.EventType.TRIP_BREAKING_EVENT_TYPE, selectedTrip);
        TripListHelper.bindEventCount(eventDataView.findViewById(R.id.trip_details_event_speed), TripEvent.EventType.TRIP_SPEEDING_EVENT_TYPE, selectedTrip);
        TripListHelper.bindEventCount(eventDataView.findViewById(R.id.trip_details_event_idling), TripEvent.EventType.TRIP_IDLING_EVENT_TYPE, selectedTrip);

        // Cornering, distracted driving and collision rows are shown only when their feature flag,
        // read in onCreateView and updated in onClass, is on; otherwise the row is hidden and not
        // bound.
        if (corneringEnabled) {
            eventDataView.findViewById(R.id.trip_details_event_cornering).setVisibility(View.VISIBLE);
            TripListHelper.bindEventCount(eventDataView.findViewById(R.id.trip_details_event_cornering), TripEvent.EventType.TRIP_CORNERING_EVENT_TYPE,
                    selectedTrip);
        } else {
            eventDataView.findViewById(R.id.trip_details_event_cornering).setVisibility(View.GONE);
        }

        if (distractedDrivingEnabled) {
            eventDataView.findViewById(R.id.trip_details_event_dd).setVisibility(View.VISIBLE);
            TripListHelper.bindEventCount(eventDataView.findViewById(R.id.trip_details_event_dd), TripEvent.EventType.TRIP_CALL_MADE_EVENT_TYPE, selectedTrip);
        } else {
            eventDataView.findViewById(R.id.trip_details_event_dd).setVisibility(View.GONE);
        }

        if (collisionEnabled) {
            eventDataView.findViewById(R.id.trip_details_event_collision).setVisibility(View.VISIBLE);
            TripListHelper.bindEventCount(eventDataView.findViewById(R.id.trip_details_event_collision), TripEvent.EventType.TRIP_COLLISION_EVENT_TYPE,
                    selectedTrip);
        } else {
            eventDataView.findViewById(R.id.trip_details_event_collision).setVisibility(View.GONE);
        }

        // The map is shown only when the trip has both a start and an end location. Otherwise the
        // invalid-data view replaces it, the map buttons are hidden and the panel opens without
        // plotting markers or a route.
        if (selectedTrip.hasStartLocation() && selectedTrip.hasEndLocation()) {
            mapInvalidDataView.setVisibility(View.GONE);
            mapView.setVisibility(View.VISIBLE);

            reboundButton.show();
            expandButton.setImageResource(R.drawable.fab_ic_expand);
            expandButton.setExpanded(false);
            expandButton.show();

            // googleMap is null after closeDetails, so each selection requests the map again
            // through mapView.getMapAsync(this); onMapReady assigns googleMap once it arrives.
            if (googleMap == null) {
                mapView.getMapAsync(this);

                // wait for map to load
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // check again later instead of blocking the main thread until the map is loaded
                        if (googleMap == null) {
                            if (mapView != null) {
                                mapView.postDelayed(this, 10);
                            }
                            return;
                        }
                        animateDetailsFold(true);
                        plotTripMarkers();
                    }
                }, 10);
            } else {
                animateDetailsFold(true);
                plotTripMarkers();
            }
        } else {
            mapView.setVisibility(View.GONE);
            mapInvalidDataView.setVisibility(View.VISIBLE);

            reboundButton.hide();
            expandButton.hide();

            animateDetailsFold(true);
        }
    }

    /**
     * Updates the trip date labels
     */
    private void updateDateLabels() {
        // A null date shows an empty label, which happens for the end date while the end picker is
        // open after a new start pick.
        if (startDate == null) {
            startDateText.setText("");
        } else {
            // Dates are shown as abbreviated month and two-digit day, without the year.
            CharSequence dateFmt = DateFormat.format("MMM dd", startDate.toDate());
            startDateText.setText(dateFmt);
        }

        if (endDate == null) {
            endDateText.setText("");
        } else {
            CharSequence dateFmt = DateFormat.format("MMM dd", endDate.toDate());
            endDateText.setText(dateFmt);
        }
    }

    /**
     * Adjust the google map camera bounds when map is in details view.
     */
    private void fitRouteBounds() {
        // routeBounds is null until plotTripMarkers has run for a trip, so a rebound tap or an
        // expand before that moves nothing.
        if (routeBounds == null) {
            return;
        }

        try {
            if (googleMap != null) {
                // The bounds are applied with 80 px of padding between the route and the map
                // edges.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(routeBounds.build(), 80));
            }
            // The compass is updated only after onCameraMove has made it visible.
            if (compassButton.getVisibility() == View.VISIBLE) {
                GMapV2Utility.updateCompass(googleMap, compassButton, false);
            }
        } catch (Exception ex) {
            FileLogger.logError("TripsFragment", "Error while adjusting map bounds.", ex);
        }
    }

    /**
     * Compute the trip summary for all retrieved trips.
     */
    private void computeTripSummary() {

        // Every total is reset first, so repeated calls after a reload or a unit change do not add
        // to old values.
        totalDistance = averageSpeed = maxSpeed = fuelConsumed = efficiency = 0;
        // seatBeltPercent starts at -1, meaning no data, and becomes a running sum only once a
        // trip has a non-null percentage.
        seatBeltPercent = -1;
        corneringCount = distractedDrivingCount = totalIdleSeconds = 0;
        int seatBeltTrips = 0;

        long totalDuration = 0;
        if (trips != null) {

            for (Trip trip : (List<Trip>) trips) {
                totalDistance += trip.getDistance();
                totalIdleSeconds += trip.getIdleSeconds();
                // Start and end times are divided by 1000 so the trip duration is in seconds, the
                // same unit as the idle seconds subtracted below.
                totalDuration += (trip.tripEndTime - trip.tripStartTime) / 1000;
                maxSpeed = Math.max(maxSpeed, trip.getMaxSpeed());
                fuelConsumed += trip.getFuelConsumed();
                if (trip.driverSeatBeltPercentage != null) {
                    if (seatBeltPercent == -1) {
                        seatBeltPercent = 0;
                    }
                    seatBeltPercent += trip.driverSeatBeltPercentage;
                    seatBeltTrips++;
                }
                corneringCount += trip.corneringEventCount;
                // Distracted driving counts calls made, calls received and SMS sent together into
                // one number.
                distractedDrivingCount += (trip.mobileEventCallMade + trip.mobileEventCallReceived + trip.mobileEventSmsSent);
            }

            // Average speed uses only moving time: 90 distance units over 7200 s with 1800 s idle
            // give 5400 s, that is 1.5 h, and 60 per hour before AppUtils.convertSpeed. Zero or
            // negative moving time gives a speed of 0 instead of dividing by zero.
            long movingDuration = totalDuration - totalIdleSeconds;
            averageSpeed = AppUtils.convertSpeed(movingDuration <= 0 ? 0 : totalDistance / (movingDuration / 3600.0));

            // The seat belt sum is divided by the number of trips that reported a value, not by
            // all trips: trips with 80 and 100 plus one without data give 90.
            if (seatBeltPercent >= 0 && seatBeltTrips > 0) {
                seatBeltPercent /= seatBeltTrips;
            }

            // Efficiency is distance per unit of fuel, for example 300 over 10 gives 30; with no
            // fuel consumed it stays 0 and the summary shows " -- ".
            if (fuelConsumed > 0) {
                efficiency = totalDistance / fuelConsumed;
            }
        }
    }

    /**
     * Plots the polylines on the google map view.
     *
     * @param points to be plotted on the map.
     */
    private void drawRoute(List points) {
        // Requires routeBounds created by plotTripMarkers: each route point extends those bounds,
        // which already hold the markers, before the camera is fitted to them.
        PolylineOptions options = new PolylineOptions();
        // route color from resources
        options.color(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent));
        options.startCap(new RoundCap());
        options.endCap(new RoundCap());
        // The list is cast to LatLng, so callers must pass LatLng elements, such as decoded
        // polylines, snapped chunks or the trail built in plotTripMarkers.
        for (LatLng chunk : (List<LatLng>) points) {
            options.add(chunk);
            routeBounds.include(chunk);
        }

        // Without a map the line is not added, but the bounds still grow so a later rebound covers
        // the route points.
        if (googleMap != null) {
            googleMap.addPolyline(options);
        }

        fitRouteBounds();
    }

    /**
     * Toggles the map data from normal to expand and vice versa.
     */
    private void toggleMapExpand() {

        final ArrayList animatorsList = new ArrayList<>();
        // The data section height is measured here if the open animation has not stored it yet.
        if (dataSectionHeight <= 0) {
            dataSectionHeight = detailsSection.getHeight();
        }

        // The map counts as expanded only when it is exactly screen height. With a 2000 px screen
        // and a 600 px data section, expanding animates the map from 1400 to 2000 px and the
        // section from 600 to 0 px; collapsing runs both the other way.
        final boolean isExpanding = mapView.getHeight() != AppNavigator.getInstance().getScreenHeight();

        final int normalHeight = AppNavigator.getInstance().getScreenHeight() - dataSectionHeight;

        if (selectedMarker != null) {
            selectedMarker.hideInfoWindow();
        }

        ValueAnimator downMove;
        ValueAnimator upMove;

        if (isExpanding) {
            upMove = ValueAnimator.ofInt(dataSectionHeight, 0);
            downMove = ValueAnimator.ofInt(normalHeight, AppNavigator.getInstance().getScreenHeight());
        } else {
            upMove = ValueAnimator.ofInt(0, dataSectionHeight);
            downMove = ValueAnimator.ofInt(AppNavigator.getInstance().getScreenHeight(), normalHeight);
        }

        downMove.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (int) animation.getAnimatedValue();
                // Each frame writes the animated height into the layout params, and requestLayout
                // applies it.
                mapView.getLayoutParams().height = val;
                mapView.requestLayout();
            }
        });
        upMove.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (int) animation.getAnimatedValue();
                detailsSection.getLayoutParams().height = val;
                detailsSection.requestLayout();
            }
        });
        upMove.setInterpolator(new LinearInterpolator());
        downMove.setInterpolator(new LinearInterpolator());

        animatorsList.add(downMove);
        animatorsList.add(upMove);

        AnimatorSet availabilityAnimatorSet = new AnimatorSet();
        // Both height animators run together over 300 ms with linear interpolation, so the map
        // grows exactly as much as the section shrinks.
        availabilityAnimatorSet.setDuration(300);
        availabilityAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
                // Map gestures and the rebound button are disabled while the sizes change and
                // restored at the end, where the route is fitted again to the new map size.
                reboundButton.hide();
                if (googleMap != null) {
                    googleMap.getUiSettings().setAllGesturesEnabled(false);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                reboundButton.show();
                if (isExpanding) {
                    // The expand button's expanded state is what onMarkerClick reads to decide
                    // whether a marker tap recenters the map.
                    expandButton.setImageResource(R.drawable.fab_ic_collapse);
                    expandButton.setExpanded(true);
                } else {
                    expandButton.setImageResource(R.drawable.fab_ic_expand);
                    expandButton.setExpanded(false);
                }
                if (googleMap != null) {
                    googleMap.getUiSettings().setAllGesturesEnabled(true);
                }
                fitRouteBounds();
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // NON USED
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // NON USED
            }
        });
        availabilityAnimatorSet.playTogether(animatorsList);
        availabilityAnimatorSet.start();
    }

    /**
     * Refresh the information displaying in the list view.
     */
    private void refreshTripList() {
        // Callbacks from initViews and FirstMoveForwardRequest may arrive after the fragment lost
        // its activity; the list is then left untouched.
        if (getActivity() == null) {
            FileLogger.logWarning("TripsFragment", "feedDataToAdapter : activity is null returning");
            return;
        }
        AppNavigator.getInstance().hideProgress();
        // With the APP_COMBINE_SHORT_TRIPS preference on, the adapter shows combinedTrips, merged
        // here on demand when the load path has not already produced them.
        if (AppPreferences.getInstance().getBoolean("APP_COMBINE_SHORT_TRIPS", false)) {
            if (combinedTrips == null && trips != null) {
                combinedTrips = TripListHelper.mergeTrips(trips);
            }
            tripsAdapter.setTrips(combinedTrips);
        } else {
            tripsAdapter.setTrips(trips);
        }

        // The empty state is decided by the raw trips list, not the combined one. The three
        // summary slots are filled from their preference keys, with metric ids 0, 1 and 2 as
        // defaults.
        if (trips == null || trips.isEmpty()) {
            summaryView.setVisibility(View.GONE);
            emptyDataLayout.setVisibility(View.VISIBLE);
            emptyDataLayout.resetEmptyState();
        } else {
            emptyDataLayout.setVisibility(View.GONE);
            View view = summaryView.findViewById(R.id.trips_summary_data1);
            bindSummaryField(view, TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_ONE", 0)));
            view = summaryView.findViewById(R.id.trips_summary_data2);
            bindSummaryField(view, TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_TWO", 1)));
            view = summaryView.findViewById(R.id.trips_summary_data3);
            bindSummaryField(view, TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_THREE", 2)));
            summaryView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the marker options for an event, selecting the icon based on the event type.
     *
     * @param eventType EventType for which marker icon to be plotted.
     * @param point     Map point on which marker to be plotted.
     * @return the marker options, or null if the event type is disabled.
     */
    private MarkerOptions getMarkerOptions(final TripEvent.EventType eventType, final LatLng point) {
        // Returns null for cornering, collision and distracted driving events whose feature flag
        // is off, so plotTripMarkers adds no marker for them. Braking shares one icon for both
        // braking types, and an event type matched by no case keeps the map's default marker icon.
        final MarkerOptions options = new MarkerOptions().position(point);
        switch (eventType) {
            case TRIP_BREAKING_EVENT_TYPE:
            case TRIP_HARDCORE_BREAKING_EVENT_TYPE:
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.trips_ic_map_braking));
                break;
            case TRIP_CORNERING_EVENT_TYPE:
                if (!corneringEnabled) {
                    return null;
                }
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.trips_ic_map_cornering));
                break;
            case TRIP_COLLISION_EVENT_TYPE:
                if (!collisionEnabled) {
                    return null;
                }
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.trips_ic_map_collision));
                break;
            case TRIP_IDLING_EVENT_TYPE:
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.trips_ic_map_idling));
                break;
            case TRIP_HARD_ACCELERATION_EVENT_TYPE:
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.trips_ic_map_acceleration));
                break;
            case TRIP_SPEEDING_EVENT_TYPE:
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.trips_ic_map_speeding));
                break;
            case TRIP_CALL_MADE_EVENT_TYPE:
            case TRIP_CALL_RECEIVED_EVENT_TYPE:
            case TRIP_SMS_SENT_EVENT_TYPE:
                if (!distractedDrivingEnabled) {
                    return null;
                }
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.trips_ic_map_dd));
                break;
            default:
                break;
        }
        return options;
    }

    /**
     * Plot the trip marker on the google map.
     */
    private void plotTripMarkers() {

        // While a snap request for this trip is outstanding, a second plot would start another
        // request; that request's callback draws the route instead.
        if (routeLoading && routeTrip == selectedTrip) {
            return;
        }

        // The map is cleared before the null check on selectedTrip, so a missing selection leaves
        // an empty map.
        googleMap.clear();

        List<GpsPoint> pointList = new ArrayList<>();
        // A fresh bounds builder collects the start, event and end positions; drawRoute later adds
        // the route points to the same builder.
        routeBounds = new LatLngBounds.Builder();

        if (selectedTrip == null) {
            return;
        }

        // set start marker
        if (selectedTrip.hasStartLocation()) {
            // pointList gathers the start, event and end positions as GpsPoints for the
            // straight-line trail used when no GPS points or polyline exist.
            pointList.add(new GpsPoint(selectedTrip.serialNumber, selectedTrip.tripStartTime, selectedTrip.tripStartLatitude, selectedTrip.tripStartLongitude));

            LatLng start = new LatLng(selectedTrip.tripStartLatitude, selectedTrip.tripStartLongitude);
            MarkerOptions markerOption = new MarkerOptions().position(start).icon(BitmapDescriptorFactory.fromResource(R.drawable.trips_ic_map_start));
            startMarker = googleMap.addMarker(markerOption);
            routeBounds.include(start);
        }

        // set event makers
        if (selectedTrip.getEvents() != null && !selectedTrip.getEvents().isEmpty()) {

            // Events are sorted by timestamp in place, so the trip's own event list is reordered,
            // not a copy.
            Collections.sort(selectedTrip.getEvents(), new Comparator<TripEvent>() {
                @Override
                public int compare(TripEvent lhs, TripEvent rhs) {
                    return Long.compare(lhs.eventTimestamp, rhs.eventTimestamp);
                }
            });

            for (TripEvent event : (ArrayList<TripEvent>) selectedTrip.getEvents()) {
                // Only events with a fixQuality of 0 are plotted and included in the trail and
                // bounds; all other events are skipped entirely.
                if (event != null && event.fixQuality == 0) {
                    LatLng coordinate = new LatLng(event.lat, event.lon);

                    pointList.add(new GpsPoint(selectedTrip.serialNumber, event.eventTimestamp, coordinate.latitude, coordinate.longitude));
                    routeBounds.include(coordinate);

                    // A null option means the event type is disabled: its position still counts
                    // for the trail and bounds, but no marker is added and nothing is stored for
                    // the info window.
                    MarkerOptions markerOption = getMarkerOptions(event.getEventType(), coordinate);
                    if (markerOption == null) {
                        continue;
                    }
                    Marker marker = googleMap.addMarker(markerOption);
                    // getInfoWindow uses this map to find the event behind a tapped marker.
                    markerEvents.put(marker, event);
                }
            }
        }

        // set end marker
        if (selectedTrip.hasEndLocation()) {
            pointList.add(new GpsPoint(selectedTrip.serialNumber, selectedTrip.tripEndTime, selectedTrip.tripEndLatitude, selectedTrip.tripEndLongitude));

            LatLng end = new LatLng(selectedTrip.tripEndLatitude, selectedTrip.tripEndLongitude);
            MarkerOptions markerOption = new MarkerOptions().position(end).icon(BitmapDescriptorFactory.fromResource(R.drawable.trips_ic_map_end));
            endMarker = googleMap.addMarker(markerOption);
            routeBounds.include(end);
        }

        // plot route
        if (selectedTrip.tripDistance > 0d) {
            if (!selectedTrip.snappedToRoad || AppUtils.isBlankString(selectedTrip.polyline)) {
                if (selectedTrip.gpsPoints != null && !selectedTrip.gpsPoints.isEmpty()) {
                    plotRouteFromEvents(selectedTrip.gpsPoints);
                } else if (!AppUtils.isBlankString(selectedTrip.polyline)) {
                    plotRouteFromPolyline(selectedTrip.polyline);
                } else if (selectedTrip.hasStartLocation() && selectedTrip.hasEndLocation()) {
                    // draw line connecting start, events and end
                    Collections.sort(pointList, new Comparator<GpsPoint>() {
                        @Override
                        public int compare(GpsPoint lhs, GpsPoint rhs) {
                            return (int) (lhs.time - rhs.time);
                        }
                    });

                    List<LatLng> trailPoints = new ArrayList<>();
                    for (GpsPoint point : pointList) {
                        trailPoints.add(new LatLng(point.latitude, point.longitude));
                    }

                    plotRouteFromEvents(trailPoints);
                }
            } else {
                plotRouteFromPolyline(selectedTrip.polyline);
            }
        }
    }

    /**
     * Fetch GPS track of trip from server
     */
    private void fetchGpsTrack() {
        // The track is requested for the trip's vehicle between its start and end times. The
        // handler stores getTripGpsData() on the trip without checking msg.what, and a non-null
        // gpsPoints makes onMapClicked skip this fetch for the same trip later.
        gpsTask = new FetchTripGpsCommTask(selectedTrip.vehicleId, selectedTrip.tripStartTime, selectedTrip.tripEndTime, new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                AppNavigator.getInstance().hideProgress();

                // selectedTrip is null when the details were closed before the reply arrived; the
                // result is then dropped and nothing is refreshed.
                if (selectedTrip == null) {
                    return;
                }

                selectedTrip.gpsPoints = gpsTask.getTripGpsData();
                // mapView is null after onDestroyView, so a late reply does not rebind views that
                // no longer exist.
                if (mapView != null) {
                    refreshEventDetails();
                }
            }
        });
        CommunicationService.getInstance().enqueue(gpsTask);
    }

    /**
     * Hide the date picker widget
     */
    private void hideDatePicker(boolean animate) {
        // If the range is incomplete, as when a new start was picked but no end, the range saved
        // in onDateSelected is restored. For example, after picking a new start, closing the end
        // picker puts the earlier start and end back and updates the labels; no reload happens.
        if (this.startDate == null || this.endDate == null) {
            startDate = pendingStartDate;
            endDate = pendingEndDate;
            updateDateLabels();
        }

        if (summaryHiddenForPicker) {
            summaryHiddenForPicker = false;
            summaryView.setVisibility(View.VISIBLE);
        }

        startDatePicker.setSelected(false);
        endDatePicker.setSelected(false);
        // The pending dates are cleared on every close, so the next start pick saves the range
        // current at that time.
        pendingStartDate = pendingEndDate = null;

        // Without animation the widget is hidden at once, which is how onPause closes it.
        if (animate) {
            datePicker.hideView(dateSelectionWidget, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    dateAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dateAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // NON USED
                }
            });
        } else {
            dateSelectionWidget.setVisibility(View.GONE);
        }
    }

    /**
     * Close/hides the details view and set the selected trip references to null.
     */
    private void closeDetails() {
        // The fold-close animation is started first; the map and the selection are cleared while
        // it runs.
        animateDetailsFold(false);

        if (googleMap != null) {
            googleMap.setOnCameraMoveStartedListener(null);
            googleMap.setOnCameraMoveListener(null);
            googleMap.clear();
            // Pending snap-to-road handlers check googleMap and stop drawing once it is null.
            googleMap = null;
        }

        markerEvents.clear();
        startMarker = endMarker = selectedMarker = null;
        selectedTrip = null;

        // If the map was expanded, the map and data section are reset to their normal heights,
        // screen height minus section height for the map, so the next trip opens unexpanded.
        if (dataSectionHeight > 0) {
            mapView.getLayoutParams().height = AppNavigator.getInstance().getScreenHeight() - dataSectionHeight;
            mapView.requestLayout();

            detailsSection.getLayoutParams().height = dataSectionHeight;
            detailsSection.requestLayout();
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the selector whose picker is open closes the picker; tapping the other selector
        // switches the picker to it.
        if (view.getId() == R.id.trips_datepicker_start) {
            if (startDatePicker.isSelected()) {
                hideDatePicker(true);
            } else {
                showDatePicker(true);
            }
        } else if (view.getId() == R.id.trips_datepicker_end) {
            if (endDatePicker.isSelected()) {
                hideDatePicker(true);
            } else {
                showDatePicker(false);
            }
        } else if (view.getId() == R.id.trips_map_close) {
            closeDetails();
        } else if (view.getId() == R.id.trips_map_expand) {
            toggleMapExpand();
        } else if (view.getId() == R.id.trips_map_rebound) {
            fitRouteBounds();
        } else if (view.getId() == R.id.trips_compass_button) {
            GMapV2Utility.resetCompass(googleMap, compassButton, false);
        } else {
            view.getId();
        }
    }

    /**
     * Moves the camera so that the selected marker sits below the center and shows the info window of the provided marker.
     *
     * @param marker the marker whose info window is shown
     */
    private void centerOnMarker(final Marker marker) {
        // The position is read from selectedMarker, which onMarkerClick sets to the same marker
        // just before calling. Its screen point is moved 300 px up and converted back to a map
        // position, and the camera is animated there over 350 ms.
        Projection projection = googleMap.getProjection();
        Point point = projection.toScreenLocation(selectedMarker.getPosition());
        point.y -= 300;
        CameraUpdate move = CameraUpdateFactory.newLatLng(projection.fromScreenLocation(point));
        googleMap.animateCamera(move, 350, null);
        marker.showInfoWindow();
    }

    /**
     * Plot the route from event gps data
     *
     * @param gpsData - the list of gps data to plot the route
     */
    private void plotRouteFromEvents(final List gpsData) {
        // Snapping needs at least two points and a network connection; otherwise a log line is
        // written, no route is drawn and the markers stay as plotted.
        if (gpsData == null || gpsData.isEmpty() || gpsData.size() < 2) {
            FileLogger.logInfo("TripsFragment", "plotRouteUsingEventGps gps not correct.");
        } else if (!NetworkUtils.isNetworkAvailable()) {
            FileLogger.logInfo("TripsFragment", "plotRouteUsingEventGps no data network.");
        } else {
            // routeLoading and routeTrip mark this trip's request as the latest one, which
            // plotTripMarkers and the reply handler both check.
            routeLoading = true;
            final Trip trip = selectedTrip;
            routeTrip = trip;
            RouteChunker.getInstance().snapToRoads(gpsData, selectedTrip.tripStartTime, new CommunicationHandler() {
                @Override
                public void handleMessage(Message msg) {
                    // A newer snap request owns routeLoading.
                    if (trip != routeTrip) {
                        return;
                    }
                    // The details may have closed, another trip been selected or the view gone
                    // while snapping; routeLoading is still cleared so later plots are not held off.
                    if (selectedTrip != trip || googleMap == null || isDetached() || getActivity() == null) {
                        routeLoading = false;
                        return;
                    }

                    if (msg.what == 1) {
                        List chunks = (List) msg.obj;

                        // On success the snapped points are stored on the trip as an encoded
                        // polyline and the trip is marked snapped, so a later display draws them
                        // through plotRouteFromPolyline without another request.
                        selectedTrip.polyline = PolyUtil.encode(chunks);
                        selectedTrip.snappedToRoad = true;

                        drawRoute(chunks);
                    } else {
                        FileLogger.logWarning("TripsFragment", "Received plotRouteUsingEventGps FAILURE response.");
                        // On failure the unsnapped input points are drawn instead, and the trip
                        // stays unsnapped so the next display tries snapping again.
                        drawRoute(gpsData);
                    }
                    routeLoading = false;
                }
            });
        }
    }

    /**
     * Plot the route from encoded polyline. If the trip is not yet {@link Trip#snappedToRoad} and network is available,
     * snap the polyline to roads first, adding the start and end points. Then draw the route on map.
     *
     * @param polyline encoded polyline.
     */
    private void plotRouteFromPolyline(String polyline) {
        // routeLoading is also set for the direct draw and cleared right after, so it stays true
        // only while a snap request is outstanding.
        routeLoading = true;
        List gpsData = PolyUtil.decode(polyline);
        // A polyline that is already snapped, or any polyline when there is no network, is drawn
        // from its decoded points without a request.
        if (selectedTrip.snappedToRoad || !NetworkUtils.isNetworkAvailable()) {
            drawRoute(gpsData);
            routeLoading = false;
        } else {
            final Trip trip = selectedTrip;
            routeTrip = trip;
            RouteChunker.getInstance().snapToRoads(gpsData, selectedTrip.tripStartTime, new CommunicationHandler() {
                @Override
                public void handleMessage(Message msg) {
                    // The same staleness checks as in plotRouteFromEvents apply: replies for an
                    // older request are dropped, and replies for a trip no longer shown only clear
                    // routeLoading.
                    if (trip != routeTrip) {
                        return;
                    }
                    if (selectedTrip != trip || googleMap == null || isDetached() || getActivity() == null) {
                        routeLoading = false;
                        return;
                    }

                    if (msg.what == 1) {
                        FileLogger.logWarning("TripsFragment", "Received snap to road SUCCESS response.");
                        List chunks = (List) msg.obj;
                        // The trip's start and end are added as the first and last points, so the
                        // stored polyline and the drawn line reach both markers.
                        chunks.add(0, new LatLng(selectedTrip.tripStartLatitude, selectedTrip.tripStartLongitude));
                        chunks.add(new LatLng(selectedTrip.tripEndLatitude, selectedTrip.tripEndLongitude));

                        selectedTrip.polyline = PolyUtil.encode(chunks);
                        selectedTrip.snappedToRoad = true;

                        drawRoute(chunks);
                    } else {
                        FileLogger.logWarning("TripsFragment", "Received plotRouteUsingPolyline FAILURE response.");
                        drawRoute(gpsData);
                    }

                    routeLoading = false;
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getScreenTitle() {
        return getString(R.string.trips_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getScreenName() {
        return "Trips";
    }

    @Override
    public String getFragmentName() {
        return "TripsFragment";
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The optional TRIPS_VEHICLE_ID argument is passed to TripInfoCommTask with the date
        // range; without arguments null is passed.
        Bundle arg = getArguments();
        if (arg != null) {
            vehicleId = arg.getString("TRIPS_VEHICLE_ID");
        } else {
            vehicleId = null;
        }

        // fetch missing tags per object type
        if (AppSettings.getInstance().getBoolean("TAGS_TAGS", false)
                && AppSettings.getInstance().getBoolean("TAGS_TRIP", false)) {
            if (TagManager.getInstance().needsFetchAny() || !TagManager.getInstance().allTypesFetched()) {
                TagManager.getInstance().fetchTags(null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstance) {
        // Feature flags are read each time the view is built and checked again in onClass after a
        // sync.
        corneringEnabled = AppSettings.getInstance().getBoolean("CORNERING_PACKAGE_VIEW", false);
        distractedDrivingEnabled = AppSettings.getInstance().getBoolean("DISTRACTED_DRIVING_PRO_DERIVED", false);
        collisionEnabled = AppSettings.getInstance().getBoolean("ACCIDENT_DETECTION", false);
        rootView = layoutInflater.inflate(R.layout.fragment_trips, container, false);

        headerView = rootView.findViewById(R.id.trips_header);
        tripsList = (ListView) rootView.findViewById(R.id.trips_list);
        dateSelectionWidget = rootView.findViewById(R.id.trips_date_selection_widget);
        dateSelectionWidget.setOnClickListener(this);
        emptyDataLayout = (EmptyDataLayout) rootView.findViewById(R.id.trips_no_data_view);
        summaryView = rootView.findViewById(R.id.trips_summary);
        startDatePicker = rootView.findViewById(R.id.trips_datepicker_start);
        endDatePicker = rootView.findViewById(R.id.trips_datepicker_end);
        startDateText = (TextView) startDatePicker.findViewById(R.id.date_selector_val);
        endDateText = (TextView) endDatePicker.findViewById(R.id.date_selector_val);

        ((TextView) startDatePicker.findViewById(R.id.date_selector_title)).setText(R.string.trips_start_date);
        ((TextView) endDatePicker.findViewById(R.id.date_selector_title)).setText(R.string.trips_end_date);

        detailsFoldingLayout = (FoldingLayout) rootView.findViewById(R.id.trip_details_folding_layout);
        mapInvalidDataView = rootView.findViewById(R.id.trip_details_map_invalid_data);
        expandButton = (FloatingActionButton) rootView.findViewById(R.id.trips_map_expand);
        compassButton = (ImageView) rootView.findViewById(R.id.trips_compass_button);
        reboundButton = (FloatingActionButton) rootView.findViewById(R.id.trips_map_rebound);
        mapView = (MyMap) rootView.findViewById(R.id.trip_details_mapview);
        rootView.findViewById(R.id.trip_details_map_data_holder);
        detailsSection = rootView.findViewById(R.id.trip_details_data_section);
        eventDataView = rootView.findViewById(R.id.trip_details_event_data);
        detailsDataView = rootView.findViewById(R.id.trip_details_data_view);
        // The map view receives onCreate here and the other lifecycle calls from this fragment's
        // matching callbacks, each guarded for a null mapView.
        mapView.onCreate(savedInstance);
        AppUtils.addGoogleMapsTermsLink(mapView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.NO_GRAVITY);

        rootView.findViewById(R.id.trips_map_close).setOnClickListener(this);
        expandButton.setOnClickListener(this);
        reboundButton.setOnClickListener(this);
        compassButton.setOnClickListener(this);
        detailsSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume clicks
            }
        });

        tripsList.setOnScrollListener(this);

        emptyDataLayout.setup(R.drawable.trips_ic_no_trips, R.string.trips_empty_data_msg);
        // rowHeight feeds the scroll-to-highlight scaling in onScroll.
        rowHeight = getResources().getDimensionPixelSize(R.dimen.trips_list_row_height);

        tripsAdapter = new TripListAdapter(this);
        tripsList.setAdapter(tripsAdapter);

        startDatePicker.setOnClickListener(this);
        endDatePicker.setOnClickListener(this);

        // The range survives view recreation because the fields belong to the fragment. Only when
        // a date is missing is the default set: from six days ago at start of day up to now, seven
        // calendar days in all.
        if (startDate == null || endDate == null) {
            endDate = DateTime.now();
            startDate = DateTime.now().minusDays(6).withTimeAtStartOfDay();
        }

        datePicker = new CalendarPicker();
        // The calendar is bounded to the same 90-day window as the start picker.
        datePicker.setup(rootView.findViewById(R.id.trips_date_selection_widget_picker), DateTime.now().minusDays(89), DateTime.now(), this);

        // Units and the tag flag are remembered so onClass can tell whether a sync changed them.
        distanceUnit = AppSettings.getInstance().getString("distance", "MILES");
        speedUnit = AppSettings.getInstance().getString("speed", "MPH");
        fuelUnit = AppSettings.getInstance().getString("fuel", "GALLONS");
        tagsEnabled = TripListHelper.isTagsEnabled();

        updateDateLabels();

        // Trips kept from an earlier view are rebound without a new request; a fresh fragment
        // loads them.
        if (trips == null) {
            initViews();
        } else {
            refreshTripList();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }

        // Calling onClass directly applies settings a sync may have changed while paused. The
        // listener added next, and removed in onPause, then receives later sync completions.
        onClass(SyncCommTask.class);

        CommunicationService.getInstance().addListener(this);
    }

    /**
     * Loads the trips of the selected date range.
     */
    @Override
    public void initViews() {
        // A reload dismisses any open tag picker, since the trips it was opened for are about to
        // be replaced.
        if (tagSelectorPopup != null) {
            tagSelectorPopup.dismiss();
            tagSelectorPopup = null;
        }

        // The empty view shows its loading state while the request runs.
        emptyDataLayout.setLoading(0, false);

        tripInfoTask = new TripInfoCommTask(startDate, endDate, vehicleId, new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                // onScroll recomputes the highlight scaling for the new number of rows.
                scrollScale = 0f; // reset value
                switch (msg.what) {
                    case 1:
                        trips = tripInfoTask.getTripList();
                        // With VIOLATION_FIRST_MOVE_FORWARD on, the trips pass through
                        // FirstMoveForwardRequest first. Its error path keeps the original trips
                        // and its response replaces them; both then merge, summarize and refresh
                        // exactly like the plain path.
                        if (AppSettings.getInstance().getBoolean("VIOLATION_FIRST_MOVE_FORWARD", false)) {
                            FirstMoveForwardRequest firstMoveForwardRequest = new FirstMoveForwardRequest();
                            firstMoveForwardRequest.fetchTripViolations(trips, new VolleyCallback() {
                                @Override
                                public void onError(VolleyError error) {
                                    if (AppPreferences.getInstance().getBoolean("APP_COMBINE_SHORT_TRIPS", false)) {
                                        combinedTrips = TripListHelper.mergeTrips(trips);
                                    }
                                    computeTripSummary();
                                    refreshTripList();
                                }

                                @Override
                                public void onResponse(Object response) {
                                    trips = (List) response;
                                    if (AppPreferences.getInstance().getBoolean("APP_COMBINE_SHORT_TRIPS", false)) {
                                        combinedTrips = TripListHelper.mergeTrips(trips);
                                    }
                                    computeTripSummary();
                                    refreshTripList();
                                }
                            });
                        } else {
                            if (AppPreferences.getInstance().getBoolean("APP_COMBINE_SHORT_TRIPS", false)) {
                                combinedTrips = TripListHelper.mergeTrips(trips);
                            }
                            computeTripSummary();
                            refreshTripList();
                        }
                        break;
                    case 0:
                        // On failure the error is shown in the empty view, both lists are cleared
                        // and the summary is recomputed to its zero state, so trips of the old
                        // range are not left on screen.
                        emptyDataLayout.showErrorFromMessage(msg);
                        trips = null;
                        combinedTrips = null;
                        computeTripSummary();
                        refreshTripList();
                        break;
                }
            }
        });
        // The progress indicator is hidden again in refreshTripList once the trips are bound.
        AppNavigator.getInstance().showProgress(R.string.trips_loading_msg);
        CommunicationService.getInstance().enqueue(tripInfoTask);
    }

    @Override
    public void onDateSelected(Date date) {
        // Picking a start saves the current range into the pending fields once, clears the end and
        // opens the end picker. Picking an end sets it to the last millisecond of that day, closes
        // the picker and reloads the trips.
        if (startDatePicker.isSelected()) {
            if (startDate != null && pendingStartDate == null) {
                pendingStartDate = startDate;
            }

            if (endDate != null && pendingEndDate == null) {
                pendingEndDate = endDate;
            }

            startDate = new DateTime(date.getTime()).withTimeAtStartOfDay();
            endDate = null;

            updateDateLabels();
            showDatePicker(false);
        } else if (endDatePicker.isSelected()) {
            endDate = new DateTime(date.getTime()).withTime(23, 59, 59, 999); // Forcefully set to end of day.

            hideDatePicker(true);
            updateDateLabels();
            initViews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // hideDatePicker(false) also restores a range left incomplete by an unfinished pick.
        hideDatePicker(false);
        if (mapView != null) {
            mapView.onPause();
        }
        CommunicationService.getInstance().removeListener(this);

        if (tagSelectorPopup != null) {
            tagSelectorPopup.dismiss();
            tagSelectorPopup = null;
        }
    }

    @Override
    public void onItemClicked(int position) {
        if (animating) {
            return;
        }

        onMapClicked(position);
    }

    @Override
    public void onMapClicked(int position) {
        if (animating) {
            return;
        }

        // position indexes combinedTrips or trips according to the same preference refreshTripList
        // used to fill the adapter, so both must agree.
        if (AppPreferences.getInstance().getBoolean("APP_COMBINE_SHORT_TRIPS", false)) {
            selectedTrip = (Trip) combinedTrips.get(position);
        } else {
            selectedTrip = (Trip) trips.get(position);
        }

        // The progress shown here is hidden by the event and GPS handlers, or by the fold
        // animation that refreshEventDetails starts.
        AppNavigator.getInstance().showProgress(R.string.trips_events_loading_msg);

        // fetch events, if not fetched before
        if (selectedTrip.getEvents() == null) {
            eventsTask = new TripEventsCommTask(selectedTrip.tripId, new CommunicationHandler() {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            selectedTrip.setEvents(eventsTask.getTripEventList());

                            if (selectedTrip.snappedToRoad || selectedTrip.gpsPoints != null) {
                                // When the fragment is not resumed, the events are still stored on
                                // the trip, but the details are not opened.
                                if (isResumed() && !isDetached()) {
                                    AppNavigator.getInstance().hideProgress();
                                    refreshEventDetails();
                                } else {
                                    AppNavigator.getInstance().hideProgress();
                                }
                            } else {
                                fetchGpsTrack();
                            }
                            break;
                        case 0:
                            AppNavigator.getInstance().hideProgress();
                            // No-network errors are not shown here. Other errors are shown only
                            // while the fragment is resumed, with a generic text when the message
                            // is blank.
                            if (!CommunicationHandler.isNoNetworkError(msg)) {
                                String error = AppUtils.getErrorFromMessage(msg);
                                if (isResumed() && !isDetached()) {
                                    if (AppUtils.isBlankString(error)) {
                                        AppNavigator.getInstance().showError(R.string.unexpected_error_msg);
                                    } else {
                                        AppNavigator.getInstance().showErrorText(error);
                                    }
                                }
                            }
                            break;
                    }
                }

            });

            CommunicationService.getInstance().enqueue(eventsTask);
        } else {
            if (selectedTrip.snappedToRoad || selectedTrip.gpsPoints != null) {
                refreshEventDetails();
            } else {
                fetchGpsTrack();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map arrives asynchronously after getMapAsync in refreshEventDetails; assigning
        // googleMap here is what ends that method's 10 ms polling.
        this.googleMap = map;
        map.getUiSettings().setAllGesturesEnabled(true);
        this.googleMap.getUiSettings().setCompassEnabled(false);
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.setBuildingsEnabled(false);

        if (AppPreferences.getInstance().getBoolean("SETTINGS_SHOW_SATELLITE_MAP", false)) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        // A style that fails to parse, or a missing style resource, is logged and the map keeps
        // its default style.
        try {
            // Sets informative styling for the base map.
            boolean success = map.setMapStyle(MapStyleOptions.loadRawResourceStyle(BaseApplication.getAppContext(), AppUtils.getMapThemeResource()));
            if (!success) {
                FileLogger.logWarning("TripsFragment", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            FileLogger.logError("TripsFragment", "Can't find style.", e);
        }

        this.googleMap.setInfoWindowAdapter(this);
        this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                selectedMarker = marker;
                // While expandButton.isExpanded() is false, the tap is handled here by centering and is
                // consumed by returning true.
                if (!expandButton.isExpanded()) {
                    centerOnMarker(marker);
                    return true;
                }
                return false;
            }
        });
        this.googleMap.setOnCameraMoveStartedListener(this);
        this.googleMap.setOnCameraMoveListener(this);

        // refreshEventDetails also plots once its polling sees the map, so the same trip can be
        // plotted twice in a row.
        plotTripMarkers();
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // The compass is armed only for reason 1; onCameraMove then shows it once googleMap.getCameraPosition().bearing is nonzero.
        if (reason == REASON_GESTURE) {
            compassPendingShow = true;
        }
    }

    @Override
    public void onCameraMove() {
        // Once shown, the button stays visible; on every call it is rotated by the negative of the bearing.
        if (compassPendingShow && googleMap.getCameraPosition().bearing != 0) {
            compassButton.setVisibility(View.VISIBLE);
            compassPendingShow = false;
        }

        compassButton.setRotation(-googleMap.getCameraPosition().bearing);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        // NON USED
    }

    @Override
    public void onScroll(AbsListView listView, int firsVisibleItem, int visibleItems, int totalItems) {
        // scrollScale is computed once per load, as soon as the list has rows and a height. With a
        // 1000 px list, 200 px rows and 10 rows, it is 1000 / (2000 - 1000 + 50), about 0.95.
        if (scrollScale == 0f) {
            if (totalItems > 0 && listView.getHeight() != 0) {
                scrollScale = (listView.getHeight()) / ((rowHeight * totalItems) - (listView.getHeight()) + (rowHeight / 4));
            }
        }

        // The scrolled distance is the first visible index times the row height plus the hidden
        // part of the top child. Scaled, it moves the highlight from the top row toward the bottom
        // as the list reaches its end; a full 1000 px scroll maps to about 952 px.
        final View view = listView.getChildAt(0);
        int top = view == null ? 0 : view.getTop();
        float distance = ((firsVisibleItem * rowHeight) + Math.abs(top)) * scrollScale;
        int newPosition = listView.pointToPosition(0, (int) (listView.getTop() + distance));
        highlightPosition(newPosition);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FileLogger.logInfo("TripsFragment", "onDestoryView");
        AppNavigator.getInstance().hideProgress();
        // Markers, camera listeners and the map are released with the view. mapView and googleMap
        // become null, and late callbacks check for that before drawing.
        markerEvents.clear();
        if (googleMap != null) {
            googleMap.setOnCameraMoveStartedListener(null);
            googleMap.setOnCameraMoveListener(null);
        }

        if (mapView != null) {
            mapView.removeAllViews();
            mapView.onDestroy();
            googleMap = null;
            mapView = null;
        }

        if (tagSelectorPopup != null) {
            tagSelectorPopup.dismiss();
            tagSelectorPopup = null;
        }
    }

    @Override
    public boolean isFullScreen() {
        // The fragment reports full screen while the details are open, or while the date picker is
        // visible and not in its hide animation.
        return detailsFoldingLayout != null && detailsFoldingLayout.getVisibility() == View.VISIBLE
                || dateSelectionWidget != null && dateSelectionWidget.getVisibility() == View.VISIBLE && !dateAnimating;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // A new view is inflated for each info window request. Its fields are filled for the start
        // marker, the end marker or a marker found in markerEvents; any other marker keeps
        // timestamp 0 and a null address.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.trips_map_info_view, null);

        long ts = 0;
        SpannableStringBuilder address = null;

        TextView title = (TextView) view.findViewById(R.id.trips_event_info_title);
        View line2 = view.findViewById(R.id.trips_event_info_line2);
        View line3 = view.findViewById(R.id.trips_event_info_line3);
        View duration = view.findViewById(R.id.trips_event_info_duration);

        if (marker.equals(startMarker)) {
            title.setText(R.string.trips_event_title_ts);
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            ts = selectedTrip.tripStartTime;
            address = TripListHelper.formatAddress(selectedTrip.tsLandmarkName, selectedTrip.tripStartAddress);
        } else if (marker.equals(endMarker)) {
            title.setText(R.string.trips_event_title_te);
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            ts = selectedTrip.tripEndTime;
            address = TripListHelper.formatAddress(selectedTrip.teLandmarkName, selectedTrip.tripEndAddress);
        } else if (markerEvents.containsKey(marker)) {
            TripEvent event = (TripEvent) markerEvents.get(marker);
            title.setText(event.getTitle());
            ts = event.eventTimestamp;
            address = TripListHelper.formatAddress(null, event.address);

            TextView line2Header = (TextView) view.findViewById(R.id.trips_event_info_line2_header);
            TextView line2Data = (TextView) view.findViewById(R.id.trips_event_info_line2_data);
            TextView line3Header = (TextView) view.findViewById(R.id.trips_event_info_line3_header);
            TextView line3Data = (TextView) view.findViewById(R.id.trips_event_info_line3_data);

            NumberFormat format;
            TextView tv;
            switch (event.getEventType()) {
                case TRIP_SPEEDING_EVENT_TYPE:
                case TRIP_BREAKING_EVENT_TYPE:
                case TRIP_HARDCORE_BREAKING_EVENT_TYPE:
                case TRIP_HARD_ACCELERATION_EVENT_TYPE:
                    // Speeding, braking and acceleration events show initial and final speed.
                    // Speeding also shows its duration and relabels the second speed as the peak.
                    format = TripListHelper.createDecimalFormat("##0.0# " + AppUtils.getSpeedUnit());
                    line2Header.setText(R.string.trips_events_info_speed_initial);
                    line2Data.setText(format.format(event.getInitialSpeed()));
                    line3Header.setText(R.string.trips_events_info_speed_final);
                    line3Data.setText(format.format(event.getFinalSpeed()));
                    line2.setVisibility(View.VISIBLE);
                    line3.setVisibility(View.VISIBLE);
                    if (event.getEventType() == TripEvent.EventType.TRIP_SPEEDING_EVENT_TYPE) {
                        tv = (TextView) view.findViewById(R.id.trips_event_info_duration_text);
                        tv.setText(event.getDurationText());
                        duration.setVisibility(View.VISIBLE);
                        line3Header.setText(R.string.trips_events_info_speed_peak);
                    }
                    break;
                case TRIP_CORNERING_EVENT_TYPE:
                    line2Header.setText(R.string.trips_events_info_cornering_threshold);
                    line2Data.setText(event.threshold + "g");
                    line2.setVisibility(View.VISIBLE);
                    break;

                case TRIP_IDLING_EVENT_TYPE:
                    tv = (TextView) view.findViewById(R.id.trips_event_info_duration_text);
                    tv.setText(event.getDurationText());
                    line2Header.setText(R.string.trips_events_info_fuel);
                    line2Data.setText(TripListHelper.createDecimalFormat("##0.0### " + AppUtils.getFuelUnit()).format(event.getFuelConsumed()));
                    line2.setVisibility(View.VISIBLE);
                    duration.setVisibility(View.VISIBLE);
                    break;
                case TRIP_CALL_MADE_EVENT_TYPE:
                case TRIP_CALL_RECEIVED_EVENT_TYPE:
                    // Call events fall through into the SMS case: they show a duration when it is
                    // positive and then the same speed lines as SMS events, each only when its
                    // speed is above 0.
                    if (event.duration > 0) {
                        tv = (TextView) view.findViewById(R.id.trips_event_info_duration_text);
                        tv.setText(event.getDurationText());
                        duration.setVisibility(View.VISIBLE);
                    }
                case TRIP_SMS_SENT_EVENT_TYPE:
                    format = TripListHelper.createDecimalFormat("##0.0# " + AppUtils.getSpeedUnit());
                    if (event.initialSpeed > 0) {
                        line2Header.setText(R.string.trips_events_info_speed_initial);
                        line2Data.setText(format.format(event.getInitialSpeed()));
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (event.finalSpeed > 0) {
                        line3Header.setText(R.string.trips_events_info_speed_final);
                        line3Data.setText(format.format(event.getFinalSpeed()));
                        line3.setVisibility(View.VISIBLE);
                    }
                    break;
                case TRIP_COLLISION_EVENT_TYPE:
                    format = TripListHelper.createDecimalFormat("##0.0# " + AppUtils.getSpeedUnit());
                    line2Header.setText(R.string.trips_events_info_speed_initial);
                    line2Data.setText(format.format(event.getInitialSpeed()));
                    line2.setVisibility(View.VISIBLE);
                    line3Header.setText(R.string.trips_events_info_speed_final);
                    line3Data.setText(format.format(event.getFinalSpeed()));
                    line3.setVisibility(View.VISIBLE);
                    break;
            }

            // A second switch picks the background and title icon per type. Collision and
            // distracted driving events reuse the braking background, and cornering uses the blue
            // one.
            switch (event.getEventType()) {
                case TRIP_SPEEDING_EVENT_TYPE:
                    view.setBackgroundResource(R.drawable.trips_map_info_speed);
                    title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_subscore_ic_speed, 0, 0, 0);
                    break;
                case TRIP_HARDCORE_BREAKING_EVENT_TYPE:
                case TRIP_BREAKING_EVENT_TYPE:
                    view.setBackgroundResource(R.drawable.trips_map_info_break);
                    title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_subscore_ic_break, 0, 0, 0);
                    break;
                case TRIP_HARD_ACCELERATION_EVENT_TYPE:
                    view.setBackgroundResource(R.drawable.trips_map_info_accel);
                    title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_subscore_ic_accel, 0, 0, 0);
                    break;
                case TRIP_IDLING_EVENT_TYPE:
                    view.setBackgroundResource(R.drawable.trips_map_info_idle);
                    title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.score_subscore_ic_idle, 0, 0, 0);
                    break;
                case TRIP_CORNERING_EVENT_TYPE:
                    view.setBackgroundResource(R.drawable.trips_map_info_blue);
                    title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.trips_event_cornering, 0, 0, 0);
                    break;
                case TRIP_COLLISION_EVENT_TYPE:
                    view.setBackgroundResource(R.drawable.trips_map_info_break);
                    title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.trips_event_collision, 0, 0, 0);
                    break;
                case TRIP_CALL_MADE_EVENT_TYPE:
                case TRIP_CALL_RECEIVED_EVENT_TYPE:
                case TRIP_SMS_SENT_EVENT_TYPE:
                    view.setBackgroundResource(R.drawable.trips_map_info_break);
                    title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.trips_event_dd, 0, 0, 0);
                    break;
            }
        }

        TextView t = (TextView) view.findViewById(R.id.trips_event_info_time);
        t.setText(AppUtils.formatTimestamp(ts, true, " "));
        t = (TextView) view.findViewById(R.id.trips_event_info_address);
        t.setText(address);

        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void onReturnedToForeground() {
        // Returning to the foreground closes open details unless they are animating; otherwise it
        // closes an open date picker.
        if (detailsFoldingLayout != null && detailsFoldingLayout.getVisibility() == View.VISIBLE) {
            if (!animating) {
                closeDetails();
            }
        } else if (dateSelectionWidget != null && dateSelectionWidget.getVisibility() == View.VISIBLE) {
            hideDatePicker(true);
        }
    }

    @Override
    public void onClass(Class connectionClass) {
        // Only completions of SyncCommTask or its subclasses are handled.
        if (!SyncCommTask.class.isAssignableFrom(connectionClass)) {
            return;
        }

        String distanceUnitLocal = AppSettings.getInstance().getString("distance", "MILES");
        String speedUnitLocal = AppSettings.getInstance().getString("speed", "MPH");
        String fuelUnitLocal = AppSettings.getInstance().getString("fuel", "GALLONS");

        boolean refresh = false;
        // A refresh is needed when a unit changed or any of the three summary slots holds a metric
        // that is no longer enabled.
        if (!distanceUnit.equalsIgnoreCase(distanceUnitLocal) || !speedUnit.equalsIgnoreCase(speedUnitLocal) || !fuelUnit.equalsIgnoreCase(fuelUnitLocal)
                || !TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_ONE", 0)).isEnabled()
                || !TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_TWO", 1)).isEnabled()
                || !TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_THREE", 2)).isEnabled()) {
            distanceUnit = distanceUnitLocal;
            speedUnit = speedUnitLocal;
            fuelUnit = fuelUnitLocal;

            if (!TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_ONE", 0)).isEnabled()) {
                // A disabled slot's key is removed and refilled with the first enabled metric, in
                // TripMetric order, that has a non-negative id not used by the other two slots;
                // the default -2 for those keys can never match such an id. If none qualifies, the
                // key stays removed and its default id applies again.
                AppPreferences.getInstance().remove("TRIP_SUMMARY_DEFAULT_FIELD_ONE");

                // look for alternative
                for (TripMetric metric : TripMetric.values()) {
                    if (metric.getEventId() >= 0 && metric.isEnabled() && AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_TWO", -2)
                            != metric.getEventId() && AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_THREE", -2) != metric.getEventId()) {
                        // we got an alternative
                        AppPreferences.getInstance().putInt("TRIP_SUMMARY_DEFAULT_FIELD_ONE", metric.getEventId());
                        break;
                    }
                }
            }

            if (!TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_TWO", 1)).isEnabled()) {
                // The second slot follows the same replacement rule, avoiding the ids in slots one
                // and three.
                AppPreferences.getInstance().remove("TRIP_SUMMARY_DEFAULT_FIELD_TWO");

                // look for alternative
                for (TripMetric metric : TripMetric.values()) {
                    if (metric.getEventId() >= 0 && metric.isEnabled() && AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_ONE", -2)
                            != metric.getEventId() && AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_THREE", -2) != metric.getEventId()) {
                        // we got an alternative
                        AppPreferences.getInstance().putInt("TRIP_SUMMARY_DEFAULT_FIELD_TWO", metric.getEventId());
                        break;
                    }
                }
            }

            if (!TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_THREE", 2)).isEnabled()) {
                // The third slot follows the same rule, avoiding the ids in slots one and two.
                AppPreferences.getInstance().remove("TRIP_SUMMARY_DEFAULT_FIELD_THREE");

                // look for alternative
                for (TripMetric metric : TripMetric.values()) {
                    if (metric.getEventId() >= 0 && metric.isEnabled() && AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_ONE", -2)
                            != metric.getEventId() && AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_TWO", -2) != metric.getEventId()) {
                        // we got an alternative
                        AppPreferences.getInstance().putInt("TRIP_SUMMARY_DEFAULT_FIELD_THREE", metric.getEventId());
                        break;
                    }
                }
            }

            // The summary is recomputed before rebinding so the average speed passes through
            // AppUtils.convertSpeed with the current unit.
            computeTripSummary();
            View view = summaryView.findViewById(R.id.trips_summary_data1);
            bindSummaryField(view, TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_ONE", 0)));
            view = summaryView.findViewById(R.id.trips_summary_data2);
            bindSummaryField(view, TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_TWO", 1)));
            view = summaryView.findViewById(R.id.trips_summary_data3);
            bindSummaryField(view, TripMetric.fromId(AppPreferences.getInstance().getInt("TRIP_SUMMARY_DEFAULT_FIELD_THREE", 2)));

            refresh = true;
        }

        // A change of the tag flag alone also refreshes the list, and turning tags off dismisses
        // an open picker.
        boolean tagsEnabledLocal = TripListHelper.isTagsEnabled();
        if (tagsEnabled != tagsEnabledLocal) {
            tagsEnabled = tagsEnabledLocal;
            refresh = true;
        }

        // dismiss popup if visible
        if (!tagsEnabled && tagSelectorPopup != null) {
            tagSelectorPopup.dismiss();
            tagSelectorPopup = null;
        }

        // A refresh rebinds every list row and, if the details are open, the detail summary row.
        if (refresh) {
            tripsAdapter.notifyDataSetChanged();
            if (detailsFoldingLayout != null && detailsFoldingLayout.getVisibility() == View.VISIBLE) {
                TripListHelper.bindTripRow(detailsDataView, selectedTrip, true, true, this);
            }
        }

        // A change in any feature flag updates all three flags and rebuilds the open details,
        // which re-evaluates the event rows and the markers.
        if (distractedDrivingEnabled != AppSettings.getInstance().getBoolean("DISTRACTED_DRIVING_PRO_DERIVED", false)
                || corneringEnabled != AppSettings.getInstance().getBoolean("CORNERING_PACKAGE_VIEW", false)
                || collisionEnabled != AppSettings.getInstance().getBoolean("ACCIDENT_DETECTION", false)) {
            distractedDrivingEnabled = AppSettings.getInstance().getBoolean("DISTRACTED_DRIVING_PRO_DERIVED", false);
            corneringEnabled = AppSettings.getInstance().getBoolean("CORNERING_PACKAGE_VIEW", false);
            collisionEnabled = AppSettings.getInstance().getBoolean("ACCIDENT_DETECTION", false);

            if (detailsFoldingLayout != null && detailsFoldingLayout.getVisibility() == View.VISIBLE) {
                refreshEventDetails();
            }
        }
    }

    @Override
    public void onItemBound(final View view, final Trip trip) {
        if (getActivity() == null) {
            return;
        }

        FileLogger.logInfo("TripsFragment", "onTagClicked trips is :" + trip);

        // Taps during the fold animation are ignored.
        if (animating) {
            return;
        }

        // dismiss popup if visible
        if (tagSelectorPopup != null) {
            tagSelectorPopup.dismiss();
        }

        if (!TripListHelper.isTagsEnabled()) {
            FileLogger.logWarning("TripsFragment", "Tags are disabled not showing the popup window.");
            return;
        }

        // get all active trip tags
        DatabaseManager dm = DatabaseManager.getInstance();
        // The choices are the active trip-type tags stored in the local database, plus any tag on
        // the trip that the query result does not contain, so current assignments still appear.
        ArrayList<Tag> tagsForType = dm.query(Tag.class, "TYPE='" + EntityType.TRIP.getTypeKey() + "' AND IS_ACTIVE=1");

        // check if any tag is missing and add it for display
        if (trip.tags != null && !trip.tags.isEmpty()) {
            for (Tag tag : trip.tags) {
                if (!tagsForType.contains(tag)) {
                    tagsForType.add(tag);
                }
            }
        }

        if (tagsForType.isEmpty()) {
            // display alert and do not continue
            AppNavigator.getInstance().showDialogWithButton(R.string.app_name, R.string.trips_tag_empty, R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            FileLogger.logWarning("TripsFragment", "No tags available to display. Lets not show popup window.");
            return;
        }

        // sort the array of tags
        Collections.sort(tagsForType, new Comparator<Tag>() {
            @Override
            public int compare(Tag lhs, Tag rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        final View option_selector = getLayoutInflater().inflate(R.layout.generic_bottomsheet_option_selector, null);

        TextView tx = (TextView) option_selector.findViewById(R.id.option_selector_title);
        tx.setText(R.string.trips_tag_select_title);
        ListView listView = (ListView) option_selector.findViewById(R.id.option_selector_list);
        listView.setDivider(new ColorDrawable(Color.BLACK));
        listView.setDividerHeight(BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp1));
        listView.addFooterView(new View(getActivity()));
        listView.addHeaderView(new View(getActivity()));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // check and adjust selection
        ArrayList initialSelections = new ArrayList<>();
        if (trip.tags != null && !trip.tags.isEmpty()) {
            for (Tag tag : trip.tags) {
                if (tagsForType.contains(tag)) {
                    initialSelections.add(tag);
                }
            }
        }

        // The list mode follows the assign and unassign permissions: neither gives NONE, assign
        // only gives UNCHECKED, unassign only gives CHECKED, and both keep ALL_WITH_CHECKBOX.
        boolean tagsAssign = AppSettings.getInstance().getBoolean("TAGS_TRIP_ASSIGN", false);
        boolean tagsUnassign = AppSettings.getInstance().getBoolean("TAGS_TRIP_UNASSIGN", false);
        BottomSheetPicker.ListMode listMode = BottomSheetPicker.ListMode.ALL_WITH_CHECKBOX;
        if (!tagsAssign && !tagsUnassign) {
            listMode = BottomSheetPicker.ListMode.NONE;
        } else if (!tagsUnassign) {
            listMode = BottomSheetPicker.ListMode.UNCHECKED;
        } else if (!tagsAssign) {
            listMode = BottomSheetPicker.ListMode.CHECKED;
        }
        // The picker is built on the current activity, and its confirmed selection goes to a
        // TripTagSelectionListener bound to this fragment and trip.
        tagSelectorPopup = BottomSheetPicker.with(AppNavigator.getInstance().getCurrentActivity()).setItems(tagsForType)
                .setSelectedItems(initialSelections).setSelectionMode(BottomSheetPicker.SelectMode.MULTI_SELECT)
                .setConfirmText(R.string.apply).setTitle(R.string.trips_tag_select_title).setListMode(listMode)
                .setSelectionListener(new TripTagSelectionListener(this, trip)).show();
    }
}
