package com.evvivan.smartfleet.ui.fragments.breadcrumb;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import app.calendar.CalendarPicker;
import app.calendar.DateClickListener;

import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.liveMaps.BreadcrumbCommTask;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeNameKeyExtractor;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.dbobjects.SafetyEvent;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.view.SafetyCamVideoFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.view.SafetyCamVideos;
import com.evvivan.smartfleet.ui.widget.CheckableRelativeLayout;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.MyMap;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.CameraViewType;
import com.evvivan.smartfleet.utility.PopupHelper;
import com.evvivan.smartfleet.utility.TirePressureAlertType;
import com.evvivan.smartfleet.utility.TrackeeType;
import com.evvivan.smartfleet.utility.handlers.GMapV2Utility;
import com.evvivan.smartfleet.utility.handlers.RouteChunker;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.AppNavigator;
import app.BaseApplication;
import database.DatabaseManager;
import java.util.Comparator;
import java.util.TimeZone;
import java.util.stream.Collectors;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Shows a vehicle's breadcrumb events for a selected day as a grouped list or on a map,
 * with optional route playback.
 */
public class BreadcrumbFragment extends FleetBaseFragment implements ExpandableListView.OnGroupExpandListener,
        View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowCloseListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnMapClickListener,
        BreadcrumbAdapter.VideoLinkListener, DateClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "BreadcrumbFragment";

    private View vehicleContainer;
    private EditText vehicleFilterText;
    /**
     * String resource ids of the filter options whose markers are shown. It stays null until the
     * first setupDataViews call and then survives reloads, so the user's choice carries over to a
     * new day or trackee.
     */
    private HashSet selectedFilters;
    private ImageView vehicleIcon;
    private View dateSelectionWidget;
    /**
     * Set when a fetch succeeds; for today's date it stands in for "now" when idle and drive
     * periods that are still open get closed.
     */
    private long lastFetchTime;
    private TextView vehicleNameView;
    private CalendarPicker dateSelector;
    /**
     * Counts hard acceleration, hard braking and OVER_SPEEDING_STARTED events, including those
     * that have no location and so get no marker.
     */
    private int riskyEventCount;
    private View filterButton;
    /**
     * True while a BreadcrumbCommTask is pending; refreshData ignores calls while it is set, and
     * onCreateView shows the loading state instead of fetching again.
     */
    private boolean fetching;
    /**
     * Last odometer reading minus the first non-zero one, clamped at 0; updateSummary treats it as
     * kilometers.
     */
    private double totalDistance;
    private View dateContainer;
    private String vehicleName;
    /**
     * Idle seconds summed in the fetch handler, including an open period closed at the end of the
     * day or at the fetch time.
     */
    private long idleTime;
    private ImageView dateIcon;
    private String vehicleId;
    /**
     * Drive seconds, summed from each drive start to a TRIP_END_MESSAGE, plus any period still
     * open at the end of the data.
     */
    private long driveTime;
    private TextViewWithCustomFont dateText;
    /**
     * Day to fetch; refreshData and the idle and drive totals use its start of day in the
     * DateTime's own zone.
     */
    private DateTime selectedDate;
    private TransitionDrawable vehicleBackground;
    /**
     * Passed to BreadcrumbUtils.saveRecentVehicle; a trackee picked from the selector with no
     * lastContactDate stores 0 here.
     */
    private Long lastUpdateMillis;
    /**
     * Armed by a user gesture in onCameraMoveStarted and consumed in onCameraMove once the map is
     * rotated, so the compass appears only after the user turns the map.
     */
    private boolean pendingCompassShow;
    private TransitionDrawable dateBackground;
    /**
     * Vehicle type used to pick the icon; a trackee picked from the selector that is not a
     * VehicleRecord gets -1.
     */
    private int vehicleType;
    /**
     * Set when data arrived before the map. onMapReady draws it once the map is ready.
     */
    private boolean mapReadyPending;
    private View timezoneLayout;
    /**
     * Compared against TrackeeType.ASSET to choose between the asset icon and a vehicle icon.
     */
    private int trackeeType;
    private TextView timezoneText;
    /**
     * Trackee list cached for the selector popup; onDestroyView sets it to null so the next
     * opening queries the database again.
     */
    private List vehicles;
    /**
     * Read once in onCreate from AppSettings; every playback entry point returns early when it is
     * false, and the play controller stays hidden.
     */
    private boolean playOptionsVisible;
    private TextView sortByText;
    private BreadcrumbCommTask commTask;
    private ShimmerFrameLayout playController;
    private ExpandableListView eventList;
    /**
     * Events from the last successful fetch in the order the task returned them; regroupEvents
     * rebuilds the list groups from it when the sort order flips.
     */
    private ArrayList rawEvents;
    private AppCompatImageView playButton;
    private PopupWindow timezonePopup;
    /**
     * Positions of located events in fetch order; the first and last get the start and end
     * markers, and the list is sent to RouteChunker for snapping.
     */
    private ArrayList routePoints;
    private AppCompatImageView forwardButton;
    private PopupWindow filterPopup;
    /**
     * Road-snapped path used for the polyline and playback. Null means snapping has not answered
     * yet, and updatePlayController then shows the shimmering, inactive controller; an empty list
     * means snapping failed and the controller is hidden.
     */
    private ArrayList routePath;
    private AppCompatImageView backwardButton;
    private PopupWindow vehiclePopup;
    /**
     * Group head events in display order; eventGroups below maps each head to the events folded
     * under it.
     */
    private ArrayList groupedEvents;
    private AppCompatImageView stopButton;
    private MyMap mapView;
    private HashMap eventGroups;
    private TextView playbackSpeedText;
    private ImageView compassButton;
    private BreadcrumbAdapter eventAdapter;
    private SeekBar progressBar;
    private View summaryInfo;
    /**
     * Zone used to format times on markers, the panel and the list. It starts as the phone's zone
     * and is switched by the time zone popup.
     */
    private TimeZone timezone;
    private View headerView;
    private TextView driveTimeText;
    private TimeZone defaultTimeZone;
    private boolean playbackStarted;
    private TextView idleTimeText;
    /**
     * Zone of the trackee, taken from the first grouped event in setupDataViews; the popup's
     * device choice switches to it.
     */
    private TimeZone deviceTimeZone;
    private boolean playing;
    private TextView distanceText;
    private String timeZoneName;
    /**
     * Remembers whether playback was running before a seek, step or speed change paused it, so it
     * can be resumed afterwards.
     */
    private boolean resumeAfterSeek;
    private TextView riskyEventsText;
    private Marker playbackMarker;
    private View eventInfoView;
    private GoogleMap googleMap;
    /**
     * Position of the last event marker reached during playback; the info panel stays open until
     * the playback marker moves more than 100 from it.
     */
    private LatLng lastMarkerPosition;
    /**
     * Bounds of all located event points, used by adjustMapBounds while no usable snapped path
     * exists.
     */
    private LatLngBounds.Builder routeBounds;
    /**
     * Bounds of the snapped path, preferred by adjustMapBounds once the path has more than one
     * point.
     */
    private LatLngBounds.Builder pathBounds;
    /**
     * Index in routePath of the point the playback marker is heading to; seeks put the marker on a
     * point and then add one, so the next segment starts there.
     */
    private int playbackIndex;
    private Marker selectedMarker;
    /**
     * First located event of the fetch; it gets the start marker and removeEndpointEvents drops it
     * from its category list.
     */
    private SafetyEvent startEvent;
    /**
     * Last located event of the fetch; it gets the end marker and is removed from its category
     * list the same way.
     */
    private SafetyEvent endEvent;
    private View rootView;
    private View eventNameLayout;
    private TextView eventNameText;
    private ImageView eventVideoLink;
    private TextView eventTimeText;
    private TextView driverNameText;
    private View eventSpeedLayout;
    private TextView eventSpeedText;
    private TextView eventAddressText;
    private View extraInfoLayout1;
    private View extraInfoLayout2;
    private EmptyDataLayout emptyView;
    private TextView info1Label;
    private View dataView;
    private TextView info1Value;
    private View mapLayout;
    private TextView info2Label;
    private View listContainer;
    private TextView info2Value;
    private ArrayList filterOptions;
    /**
     * True while the list is shown; the toggle buttons flip it, and map-only work such as playback
     * checks it.
     */
    private boolean listMode = true;

    // Map markers shown for each event category.
    private final ArrayList brakingMarkers = new ArrayList<>();
    private final ArrayList accelerationMarkers = new ArrayList<>();
    private final ArrayList speedingMarkers = new ArrayList<>();
    private final ArrayList idlingMarkers = new ArrayList<>();
    private final ArrayList collisionMarkers = new ArrayList<>();
    private final ArrayList highTirePressureMarkers = new ArrayList<>();
    private final ArrayList lowTirePressureMarkers = new ArrayList<>();
    private final ArrayList slowLeakMarkers = new ArrayList<>();
    private final ArrayList tirePressureResolvedMarkers = new ArrayList<>();
    private final ArrayList backupMarkers = new ArrayList<>();
    private final ArrayList otherMarkers = new ArrayList<>();

    // Located events of each category.
    private final ArrayList brakingEvents = new ArrayList<>();
    private final ArrayList accelerationEvents = new ArrayList<>();
    private final ArrayList speedingEvents = new ArrayList<>();
    private final ArrayList idlingEvents = new ArrayList<>();
    private final ArrayList collisionEvents = new ArrayList<>();
    private final ArrayList highTirePressureEvents = new ArrayList<>();
    private final ArrayList lowTirePressureEvents = new ArrayList<>();
    private final ArrayList slowLeakEvents = new ArrayList<>();
    private final ArrayList tirePressureResolvedEvents = new ArrayList<>();
    private final ArrayList backupEvents = new ArrayList<>();
    private final ArrayList otherEvents = new ArrayList<>();

    /**
     * Order of the list groups; true groups forwards with isPairedStartEvent, false walks the
     * events backwards with isPairedEndEvent.
     */
    private boolean sortAscending = true;
    /**
     * True while the date selector's hide animation runs; shouldInterceptBack returns false then,
     * so a back press during the animation is not taken.
     */
    private boolean datePickerAnimating = false;
    /**
     * Playback speed multiplier; each path segment takes 3000 / playbackSpeed ms, so 2x gives 1500
     * ms and 0.5x gives 6000 ms.
     */
    private float playbackSpeed = 1.0F;
    /**
     * Runs the playback frames; the step buttons call removeCallbacksAndMessages(null) on it to
     * drop the frame that is pending.
     */
    private final Handler playbackHandler = new Handler();

    // The first and last located events get the start and end markers, so they are taken out of their category lists.
    private void removeEndpointEvents() {
        SafetyEvent startEvent = this.startEvent;
        if (startEvent == null) {
            return;
        }
        // The start event is compared with the head of its category list by dateAndTime. Because
        // the lists are filled in fetch order and the start event is the earliest located event, a
        // match can only be at index 0. GPS_MESSAGE events are never put in a category list, so
        // nothing is removed for them.
        switch (startEvent.eventType) {
            case "IDLING_ENDED":
            case "IDLING_MESSAGE":
            case "IDLING_STARTED":
                if (!this.idlingEvents.isEmpty()
                        && this.startEvent.dateAndTime.equals(((SafetyEvent) this.idlingEvents.get(0)).dateAndTime)) {
                    this.idlingEvents.remove(0);
                }
                break;
            case "GPS_MESSAGE":
                break;
            case "HARD_ACCELERATION_MESSAGE":
                if (!this.accelerationEvents.isEmpty()
                        && this.startEvent.dateAndTime.equals(((SafetyEvent) this.accelerationEvents.get(0)).dateAndTime)) {
                    this.accelerationEvents.remove(0);
                }
                break;
            case "OVER_SPEEDING_STARTED":
            case "OVER_SPEEDING_ENDED":
            case "OVER_SPEEDING":
            case "OVER_SPEEDING_MESSAGE":
                if (!this.speedingEvents.isEmpty()
                        && this.startEvent.dateAndTime.equals(((SafetyEvent) this.speedingEvents.get(0)).dateAndTime)) {
                    this.speedingEvents.remove(0);
                }
                break;
            case "LOW_TIRE_PRESSURE":
            case "HIGH_TIRE_PRESSURE":
                // Tire pressure events are split by TirePressureAlertType the same way refreshData
                // filled the lists; alert types outside these cases were never added, so nothing
                // is removed for them.
                switch (TirePressureAlertType.fromId(this.startEvent.tirePressureType)) {
                    case CRITICAL_HIGH_PRESSURE:
                    case HIGH_PRESSURE_WARNING:
                        if (!this.highTirePressureEvents.isEmpty() && this.startEvent.dateAndTime
                                .equals(((SafetyEvent) this.highTirePressureEvents.get(0)).dateAndTime)) {
                            this.highTirePressureEvents.remove(0);
                        }
                        break;
                    case LOW_PRESSURE_WARNING:
                    case CRITICAL_LOW_PRESSURE:
                        if (!this.lowTirePressureEvents.isEmpty() && this.startEvent.dateAndTime
                                .equals(((SafetyEvent) this.lowTirePressureEvents.get(0)).dateAndTime)) {
                            this.lowTirePressureEvents.remove(0);
                        }
                        break;
                    case LOW_PRESSURE_SLOW_LEAK:
                        if (!this.slowLeakEvents.isEmpty() && this.startEvent.dateAndTime
                                .equals(((SafetyEvent) this.slowLeakEvents.get(0)).dateAndTime)) {
                            this.slowLeakEvents.remove(0);
                        }
                        break;
                    case HIGH_PRESSURE_RESOLVED:
                    case HIGH_PRESSURE_SLOW_LEAK_RESOLVED:
                    case LOW_PRESSURE_RESOLVED:
                    case LOW_PRESSURE_SLOW_LEAK_RESOLVED:
                        if (!this.tirePressureResolvedEvents.isEmpty() && this.startEvent.dateAndTime
                                .equals(((SafetyEvent) this.tirePressureResolvedEvents.get(0)).dateAndTime)) {
                            this.tirePressureResolvedEvents.remove(0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case "HARD_BREAKING_MESSAGE":
            case "HARD_CORE_BRAKING_MESSAGE":
                if (!this.brakingEvents.isEmpty()
                        && this.startEvent.dateAndTime.equals(((SafetyEvent) this.brakingEvents.get(0)).dateAndTime)) {
                    this.brakingEvents.remove(0);
                }
                break;
            case "ACCIDENT_DETECTION":
                if (!this.collisionEvents.isEmpty()
                        && this.startEvent.dateAndTime.equals(((SafetyEvent) this.collisionEvents.get(0)).dateAndTime)) {
                    this.collisionEvents.remove(0);
                }
                break;
            case "VEHICLE_BACKUP_EVENT":
                if (!this.backupEvents.isEmpty()
                        && this.startEvent.dateAndTime.equals(((SafetyEvent) this.backupEvents.get(0)).dateAndTime)) {
                    this.backupEvents.remove(0);
                }
                break;
            default:
                if (!this.otherEvents.isEmpty()
                        && this.startEvent.dateAndTime.equals(((SafetyEvent) this.otherEvents.get(0)).dateAndTime)) {
                    this.otherEvents.remove(0);
                }
                break;
        }
        // The end event is checked against the tail of its list. When only one event has a
        // location, start and end are the same event and the start branch has already removed it,
        // so the isEmpty and timestamp checks leave the list unchanged.
        SafetyEvent endEvent = this.endEvent;
        if (endEvent == null) {
            return;
        }
        switch (endEvent.eventType) {
            case "IDLING_ENDED":
            case "IDLING_MESSAGE":
            case "IDLING_STARTED":
                if (!this.idlingEvents.isEmpty()) {
                    Long timestamp = this.endEvent.dateAndTime;
                    ArrayList events = this.idlingEvents;
                    if (timestamp.equals(((SafetyEvent) events.get(events.size() - 1)).dateAndTime)) {
                        events.remove(events.size() - 1);
                    }
                }
                break;
            case "GPS_MESSAGE":
                break;
            case "HARD_ACCELERATION_MESSAGE":
                if (!this.accelerationEvents.isEmpty()) {
                    Long timestamp = this.endEvent.dateAndTime;
                    ArrayList events = this.accelerationEvents;
                    if (timestamp.equals(((SafetyEvent) events.get(events.size() - 1)).dateAndTime)) {
                        events.remove(events.size() - 1);
                    }
                }
                break;
            case "OVER_SPEEDING_STARTED":
            case "OVER_SPEEDING_ENDED":
            case "OVER_SPEEDING":
            case "OVER_SPEEDING_MESSAGE":
                if (!this.speedingEvents.isEmpty()) {
                    Long timestamp = this.endEvent.dateAndTime;
                    ArrayList events = this.speedingEvents;
                    if (timestamp.equals(((SafetyEvent) events.get(events.size() - 1)).dateAndTime)) {
                        events.remove(events.size() - 1);
                    }
                }
                break;
            case "LOW_TIRE_PRESSURE":
            case "HIGH_TIRE_PRESSURE":
                switch (TirePressureAlertType.fromId(this.endEvent.tirePressureType)) {
                    case CRITICAL_HIGH_PRESSURE:
                    case HIGH_PRESSURE_WARNING:
                        if (!this.highTirePressureEvents.isEmpty()) {
                            Long timestamp = this.endEvent.dateAndTime;
                            ArrayList events = this.highTirePressureEvents;
                            if (timestamp.equals(((SafetyEvent) events.get(events.size() - 1)).dateAndTime)) {
                                events.remove(events.size() - 1);
                            }
                        }
                        break;
                    case LOW_PRESSURE_WARNING:
                    case CRITICAL_LOW_PRESSURE:
                        if (!this.lowTirePressureEvents.isEmpty()) {
                            Long timestamp = this.endEvent.dateAndTime;
                            ArrayList events = this.lowTirePressureEvents;
                            if (timestamp.equals(((SafetyEvent) events.get(events.size() - 1)).dateAndTime)) {
                                events.remove(events.size() - 1);
                            }
                        }
                        break;
                    case LOW_PRESSURE_SLOW_LEAK:
                        if (!this.slowLeakEvents.isEmpty()) {
                            Long timestamp = this.endEvent.dateAndTime;
                            ArrayList events = this.slowLeakEvents;
                            if (timestamp.equals(((SafetyEvent) events.get(events.size() - 1)).dateAndTime)) {
                                events.remove(events.size() - 1);
                            }
                        }
                        break;
                    case HIGH_PRESSURE_RESOLVED:
                    case HIGH_PRESSURE_SLOW_LEAK_RESOLVED:
                    case LOW_PRESSURE_RESOLVED:
                    case LOW_PRESSURE_SLOW_LEAK_RESOLVED:
                        if (!this.tirePressureResolvedEvents.isEmpty()) {
                            Long timestamp = this.endEvent.dateAndTime;
                            ArrayList events = this.tirePressureResolvedEvents;
                            if (timestamp.equals(((SafetyEvent) events.get(events.size() - 1)).dateAndTime)) {
                                events.remove(events.size() - 1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case "HARD_BREAKING_MESSAGE":
            case "HARD_CORE_BRAKING_MESSAGE":
                if (!this.brakingEvents.isEmpty()) {
                    Long timestamp = this.endEvent.dateAndTime;
                    ArrayList events = this.brakingEvents;
                    if (timestamp.equals(((SafetyEvent) events.get(events.size() - 1)).dateAndTime)) {
                        events.remove(events.size() - 1);
                    }
                }
                break;
            case "ACCIDENT_DETECTION":
                if (!this.collisionEvents.isEmpty()) {
                    Long timestamp = this.endEvent.dateAndTime;
                    ArrayList events = this.collisionEvents;
                    if (timestamp.equals(((SafetyEvent) events.get(events.size() - 1)).dateAndTime)) {
                        events.remove(events.size() - 1);
                    }
                }
                break;
            case "VEHICLE_BACKUP_EVENT":
                if (!this.backupEvents.isEmpty()) {
                    Long timestamp = this.endEvent.dateAndTime;
                    ArrayList events = this.backupEvents;
                    if (timestamp.equals(((SafetyEvent) events.get(events.size() - 1)).dateAndTime)) {
                        events.remove(events.size() - 1);
                    }
                }
                break;
            default:
                if (!this.otherEvents.isEmpty()) {
                    Long timestamp = this.endEvent.dateAndTime;
                    ArrayList events = this.otherEvents;
                    if (timestamp.equals(((SafetyEvent) events.get(events.size() - 1)).dateAndTime)) {
                        events.remove(events.size() - 1);
                    }
                }
                break;
        }
    }

    private void adjustMapBounds() {
        FileLogger.debug(TAG, "adjustMapBounds mapEventsLatLngBounds " + routeBounds);
        // Nothing to fit before any fetch has built bounds.
        if (routeBounds == null && pathBounds == null) {
            return;
        }
        // The camera is fitted only while the map layout is visible; the list-to-map toggle calls
        // this again 100 ms after showing the map.
        if (mapLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        try {
            if (googleMap != null) {
                ArrayList path;
                // The snapped path is fitted once it has more than one point, otherwise the event
                // points are. The 80 is the padding in pixels around the bounds. A builder with no
                // points throws when built, which the catch below logs.
                if (pathBounds != null && (path = routePath) != null && path.size() > 1) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(pathBounds.build(), 80));
                } else {
                    LatLngBounds.Builder bounds = routeBounds;
                    if (bounds != null) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 80));
                    }
                }
                // Only a compass already on screen is updated; a hidden one waits for a rotation
                // gesture.
                if (compassButton.getVisibility() == View.VISIBLE) {
                    GMapV2Utility.updateCompass(googleMap, compassButton, true);
                }
            }
        } catch (Exception e) {
            FileLogger.error(TAG, "Error while adjusting map bounds.", e);
        }
    }

    // Moves the playback marker from its position to the current path point, then continues with the next point.
    private void animatePlaybackStep(Marker marker, List eventMarkers) {
        // Start time and start position are fixed for this segment; the runnable below re-posts
        // itself every 16 ms until the segment is done.
        long startTime = SystemClock.uptimeMillis();
        Interpolator interpolator = new LinearInterpolator();
        LatLng startPosition = marker.getPosition();
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // Pausing sets playing to false, so a frame already posted simply does nothing;
                // detaching or losing the map ends the loop the same way.
                if (BreadcrumbFragment.this.playing && !BreadcrumbFragment.this.isDetached()
                        && BreadcrumbFragment.this.googleMap != null) {
                    // Fraction of the segment done. For example, at 1.5x a segment lasts 2000 ms,
                    // so 500 ms after the start this is 0.25.
                    float elapsed = (SystemClock.uptimeMillis() - startTime)
                            / (3000.0F / BreadcrumbFragment.this.playbackSpeed);
                    float interpolation = interpolator.getInterpolation(elapsed);
                    LatLng target = (LatLng) BreadcrumbFragment.this.routePath.get(BreadcrumbFragment.this.playbackIndex);
                    double fraction = interpolation;
                    // Straight-line interpolation in degrees: from (10.000, 20.000) toward
                    // (10.002, 20.004) at fraction 0.25 the marker sits at (10.0005, 20.001).
                    LatLng position = new LatLng(
                            (target.latitude - startPosition.latitude) * fraction + startPosition.latitude,
                            (target.longitude - startPosition.longitude) * fraction + startPosition.longitude);
                    marker.setPosition(position);
                    BreadcrumbFragment.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 18.0F));
                    // The first event marker within 5 of the new position, as measured by SphericalUtil.computeDistanceBetween,
                    // is picked.
                    Iterator iterator = eventMarkers.iterator();
                    Marker nearbyMarker;
                    do {
                        if (!iterator.hasNext()) {
                            nearbyMarker = null;
                            break;
                        }
                        nearbyMarker = (Marker) iterator.next();
                    } while (!(SphericalUtil.computeDistanceBetween(position, nearbyMarker.getPosition()) <= 5.0));
                    // The seek bar follows the index of the point being approached.
                    BreadcrumbFragment.this.progressBar.setProgress(BreadcrumbFragment.this.playbackIndex);
                    // A nearby marker gets its details shown through onMarkerClick, and its position is
                    // remembered. With none nearby, onInfoWindowClose closes the panel only once the position is
                    // more than 100 from the last marker shown, or when none has been shown yet.
                    if (nearbyMarker != null) {
                        BreadcrumbFragment.this.onMarkerClick(nearbyMarker);
                        BreadcrumbFragment.this.lastMarkerPosition = nearbyMarker.getPosition();
                    } else if (BreadcrumbFragment.this.lastMarkerPosition == null
                            || SphericalUtil.computeDistanceBetween(position, BreadcrumbFragment.this.lastMarkerPosition) > 100.0) {
                        BreadcrumbFragment.this.onInfoWindowClose(null);
                    }
                    // While the segment is not finished, the same runnable runs again in about one
                    // frame.
                    if (elapsed < 1.0F) {
                        BreadcrumbFragment.this.playbackHandler.postDelayed(this, 16L);
                        return;
                    }
                    // At the segment end the index moves on and a new segment starts from where
                    // the marker now stands.
                    if (BreadcrumbFragment.this.playbackIndex < BreadcrumbFragment.this.routePath.size() - 1) {
                        BreadcrumbFragment.this.playbackIndex++;
                        BreadcrumbFragment.this.animatePlaybackStep(marker, eventMarkers);
                        return;
                    }
                    // Past the last point playback ends and the map is reset.
                    BreadcrumbFragment.this.stopPlayback(true);
                }
            }
        });
    }

    private void createFilterPopup() {
        if (getActivity() == null) {
            return;
        }
        filterPopup = new PopupWindow();
        ListView filterListView = new ListView(getActivity());
        filterListView.setBackgroundColor(Color.WHITE);
        filterListView.setDivider(ContextCompat.getDrawable(getActivity(), R.drawable.divider_horizontal));
        FilterAdapter adapter = new FilterAdapter(R.string.bc_filter_all, filterOptions);
        filterListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        filterListView.setAdapter(adapter);
        filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View itemView, int position, long id) {
                // Row 0 is the All row; for other rows the item is the option's string resource
                // id, which is also the key in selectedFilters.
                Integer option = (Integer) parent.getItemAtPosition(position);
                if (position == 0) {
                    // Row 0 is "All"; the options follow from row 1.
                    if (((CheckableRelativeLayout) itemView).isChecked()) {
                        // Showing all: each option's markers are shown and its row checked. Rows
                        // are the option index plus one, which the increment before setItemChecked
                        // supplies.
                        int index = 0;
                        while (index < BreadcrumbFragment.this.filterOptions.size()) {
                            BreadcrumbFragment.this.showEventMarkers(
                                    (Integer) BreadcrumbFragment.this.filterOptions.get(index), true);
                            index++;
                            filterListView.setItemChecked(index, true);
                        }
                        BreadcrumbFragment.this.selectedFilters.addAll(BreadcrumbFragment.this.filterOptions);
                    } else {
                        BreadcrumbFragment.this.selectedFilters.clear();
                        int index = 0;
                        while (index < BreadcrumbFragment.this.filterOptions.size()) {
                            BreadcrumbFragment.this.showEventMarkers(
                                    (Integer) BreadcrumbFragment.this.filterOptions.get(index), false);
                            index++;
                            filterListView.setItemChecked(index, false);
                        }
                    }
                } else {
                    // A single row toggles its option, then the All row is checked only when every
                    // option is selected, and that option's markers follow its new state.
                    if (BreadcrumbFragment.this.selectedFilters.contains(option)) {
                        BreadcrumbFragment.this.selectedFilters.remove(option);
                    } else {
                        BreadcrumbFragment.this.selectedFilters.add(option);
                    }
                    filterListView.setItemChecked(0,
                            BreadcrumbFragment.this.selectedFilters.size() == BreadcrumbFragment.this.filterOptions.size());
                    BreadcrumbFragment.this.showEventMarkers(option,
                            BreadcrumbFragment.this.selectedFilters.contains(option));
                }
            }
        });
        // Row checks start from selectedFilters so a rebuilt popup shows the current choice.
        for (int i = 0; i < filterOptions.size(); i++) {
            filterListView.setItemChecked(i + 1, selectedFilters.contains(filterOptions.get(i)));
        }
        if (selectedFilters.size() == filterOptions.size()) {
            filterListView.setItemChecked(0, true);
        }
        filterPopup.setContentView(filterListView);
        filterPopup.setWidth((int) getResources().getDimension(R.dimen.bc_filter_popup_width));
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the popup is as tall as its rows.
        filterPopup.setHeight(-2);
        filterPopup.setOutsideTouchable(true);
        filterPopup.setFocusable(true);
        filterPopup.setClippingEnabled(false);
        filterPopup.setTouchable(true);
        filterPopup.setBackgroundDrawable(new ColorDrawable());
        filterPopup.setElevation(10.0F);
    }

    private void setupDataViews() {
        if (getActivity() == null) {
            return;
        }
        // The settings decide which optional filter options exist: collision, the four tire
        // pressure kinds and backup events.
        boolean collisionEnabled = AppSettings.getInstance().getBoolean("ACCIDENT_DETECTION", false);
        boolean tirePressureEnabled = AppSettings.getInstance().getBoolean("TIRE_PRESSURE", false)
                && AppSettings.getInstance().getBoolean("TIRE_PRESSURE_LIVEMAPS", false);
        boolean backupEventEnabled = AppSettings.getInstance().getBoolean("VIOLATION_FIRST_MOVE_FORWARD", false);
        if (this.filterOptions == null) {
            this.filterOptions = new ArrayList<>();
        }
        this.filterOptions.clear();
        this.filterOptions.add(Integer.valueOf(R.string.bc_filter_braking));
        this.filterOptions.add(Integer.valueOf(R.string.bc_filter_acceleration));
        this.filterOptions.add(Integer.valueOf(R.string.bc_filter_speeding));
        this.filterOptions.add(Integer.valueOf(R.string.bc_filter_idling));
        if (collisionEnabled) {
            this.filterOptions.add(Integer.valueOf(R.string.bc_filter_collision));
        }
        if (tirePressureEnabled) {
            this.filterOptions.add(Integer.valueOf(R.string.bc_filter_high_tire_pressure));
            this.filterOptions.add(Integer.valueOf(R.string.bc_filter_low_tire_pressure));
            this.filterOptions.add(Integer.valueOf(R.string.bc_filter_slow_leak));
            this.filterOptions.add(Integer.valueOf(R.string.bc_filter_tire_pressure_resolved));
        }
        if (backupEventEnabled) {
            this.filterOptions.add(Integer.valueOf(R.string.bc_filter_backup_event));
        }
        // Options are ordered by their localized label text, so the order depends on the device
        // language.
        Collections.sort(this.filterOptions, new Comparator() {
            public int compareLabels(Integer first, Integer second) {
                return BaseApplication.getContext().getString(first.intValue())
                        .compareTo(BaseApplication.getContext().getString(second.intValue()));
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareLabels((Integer) o1, (Integer) o2);
            }
        });
        // "Others" always stays last.
        this.filterOptions.add(Integer.valueOf(R.string.bc_filter_others));
        // On the first call every option except Others is selected; the per-feature adds and
        // removes keep that set in line with the setting flags.
        if (selectedFilters == null) {
            HashSet filters = new HashSet<>(this.filterOptions.subList(0, this.filterOptions.size() - 1));
            selectedFilters = filters;
            if (!collisionEnabled) {
                filters.remove(R.string.bc_filter_collision);
            } else {
                filters.add(R.string.bc_filter_collision);
            }
            if (!tirePressureEnabled) {
                selectedFilters.remove(R.string.bc_filter_high_tire_pressure);
                selectedFilters.remove(R.string.bc_filter_low_tire_pressure);
                selectedFilters.remove(R.string.bc_filter_slow_leak);
                selectedFilters.remove(R.string.bc_filter_tire_pressure_resolved);
            } else {
                selectedFilters.add(R.string.bc_filter_high_tire_pressure);
                selectedFilters.add(R.string.bc_filter_low_tire_pressure);
                selectedFilters.add(R.string.bc_filter_slow_leak);
                selectedFilters.add(R.string.bc_filter_tire_pressure_resolved);
            }
            if (!backupEventEnabled) {
                selectedFilters.remove(R.string.bc_filter_backup_event);
            } else {
                selectedFilters.add(R.string.bc_filter_backup_event);
            }
        }
        // With no groups the empty view stays, showing whatever loading or error state refreshData
        // left on it.
        ArrayList events = groupedEvents;
        if (events != null && !events.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            dataView.setVisibility(View.VISIBLE);
            if (listMode) {
                mapLayout.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
                rootView.setBackgroundColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.app_bg_color));
            } else {
                mapLayout.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.GONE);
                rootView.setBackgroundColor(Color.WHITE);
            }
            // The device zone and its display name come from the first group head; the time zone
            // popup is rebuilt with them on every call.
            if (!groupedEvents.isEmpty()) {
                deviceTimeZone = TimeZone.getTimeZone(((SafetyEvent) groupedEvents.get(0)).timeZone);
                timeZoneName = ((SafetyEvent) groupedEvents.get(0)).displayTimeZone;
            }
            timezonePopup = BreadcrumbUtils.createTimezonePopup(getActivity(), defaultTimeZone, timeZoneName, this);
            createFilterPopup();
            updateSummary();
            drawMapData();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            dataView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the map. If it is not ready, the flag makes the map-ready callback onMapReady draw later. The
     * order is endpoint markers, category markers, the controller, the bounds, and finally the
     * route, which may load asynchronously.
     */
    private void drawMapData() {
        GoogleMap map = googleMap;
        if (map == null) {
            FileLogger.warn(TAG, "Map is not yet ready");
            mapReadyPending = true;
            return;
        }
        mapReadyPending = false;
        // Clearing removes every marker and the route line drawn so far, so each call redraws all
        // of them from the current lists.
        map.clear();
        ArrayList points = routePoints;
        // The start and end markers use the first and last event points, not the snapped path.
        if (points != null && !points.isEmpty()) {
            BreadcrumbUtils.createMarker(new maps.GoogleMapWrapper(googleMap), (LatLng) routePoints.get(0), R.drawable.trips_ic_map_start,
                    timezone, startEvent);
            BreadcrumbUtils.createMarker(new maps.GoogleMapWrapper(googleMap), (LatLng) routePoints.get(routePoints.size() - 1),
                    R.drawable.trips_ic_map_end, timezone, endEvent);
        }
        for (Integer filter : (ArrayList<Integer>) filterOptions) {
            showEventMarkers(filter, selectedFilters.contains(filter));
        }
        // The play controller only belongs in map mode; in list mode it keeps its current
        // visibility.
        if (!listMode) {
            updatePlayController(false);
        }
        adjustMapBounds();
        loadRoutePath();
    }

    private void loadRoutePath() {
        // A path already snapped is reused, so snapping runs once per fetch; clearData sets it
        // back to null.
        ArrayList path = routePath;
        if (path != null && !path.isEmpty()) {
            drawRoutePath();
        } else {
            RouteChunker.getInstance().snapToRoads(routePoints, 0L, new CommunicationHandler() {
                @Override
                public void handleMessage(Message message) {
                    // The path is replaced even when snapping fails, so it ends up as an empty
                    // list rather than null and updatePlayController hides the controller instead
                    // of leaving the shimmer.
                    BreadcrumbFragment.this.routePath = new ArrayList<>();
                    if (message.what == 1) {
                        List result = (List) message.obj;
                        BreadcrumbFragment.this.routePath.addAll(result);
                        if (!BreadcrumbFragment.this.routePath.isEmpty()) {
                            // A one-point path draws no line but still sets pathBounds;
                            // adjustMapBounds ignores pathBounds until the path has two points.
                            if (BreadcrumbFragment.this.routePath.size() > 1) {
                                BreadcrumbFragment.this.drawRoutePath();
                            }
                            BreadcrumbFragment.this.pathBounds = new LatLngBounds.Builder();
                            for (LatLng point : (ArrayList<LatLng>) BreadcrumbFragment.this.routePath) {
                                BreadcrumbFragment.this.pathBounds.include(point);
                            }
                        }
                    }
                    // Replaces the shimmering placeholder with a working controller, or hides it
                    // when the path is too short.
                    BreadcrumbFragment.this.updatePlayController(false);
                }
            });
        }
    }

    private void hideDateSelector(boolean animate) {
        if (animate) {
            // The animation callbacks keep datePickerAnimating in step with the hide animation;
            // without animation the widget is just hidden.
            dateSelector.hideView(dateSelectionWidget, new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    BreadcrumbFragment.this.datePickerAnimating = false;
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    BreadcrumbFragment.this.datePickerAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
        } else {
            dateSelectionWidget.setVisibility(View.GONE);
        }
    }

    private void pausePlayback() {
        if (!playOptionsVisible) {
            return;
        }
        // Clearing playing stops the frame loop at its next frame; the stop button stays visible
        // so the user can reset.
        playing = false;
        playButton.setImageResource(R.drawable.ic_bc_play);
        stopButton.setVisibility(View.VISIBLE);
    }

    private void drawRoutePath() {
        // The snapped path is drawn in the accent color with round caps. The options are built
        // before the map check, so a missing map only skips the drawing.
        PolylineOptions options = new PolylineOptions();
        options.color(ContextCompat.getColor(BaseApplication.getContext(), R.color.color_accent));
        options.startCap(new RoundCap());
        options.endCap(new RoundCap());
        options.addAll(routePath);
        GoogleMap map = googleMap;
        if (map != null) {
            map.addPolyline(options);
        }
        ArrayList path = routePath;
        if (path != null && path.size() > 1) {
            adjustMapBounds();
        }
    }

    /**
     * Called first in the fetch handler for every result, so old markers, lists and bounds never
     * mix with new data; routePath goes back to null, so the next load snaps again.
     */
    private void clearData() {
        rawEvents = null;
        groupedEvents = null;
        eventGroups = null;
        brakingEvents.clear();
        accelerationEvents.clear();
        speedingEvents.clear();
        idlingEvents.clear();
        collisionEvents.clear();
        highTirePressureEvents.clear();
        lowTirePressureEvents.clear();
        slowLeakEvents.clear();
        tirePressureResolvedEvents.clear();
        backupEvents.clear();
        otherEvents.clear();
        brakingMarkers.clear();
        accelerationMarkers.clear();
        speedingMarkers.clear();
        idlingMarkers.clear();
        collisionMarkers.clear();
        highTirePressureMarkers.clear();
        lowTirePressureMarkers.clear();
        slowLeakMarkers.clear();
        tirePressureResolvedMarkers.clear();
        backupMarkers.clear();
        otherMarkers.clear();
        selectedMarker = null;
        routePoints = null;
        routeBounds = null;
        pathBounds = null;
        routePath = null;
        playController.setVisibility(View.GONE);
    }

    // Moves the header controls between list and map layout and fades their colors.
    private void animateHeaderMode() {
        ((ViewGroup) dateContainer).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dateContainer.getLayoutParams();
        float[] fromHsv = new float[3];
        float[] toHsv = new float[3];
        // The caller has already flipped listMode, so true here means going back to the list: the
        // date container is centered (rule 14, CENTER_HORIZONTAL), the filter button hidden, and
        // the backgrounds reversed. Map mode aligns it to the parent's left (rule 9) and shows the
        // filter button.
        if (listMode) {
            Color.colorToHSV(Color.parseColor("#FFFFFFFF"), fromHsv);
            Color.colorToHSV(Color.parseColor("#FF0069b1"), toHsv);
            layoutParams.removeRule(9);
            layoutParams.addRule(14);
            dateContainer.setLayoutParams(layoutParams);
            filterButton.setVisibility(View.GONE);
            vehicleBackground.reverseTransition(100);
            dateBackground.reverseTransition(100);
        } else {
            Color.colorToHSV(Color.parseColor("#FF0069b1"), fromHsv);
            Color.colorToHSV(Color.parseColor("#FFFFFFFF"), toHsv);
            layoutParams.removeRule(14);
            layoutParams.addRule(9);
            dateContainer.setLayoutParams(layoutParams);
            filterButton.setVisibility(View.VISIBLE);
            vehicleBackground.startTransition(100);
            dateBackground.startTransition(100);
        }
        // Over 100 ms each HSV component moves linearly from the start color to the end color; at
        // fraction 0.5 every component is halfway. The same color is applied to the name, date,
        // icons and compound drawables.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F).setDuration(100L);
        float[] currentHsv = new float[3];
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                currentHsv[0] = fromHsv[0] + (toHsv[0] - fromHsv[0]) * valueAnimator.getAnimatedFraction();
                currentHsv[1] = fromHsv[1] + (toHsv[1] - fromHsv[1]) * valueAnimator.getAnimatedFraction();
                currentHsv[2] = fromHsv[2] + (toHsv[2] - fromHsv[2]) * valueAnimator.getAnimatedFraction();
                int color = Color.HSVToColor(currentHsv);
                BreadcrumbFragment.this.vehicleNameView.setTextColor(color);
                BreadcrumbFragment.this.tintCompoundDrawables(BreadcrumbFragment.this.vehicleNameView, color);
                BreadcrumbFragment.this.vehicleIcon.setImageTintList(ColorStateList.valueOf(color));
                BreadcrumbFragment.this.dateText.setTextColor(color);
                BreadcrumbFragment.this.tintCompoundDrawables(BreadcrumbFragment.this.dateText, color);
                BreadcrumbFragment.this.dateIcon.setImageTintList(ColorStateList.valueOf(color));
            }
        });
        animator.start();
    }

    private void tintCompoundDrawables(TextView view, int color) {
        // SRC_IN keeps each drawable's shape and replaces its color, and null slots are skipped.
        for (Drawable drawable : view.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    private void updatePlayController(boolean restorePlayback) {
        // Three outcomes in map mode with play options: a path still loading gives a shimmering
        // controller with no listeners, a usable path gives a working one, and an empty or
        // one-point path falls through to hiding it.
        if (playOptionsVisible && !listMode) {
            ArrayList path = routePath;
            if (path == null || path.size() > 1) {
                ArrayList loadedPath = routePath;
                if (loadedPath == null) {
                    // Path still loading: show the controller shimmering without actions.
                    playButton.setOnClickListener(null);
                    forwardButton.setOnClickListener(null);
                    backwardButton.setOnClickListener(null);
                    stopButton.setOnClickListener(null);
                    playbackSpeedText.setOnClickListener(null);
                    progressBar.setOnSeekBarChangeListener(null);
                    playController.setVisibility(View.VISIBLE);
                    playController.showShimmer(true);
                    return;
                }
                // The seek bar's range is the path indexes, so a progress value can be used
                // directly as a routePath index.
                progressBar.setMax(loadedPath.size() - 1);
                playController.setVisibility(View.VISIBLE);
                playController.hideShimmer();
                playButton.setOnClickListener(this);
                forwardButton.setOnClickListener(this);
                backwardButton.setOnClickListener(this);
                stopButton.setOnClickListener(this);
                playbackSpeedText.setOnClickListener(this);
                progressBar.setOnSeekBarChangeListener(this);
                // After the view is recreated during playback, the playback is put back in a
                // paused state with the marker on the last point passed, index minus one, since
                // playbackIndex is the point being approached.
                if (playbackStarted && restorePlayback) {
                    progressBar.setProgress(Math.max(0, Math.min(playbackIndex, routePath.size())));
                    headerView.setVisibility(View.GONE);
                    pausePlayback();
                    progressBar.setEnabled(true);
                    if (googleMap != null) {
                        MarkerOptions options = new MarkerOptions();
                        options.position((LatLng) routePath.get(Math.max(0, playbackIndex - 1)));
                        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.gmap_green_marker));
                        playbackMarker = googleMap.addMarker(options);
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom((LatLng) routePath.get(playbackIndex - 1), 18.0F));
                    }
                }
                return;
            }
        }
        playController.setVisibility(View.GONE);
    }

    /**
     * The trackee list holds vehicles and assets from the database, sorted by name key and then by
     * VehicleNameComparator. The list and the popup are built once and reused. A reload also rebuilds
     * the popup so its adapter gets the new list, and onDestroyView drops both.
     */
    private void showVehicleSelector(Context context) {
        // An empty list counts as not loaded and is queried again.
        List list = vehicles;
        if (list == null || list.isEmpty()) {
            vehicles = new ArrayList<>();
            vehicles.addAll(DatabaseManager.getInstance().query(VehicleRecord.class, null));
            vehicles.addAll(DatabaseManager.getInstance().query(Asset.class, null));
            // Sorted by the name key first and then by VehicleNameComparator for ties.
            vehicles = (List) vehicles.stream()
                    .sorted(Comparator.comparing(new TrackeeNameKeyExtractor()).thenComparing(new VehicleNameComparator()))
                    .collect(Collectors.toList());
            vehiclePopup = null;
        }
        if (vehiclePopup == null) {
            vehiclePopup = new PopupWindow(getActivity());
            vehiclePopup.setBackgroundDrawable(new ColorDrawable(-1));
            vehiclePopup.setWidth(PopupHelper.dpToPx(300));
            vehiclePopup.setHeight(-2);
            vehiclePopup.setOutsideTouchable(true);
            vehiclePopup.setFocusable(true);
            vehiclePopup.setClippingEnabled(false);
            vehiclePopup.setTouchable(true);
            vehiclePopup.setElevation(PopupHelper.dpToPx(100));
            View popupView = (LinearLayout) LayoutInflater.from(context)
                    .inflate(R.layout.bc_list_selector_layout, null, false);
            vehicleFilterText = (EditText) popupView.findViewById(R.id.bc_vehicle_selector_filter_text);
            ListView vehicleListView = (ListView) popupView.findViewById(R.id.bc_vehicle_selector_list);
            vehiclePopup.setContentView(popupView);
            VehicleSelectAdapter adapter = new VehicleSelectAdapter(getActivity(), vehicles);
            vehicleListView.setAdapter(adapter);
            vehicleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View itemView, int position, long id) {
                    BreadcrumbFragment.this.vehiclePopup.dismiss();
                    Trackee item = (Trackee) vehicleListView.getAdapter().getItem(position);
                    // Picking the trackee already shown, or one without an id, only closes the
                    // popup.
                    if (!AppUtils.isEmpty(item.getId()) && !item.getId().equals(BreadcrumbFragment.this.vehicleId)) {
                        BreadcrumbFragment.this.vehicleName = item.getName();
                        BreadcrumbFragment.this.vehicleId = item.getId();
                        Long updateMillis = item.lastContactDate;
                        // A missing lastContactDate is stored as 0.
                        BreadcrumbFragment.this.lastUpdateMillis = updateMillis == null ? 0L : updateMillis.longValue();
                        BreadcrumbFragment.this.trackeeType = item.getTrackeeType();
                        BreadcrumbFragment.this.vehicleType = item instanceof VehicleRecord
                                ? ((VehicleRecord) item).getVehicleType() : -1;
                        BreadcrumbFragment.this.vehicleNameView.setText(BreadcrumbFragment.this.vehicleName);
                        if (BreadcrumbFragment.this.trackeeType == TrackeeType.ASSET.getTypeConstant()) {
                            BreadcrumbFragment.this.vehicleIcon.setImageResource(R.drawable.asset_ic);
                        } else {
                            BreadcrumbFragment.this.vehicleIcon.setImageResource(
                                    AppUtils.getVehicleIcon(BreadcrumbFragment.this.vehicleType));
                        }
                        // The new trackee's data replaces the old through a full fetch for the
                        // same date.
                        BreadcrumbFragment.this.refreshData();
                    }
                }
            });
            vehicleFilterText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    // Typing filters the adapter's rows by the typed text.
                    adapter.getFilter().filter(sequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {}

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            });
            // The popup height is limited to the space below the anchor. For example, 40 rows of
            // 120 px need 4800 px; if the screen height minus the anchor's top and height leaves
            // 1500 px, the popup is set to 1500 px.
            int[] location = {0, 0};
            vehicleContainer.getLocationOnScreen(location);
            int top = location[1];
            if (!vehicles.isEmpty()) {
                // Limit the popup to the space below the anchor.
                View rowView = vehicleListView.getAdapter().getView(0, null, vehicleListView);
                rowView.measure(0, 0);
                int listHeight = vehicleListView.getAdapter().getCount() * rowView.getMeasuredHeight();
                int availableHeight = AppNavigator.getInstance().getScreenHeight() - top - vehicleContainer.getHeight();
                if (listHeight > availableHeight) {
                    vehiclePopup.setHeight(availableHeight);
                }
            }
        }
        // The popup is 300 dp wide and is moved left by half the difference from the anchor width,
        // so it sits centered under the anchor.
        int offset = (PopupHelper.dpToPx(300) - vehicleContainer.getWidth()) / 2;
        vehiclePopup.showAsDropDown(vehicleContainer, -offset, 5);
        View filterText = vehicleFilterText;
        if (filterText != null) {
            // The filter text is cleared 100 ms after opening, so a reopened popup lists every
            // trackee.
            filterText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BreadcrumbFragment.this.vehicleFilterText.setText(null);
                }
            }, 100L);
        }
    }

    private void startPlayback() {
        if (playOptionsVisible && !listMode && googleMap != null) {
            // Snapshot of all current event markers that the playback loop checks for nearness.
            List eventMarkers = new ArrayList<>();
            eventMarkers.addAll(brakingMarkers);
            eventMarkers.addAll(accelerationMarkers);
            eventMarkers.addAll(speedingMarkers);
            eventMarkers.addAll(idlingMarkers);
            eventMarkers.addAll(collisionMarkers);
            eventMarkers.addAll(highTirePressureMarkers);
            eventMarkers.addAll(lowTirePressureMarkers);
            eventMarkers.addAll(slowLeakMarkers);
            eventMarkers.addAll(tirePressureResolvedMarkers);
            eventMarkers.addAll(backupMarkers);
            eventMarkers.addAll(otherMarkers);
            // A first start hides the header, drops the green marker on the first event point and
            // moves the camera there; the first segment, toward path point 1, starts after a 1000
            // ms delay.
            if (!playbackStarted) {
                headerView.setVisibility(View.GONE);
                MarkerOptions options = new MarkerOptions();
                options.position((LatLng) routePoints.get(0));
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.gmap_green_marker));
                playbackMarker = googleMap.addMarker(options);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom((LatLng) routePoints.get(0), 18.0F));
                lastMarkerPosition = null;
                playbackIndex = 1;
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BreadcrumbFragment.this.animatePlaybackStep(BreadcrumbFragment.this.playbackMarker, eventMarkers);
                    }
                }, 1000L);
            } else {
                // Resuming continues from wherever the marker is now; the frame is posted, so it
                // runs after playing is set below.
                animatePlaybackStep(playbackMarker, eventMarkers);
            }
            progressBar.setEnabled(true);
            playButton.setImageResource(R.drawable.ic_bc_pause);
            stopButton.setVisibility(View.VISIBLE);
            playbackStarted = true;
            playing = true;
        }
    }

    private void stopPlayback(boolean resetMap) {
        if (!playOptionsVisible) {
            return;
        }
        playButton.setImageResource(R.drawable.ic_bc_play);
        // Resets the controls, seek bar and header, then removes the playback marker; the next
        // start begins from the first point again.
        stopButton.setVisibility(View.GONE);
        progressBar.setProgress(0);
        progressBar.setEnabled(false);
        playbackStarted = false;
        playing = false;
        headerView.setVisibility(View.VISIBLE);
        Marker marker = playbackMarker;
        if (marker != null) {
            marker.remove();
        }
        // With resetMap the event panel closes and the camera fits the route again; switching to
        // the list passes false.
        if (resetMap) {
            onInfoWindowClose(null);
            adjustMapBounds();
        }
    }

    private void regroupEvents() {
        groupedEvents = new ArrayList<>();
        eventGroups = new HashMap<>();
        ArrayList events = rawEvents;
        if (events != null) {
            ArrayList group = null;
            // An event joins the open group when isPairedStartEvent accepts it for the group's
            // last type; otherwise it opens a new group and becomes its head. The same rule is
            // used in the fetch handler.
            if (sortAscending) {
                String groupType = null;
                for (SafetyEvent event : (ArrayList<SafetyEvent>) events) {
                    if (group != null && BreadcrumbUtils.isPairedStartEvent(event.eventType, groupType)) {
                        group.add(event);
                        if (!groupType.equals(event.eventType)) {
                            groupType = event.eventType;
                        }
                        continue;
                    }
                    groupType = event.eventType;
                    group = new ArrayList<>();
                    groupedEvents.add(event);
                    eventGroups.put(event, group);
                }
            } else {
                // Descending order walks the raw events backwards and pairs with isPairedEndEvent,
                // so groups are formed from their ending event.
                String groupType = null;
                for (int i = events.size() - 1; i >= 0; i--) {
                    SafetyEvent event = (SafetyEvent) rawEvents.get(i);
                    if (group != null && BreadcrumbUtils.isPairedEndEvent(event.eventType, groupType)) {
                        group.add(event);
                        if (!groupType.equals(event.eventType)) {
                            groupType = event.eventType;
                        }
                    } else {
                        groupType = event.eventType;
                        group = new ArrayList<>();
                        groupedEvents.add(event);
                        eventGroups.put(event, group);
                    }
                }
            }
            // eventAdapter exists here because the fetch handler creates it whenever rawEvents is
            // non-null.
            eventAdapter.updateData(sortAscending, groupedEvents, eventGroups);
        }
    }

    // Merges consecutive idling events into one, accumulating the idle duration in seconds.
    private void addIdlingEvent(SafetyEvent event, SafetyEvent previous) {
        // Events with a zero latitude or longitude count as having no location and are not kept
        // for markers.
        if (Math.abs(event.lat.doubleValue()) > 0.0 && Math.abs(event.lng.doubleValue()) > 0.0) {
            // A run of consecutive idling events is merged into the latest one. Its route point
            // was appended just before this call, so the second-to-last route point is the
            // previous event's and is dropped. For example, STARTED at 10:00:00 with 0 s, then
            // MESSAGE at 10:05:00 gives 300 s, then ENDED at 10:07:30 gives 450 s, and only the
            // ENDED event remains.
            if (previous != null && (previous.eventType.equals("IDLING_STARTED")
                    || previous.eventType.equals("IDLING_MESSAGE") || previous.eventType.equals("IDLING_ENDED"))) {
                if (Math.abs(previous.lat.doubleValue()) > 0.0 && Math.abs(previous.lng.doubleValue()) > 0.0) {
                    ArrayList points = routePoints;
                    points.remove(points.size() - 2);
                }
                idlingEvents.remove(previous);
                Integer duration = previous.idlingTime;
                event.idlingTime = (duration != null ? duration.intValue() : 0)
                        + (int) ((event.dateAndTime - previous.dateAndTime) / 1000L);
            } else {
                event.idlingTime = 0;
            }
            idlingEvents.add(event);
        }
    }

    private void showEventMarkers(int filter, boolean show) {
        // Each filter id selects one category's event and marker lists and its marker icon: red
        // for braking, acceleration, speeding and collision, orange for idling, tire pressure and
        // backup, blue for others. Unknown ids do nothing.
        if (filter == R.string.bc_filter_braking) {
            BreadcrumbUtils.refreshMarkers(new maps.GoogleMapWrapper(googleMap), brakingEvents, brakingMarkers, show,
                    R.drawable.gmap_round_marker_red, timezone);
        } else if (filter == R.string.bc_filter_acceleration) {
            BreadcrumbUtils.refreshMarkers(new maps.GoogleMapWrapper(googleMap), accelerationEvents, accelerationMarkers, show,
                    R.drawable.gmap_round_marker_red, timezone);
        } else if (filter == R.string.bc_filter_speeding) {
            BreadcrumbUtils.refreshMarkers(new maps.GoogleMapWrapper(googleMap), speedingEvents, speedingMarkers, show,
                    R.drawable.gmap_round_marker_red, timezone);
        } else if (filter == R.string.bc_filter_idling) {
            BreadcrumbUtils.refreshMarkers(new maps.GoogleMapWrapper(googleMap), idlingEvents, idlingMarkers, show,
                    R.drawable.gmap_round_marker_orange, timezone);
        } else if (filter == R.string.bc_filter_collision) {
            BreadcrumbUtils.refreshMarkers(new maps.GoogleMapWrapper(googleMap), collisionEvents, collisionMarkers, show,
                    R.drawable.gmap_round_marker_red, timezone);
        } else if (filter == R.string.bc_filter_high_tire_pressure) {
            BreadcrumbUtils.refreshMarkers(new maps.GoogleMapWrapper(googleMap), highTirePressureEvents, highTirePressureMarkers, show,
                    R.drawable.gmap_round_marker_orange, timezone);
        } else if (filter == R.string.bc_filter_low_tire_pressure) {
            BreadcrumbUtils.refreshMarkers(new maps.GoogleMapWrapper(googleMap), lowTirePressureEvents, lowTirePressureMarkers, show,
                    R.drawable.gmap_round_marker_orange, timezone);
        } else if (filter == R.string.bc_filter_slow_leak) {
            BreadcrumbUtils.refreshMarkers(new maps.GoogleMapWrapper(googleMap), slowLeakEvents, slowLeakMarkers, show,
                    R.drawable.gmap_round_marker_orange, timezone);
        } else if (filter == R.string.bc_filter_tire_pressure_resolved) {
            BreadcrumbUtils.refreshMarkers(new maps.GoogleMapWrapper(googleMap), tirePressureResolvedEvents, tirePressureResolvedMarkers, show,
                    R.drawable.gmap_round_marker_orange, timezone);
        } else if (filter == R.string.bc_filter_backup_event) {
            BreadcrumbUtils.refreshMarkers(new maps.GoogleMapWrapper(googleMap), backupEvents, backupMarkers, show,
                    R.drawable.gmap_round_marker_orange, timezone);
        } else if (filter == R.string.bc_filter_others) {
            BreadcrumbUtils.refreshMarkers(new maps.GoogleMapWrapper(googleMap), otherEvents, otherMarkers, show,
                    R.drawable.gmap_round_marker_blue, timezone);
        }
    }

    private void updateSummary() {
        // Durations are kept in seconds and formatted by AppUtils.formatDuration.
        driveTimeText.setText(AppUtils.formatDuration(driveTime));
        idleTimeText.setText(AppUtils.formatDuration(idleTime));
        riskyEventsText.setText(String.valueOf(riskyEventCount));
        String distance;
        int length;
        // Distance is in kilometers; converted when miles are configured.
        if ("MILES".equalsIgnoreCase(AppSettings.getInstance().getString("distance", "MILES"))) {
            distance = Math.round(totalDistance * 0.62137119223733) + " " + AppUtils.getDistanceUnit();
            length = Long.toString(Math.round(totalDistance * 0.62137119223733)).length();
        } else {
            distance = Math.round(totalDistance) + " " + AppUtils.getDistanceUnit();
            length = Long.toString(Math.round(totalDistance)).length();
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(BreadcrumbUtils.createStyledText(distance,
                ContextCompat.getColor(BaseApplication.getContext(), R.color.text_color_dark), length));
        distanceText.setText(builder);
    }

    /**
     * Only reason 1 arms pendingCompassShow, which onCameraMove consumes.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        if (reason == REASON_GESTURE) {
            pendingCompassShow = true;
        }
    }

    public void refreshData() {
        // A call while a request is pending is ignored, so only one BreadcrumbCommTask runs at a
        // time.
        if (!fetching) {
            fetching = true;
            // The request window starts at selectedDate.withTimeAtStartOfDay().getMillis(). endMillis uses the same
            // expression that closes open idle and drive periods for past days below, so a change
            // to one must be made to both.
            long startMillis = selectedDate.withTimeAtStartOfDay().getMillis();
            long endMillis = selectedDate.withTimeAtStartOfDay().plusHours(24).minusSeconds(1).getMillis();
            // Inputs are disabled and the loading view shown until the handler below re-enables
            // them.
            vehicleContainer.setEnabled(false);
            dateContainer.setEnabled(false);
            filterButton.setEnabled(false);
            emptyView.setVisibility(View.VISIBLE);
            dataView.setVisibility(View.GONE);
            emptyView.showLoading(R.string.bc_fetching_data, true);
            commTask = new BreadcrumbCommTask(vehicleId, vehicleName, startMillis, endMillis, new CommunicationHandler() {
                @Override
                public void handleMessage(Message message) {
                    // Runs on every result: fetching is cleared and old data dropped first, and
                    // setupDataViews at the end decides between data and empty views.
                    BreadcrumbFragment.this.fetching = false;
                    BreadcrumbFragment.this.clearData();
                    int what = message.what;
                    // 1 is success and 0 failure; on failure the message depends on whether the
                    // network is up. Other codes change nothing but still reach setupDataViews.
                    if (what != 0) {
                        if (what == 1) {
                            BreadcrumbFragment.this.lastFetchTime = System.currentTimeMillis();
                            BreadcrumbFragment.this.rawEvents = BreadcrumbFragment.this.commTask.getBreadcrumbArrayList();
                            BreadcrumbFragment.this.groupedEvents = new ArrayList<>();
                            BreadcrumbFragment.this.eventGroups = new HashMap<>();
                            BreadcrumbFragment.this.riskyEventCount = 0;
                            BreadcrumbFragment.this.totalDistance = 0.0;
                            BreadcrumbFragment.this.idleTime = 0L;
                            BreadcrumbFragment.this.driveTime = 0L;
                            ArrayList group = null;
                            BreadcrumbFragment.this.startEvent = null;
                            BreadcrumbFragment.this.endEvent = null;
                            if (BreadcrumbFragment.this.rawEvents != null) {
                                if (!BreadcrumbFragment.this.rawEvents.isEmpty()) {
                                    // The trackee name shown is refreshed from the first event and
                                    // saved to the recent list.
                                    BreadcrumbFragment.this.vehicleName =
                                            ((SafetyEvent) BreadcrumbFragment.this.rawEvents.get(0)).trackeeName;
                                    BreadcrumbFragment.this.vehicleNameView.setText(BreadcrumbFragment.this.vehicleName);
                                    BreadcrumbUtils.saveRecentVehicle(BreadcrumbFragment.this.vehicleId,
                                            BreadcrumbFragment.this.vehicleName, BreadcrumbFragment.this.vehicleType,
                                            BreadcrumbFragment.this.lastUpdateMillis, BreadcrumbFragment.this.trackeeType);
                                }
                                // Bounds and route points start empty even for an empty fetch;
                                // adjustMapBounds catches the error of building empty bounds.
                                BreadcrumbFragment.this.routeBounds = new LatLngBounds.Builder();
                                BreadcrumbFragment.this.routePoints = new ArrayList<>();
                                // Until the first trip start, driving time is counted from the start of the day.
                                boolean beforeFirstTrip = true;
                                // 0 means no reading yet. The start is the first non-zero odometer
                                // value and the end the last non-null value seen after it. For
                                // example, readings null, 1200, 1235, null, 1250 give 1250 - 1200
                                // = 50.
                                int endOdometer = 0;
                                int startOdometer = 0;
                                // 0 means no idle or drive period is open; the switch below opens
                                // and closes them.
                                long idleStart = 0L;
                                long driveStart = 0L;
                                String groupType = null;
                                SafetyEvent previous = null;
                                // Position of the event in the fetch, so cases can treat the very
                                // first event of the day specially.
                                int index = -1;
                                for (SafetyEvent event : (ArrayList<SafetyEvent>) BreadcrumbFragment.this.rawEvents) {
                                    index++;
                                    if (group != null && BreadcrumbUtils.isPairedStartEvent(event.eventType, groupType)) {
                                        group.add(event);
                                        if (!groupType.equals(event.eventType)) {
                                            groupType = event.eventType;
                                        }
                                    } else {
                                        groupType = event.eventType;
                                        group = new ArrayList<>();
                                        BreadcrumbFragment.this.groupedEvents.add(event);
                                        BreadcrumbFragment.this.eventGroups.put(event, group);
                                    }
                                    // Only events with both coordinates non-zero add a route point
                                    // and can become the start or end event.
                                    if (Math.abs(event.lat.doubleValue()) > 0.0
                                            && Math.abs(event.lng.doubleValue()) > 0.0) {
                                        LatLng point = new LatLng(event.lat, event.lng);
                                        BreadcrumbFragment.this.routeBounds.include(point);
                                        BreadcrumbFragment.this.routePoints.add(point);
                                        if (BreadcrumbFragment.this.startEvent == null) {
                                            BreadcrumbFragment.this.startEvent = event;
                                        }
                                        BreadcrumbFragment.this.endEvent = event;
                                    }
                                    if (startOdometer == 0) {
                                        Integer odometer = event.odometerReading;
                                        if (odometer != null) {
                                            startOdometer = odometer;
                                        }
                                    }
                                    if (startOdometer > 0) {
                                        Integer odometer = event.odometerReading;
                                        if (odometer != null) {
                                            endOdometer = odometer;
                                        }
                                    }
                                    // Most moving event types open a drive period if none is open:
                                    // at the start of the day before the first trip start, at the
                                    // event's own time after it. Tire pressure, collision and
                                    // backup events only fill their lists.
                                    switch (event.eventType) {
                                        case "IDLING_ENDED":
                                            BreadcrumbFragment.this.addIdlingEvent(event, previous);
                                            // Closes the idle period. If the day's first event
                                            // already ends idling, the idle time is counted from
                                            // the start of day; for example, an end at 00:10 adds
                                            // 600 s.
                                            if (idleStart > 0L) {
                                                BreadcrumbFragment.this.idleTime += (event.dateAndTime - idleStart) / 1000L;
                                            } else if (index == 0) {
                                                BreadcrumbFragment.this.idleTime += (event.dateAndTime
                                                        - BreadcrumbFragment.this.selectedDate.withTimeAtStartOfDay().getMillis()) / 1000L;
                                            }
                                            if (driveStart == 0L) {
                                                if (beforeFirstTrip) {
                                                    driveStart = BreadcrumbFragment.this.selectedDate.withTimeAtStartOfDay().getMillis();
                                                } else {
                                                    driveStart = event.dateAndTime;
                                                }
                                            }
                                            idleStart = 0L;
                                            break;
                                        case "GPS_MESSAGE":
                                            if (driveStart == 0L) {
                                                if (beforeFirstTrip) {
                                                    driveStart = BreadcrumbFragment.this.selectedDate.withTimeAtStartOfDay().getMillis();
                                                } else {
                                                    driveStart = event.dateAndTime;
                                                }
                                            }
                                            break;
                                        case "HARD_ACCELERATION_MESSAGE":
                                            if (Math.abs(event.lat.doubleValue()) > 0.0
                                                    && Math.abs(event.lng.doubleValue()) > 0.0) {
                                                BreadcrumbFragment.this.accelerationEvents.add(event);
                                            }
                                            BreadcrumbFragment.this.riskyEventCount++;
                                            if (driveStart == 0L) {
                                                if (beforeFirstTrip) {
                                                    driveStart = BreadcrumbFragment.this.selectedDate.withTimeAtStartOfDay().getMillis();
                                                } else {
                                                    driveStart = event.dateAndTime;
                                                }
                                            }
                                            break;
                                        // Only the start of a speeding period counts as risky; it
                                        // then falls through to the shared handling of the other
                                        // speeding types.
                                        case "OVER_SPEEDING_STARTED":
                                            BreadcrumbFragment.this.riskyEventCount++;
                                            // fall through
                                        case "OVER_SPEEDING_ENDED":
                                        case "OVER_SPEEDING":
                                        case "OVER_SPEEDING_MESSAGE":
                                            if (Math.abs(event.lat.doubleValue()) > 0.0
                                                    && Math.abs(event.lng.doubleValue()) > 0.0) {
                                                BreadcrumbFragment.this.speedingEvents.add(event);
                                            }
                                            if (driveStart == 0L) {
                                                if (beforeFirstTrip) {
                                                    driveStart = BreadcrumbFragment.this.selectedDate.withTimeAtStartOfDay().getMillis();
                                                } else {
                                                    driveStart = event.dateAndTime;
                                                }
                                            }
                                            break;
                                        case "LOW_TIRE_PRESSURE":
                                        case "HIGH_TIRE_PRESSURE":
                                            if (Math.abs(event.lat.doubleValue()) > 0.0
                                                    && Math.abs(event.lng.doubleValue()) > 0.0) {
                                                switch (TirePressureAlertType.fromId(event.tirePressureType)) {
                                                    case CRITICAL_HIGH_PRESSURE:
                                                    case HIGH_PRESSURE_WARNING:
                                                        BreadcrumbFragment.this.highTirePressureEvents.add(event);
                                                        break;
                                                    case LOW_PRESSURE_WARNING:
                                                    case CRITICAL_LOW_PRESSURE:
                                                        BreadcrumbFragment.this.lowTirePressureEvents.add(event);
                                                        break;
                                                    case LOW_PRESSURE_SLOW_LEAK:
                                                        BreadcrumbFragment.this.slowLeakEvents.add(event);
                                                        break;
                                                    case HIGH_PRESSURE_RESOLVED:
                                                    case HIGH_PRESSURE_SLOW_LEAK_RESOLVED:
                                                    case LOW_PRESSURE_RESOLVED:
                                                    case LOW_PRESSURE_SLOW_LEAK_RESOLVED:
                                                        BreadcrumbFragment.this.tirePressureResolvedEvents.add(event);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        case "HARD_BREAKING_MESSAGE":
                                        case "HARD_CORE_BRAKING_MESSAGE":
                                            if (Math.abs(event.lat.doubleValue()) > 0.0
                                                    && Math.abs(event.lng.doubleValue()) > 0.0) {
                                                BreadcrumbFragment.this.brakingEvents.add(event);
                                            }
                                            BreadcrumbFragment.this.riskyEventCount++;
                                            if (driveStart == 0L) {
                                                if (beforeFirstTrip) {
                                                    driveStart = BreadcrumbFragment.this.selectedDate.withTimeAtStartOfDay().getMillis();
                                                } else {
                                                    driveStart = event.dateAndTime;
                                                }
                                            }
                                            break;
                                        case "IDLING_MESSAGE":
                                            BreadcrumbFragment.this.addIdlingEvent(event, previous);
                                            if (idleStart == 0L) {
                                                // An idle message as the day's first event starts
                                                // the idle period at the start of day, otherwise at
                                                // the message time; an idle period already open
                                                // keeps its start.
                                                if (index == 0) {
                                                    idleStart = BreadcrumbFragment.this.selectedDate.withTimeAtStartOfDay().getMillis();
                                                } else {
                                                    idleStart = event.dateAndTime;
                                                }
                                            }
                                            if (driveStart == 0L) {
                                                if (beforeFirstTrip) {
                                                    driveStart = BreadcrumbFragment.this.selectedDate.withTimeAtStartOfDay().getMillis();
                                                } else {
                                                    driveStart = event.dateAndTime;
                                                }
                                            }
                                            break;
                                        case "ACCIDENT_DETECTION":
                                            if (Math.abs(event.lat.doubleValue()) > 0.0
                                                    && Math.abs(event.lng.doubleValue()) > 0.0) {
                                                BreadcrumbFragment.this.collisionEvents.add(event);
                                            }
                                            break;
                                        // A trip start opens driving at its own time, even before
                                        // any earlier event, and ends the start-of-day rule.
                                        case "TRIP_START_MESSAGE":
                                            if (Math.abs(event.lat.doubleValue()) > 0.0
                                                    && Math.abs(event.lng.doubleValue()) > 0.0) {
                                                BreadcrumbFragment.this.otherEvents.add(event);
                                            }
                                            if (driveStart == 0L) {
                                                driveStart = event.dateAndTime;
                                            }
                                            beforeFirstTrip = false;
                                            break;
                                        case "IDLING_STARTED":
                                            BreadcrumbFragment.this.addIdlingEvent(event, previous);
                                            // IDLING_STARTED resets the idle start to its own
                                            // time, even if a period was already open.
                                            idleStart = event.dateAndTime;
                                            if (driveStart == 0L) {
                                                if (beforeFirstTrip) {
                                                    driveStart = BreadcrumbFragment.this.selectedDate.withTimeAtStartOfDay().getMillis();
                                                } else {
                                                    driveStart = event.dateAndTime;
                                                }
                                            }
                                            break;
                                        case "VEHICLE_BACKUP_EVENT":
                                            if (Math.abs(event.lat.doubleValue()) > 0.0
                                                    && Math.abs(event.lng.doubleValue()) > 0.0) {
                                                BreadcrumbFragment.this.backupEvents.add(event);
                                            }
                                            break;
                                        case "TRIP_END_MESSAGE":
                                            if (Math.abs(event.lat.doubleValue()) > 0.0
                                                    && Math.abs(event.lng.doubleValue()) > 0.0) {
                                                BreadcrumbFragment.this.otherEvents.add(event);
                                            }
                                            // A trip end closes the open drive period; for
                                            // example, a start at 08:00 and an end at 08:45 add
                                            // 2700 s.
                                            if (driveStart > 0L) {
                                                BreadcrumbFragment.this.driveTime += (event.dateAndTime - driveStart) / 1000L;
                                                driveStart = 0L;
                                                beforeFirstTrip = false;
                                            }
                                            break;
                                        default:
                                            if (Math.abs(event.lat.doubleValue()) > 0.0
                                                    && Math.abs(event.lng.doubleValue()) > 0.0) {
                                                BreadcrumbFragment.this.otherEvents.add(event);
                                            }
                                            break;
                                    }
                                    // previous is the event just before, whatever its type, so
                                    // idle merging only joins idle events that follow each other
                                    // directly.
                                    previous = event;
                                }
                                BreadcrumbFragment.this.totalDistance = (double) endOdometer - startOdometer;
                                if (BreadcrumbFragment.this.totalDistance < 0.0) {
                                    BreadcrumbFragment.this.totalDistance = 0.0;
                                }
                                // Runs after all category lists are filled, so the start and end
                                // events keep only their start and end markers.
                                BreadcrumbFragment.this.removeEndpointEvents();
                                // Periods still open end now for today, or at the end of the selected day.
                                if (idleStart > 0L) {
                                    // For today, an open period ends at the fetch time; for
                                    // example, idling since 16:00 fetched at 16:30 adds 1800 s.
                                    // For past days it ends at 23:59:59 of the selected day.
                                    if (BreadcrumbFragment.this.selectedDate.toLocalDate().equals(new LocalDate())) {
                                        BreadcrumbFragment.this.idleTime +=
                                                (BreadcrumbFragment.this.lastFetchTime - idleStart) / 1000L;
                                    } else {
                                        BreadcrumbFragment.this.idleTime +=
                                                (BreadcrumbFragment.this.selectedDate.withTimeAtStartOfDay().plusHours(24).minusSeconds(1).getMillis() - idleStart) / 1000L;
                                    }
                                }
                                if (driveStart > 0L) {
                                    if (BreadcrumbFragment.this.selectedDate.toLocalDate().equals(new LocalDate())) {
                                        BreadcrumbFragment.this.driveTime +=
                                                (BreadcrumbFragment.this.lastFetchTime - driveStart) / 1000L;
                                    } else {
                                        BreadcrumbFragment.this.driveTime +=
                                                (BreadcrumbFragment.this.selectedDate.withTimeAtStartOfDay().plusHours(24).minusSeconds(1).getMillis() - driveStart) / 1000L;
                                    }
                                }
                                // The adapter is created grouped ascending, with mode 0 as in the
                                // phone time zone choice; a descending setting then regroups it.
                                BreadcrumbFragment.this.eventAdapter = new BreadcrumbAdapter(
                                        BreadcrumbFragment.this.groupedEvents, BreadcrumbFragment.this.eventGroups,
                                        BreadcrumbFragment.this.timezone, 0, BreadcrumbFragment.this);
                                BreadcrumbFragment.this.eventList.setAdapter(BreadcrumbFragment.this.eventAdapter);
                                if (!BreadcrumbFragment.this.sortAscending) {
                                    BreadcrumbFragment.this.regroupEvents();
                                }
                            }
                            BreadcrumbFragment.this.updateSummary();
                            BreadcrumbFragment.this.emptyView.hideLoading();
                        }
                    } else if (!NetworkUtils.isNetworkAvailable()) {
                        BreadcrumbFragment.this.emptyView.showErrorText(
                                BaseApplication.getContext().getString(R.string.no_network_msg));
                    } else {
                        BreadcrumbFragment.this.emptyView.showErrorText(
                                BaseApplication.getContext().getString(R.string.unexpected_error_msg_updated));
                    }
                    // Runs for success and failure alike, so the view matches the data or shows
                    // the error text set above.
                    BreadcrumbFragment.this.setupDataViews();
                    BreadcrumbFragment.this.vehicleContainer.setEnabled(true);
                    BreadcrumbFragment.this.dateContainer.setEnabled(true);
                    BreadcrumbFragment.this.filterButton.setEnabled(true);
                }
            });
            // The task runs through the shared CommunicationService queue; the handler above
            // receives its result.
            CommunicationService.getInstance().enqueue(commTask);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        FileLogger.debug(TAG, "onMapReady");
        // The map is stored before the activity check, so drawMapData can use it later even if
        // this call returns early.
        googleMap = map;
        if (getActivity() == null) {
            return;
        }
        googleMap.setOnMapClickListener(this);
        googleMap.setOnInfoWindowCloseListener(this);
        // The built-in compass is off; the custom compass button is shown through the camera
        // listeners instead.
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter());
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.setOnCameraMoveListener(this);
        // The satellite preference selects the hybrid map type.
        if (AppPreferences.getInstance().getBoolean("SETTINGS_SHOW_SATELLITE_MAP", false)) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        try {
            // setMapStyle returns false when the style cannot be parsed; a missing resource throws
            // and is only logged.
            if (!googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(BaseApplication.getContext(), AppUtils.getMapStyle()))) {
                FileLogger.warn(TAG, "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            FileLogger.error(TAG, "Can't find style.", e);
        }
        // Draws data that arrived before the map was ready.
        if (mapReadyPending) {
            drawMapData();
        }
        // After the map is recreated during playback, the green marker goes back on the last point
        // passed, one before playbackIndex.
        if (!listMode && playOptionsVisible && playbackStarted) {
            ArrayList path = routePath;
            if (path != null && !path.isEmpty() && playbackIndex > 0) {
                MarkerOptions options = new MarkerOptions();
                options.position((LatLng) routePath.get(playbackIndex - 1));
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.gmap_green_marker));
                playbackMarker = googleMap.addMarker(options);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom((LatLng) routePath.get(playbackIndex - 1), 18.0F));
            }
        }
    }

    @Override
    public String getLogTag() {
        return "BreadcrumbFragment";
    }

    @Override
    public String getScreenName() {
        return "Breadcrumb";
    }

    @Override
    public void onDateSelected(Date date) {
        // The date label shows the chosen day's start in the display time zone; then a full fetch
        // runs for the new date.
        selectedDate = new DateTime(date.getTime());
        DateTime zonedDate = selectedDate.withZone(DateTimeZone.forTimeZone(timezone));
        dateText.setText(AppUtils.formatDate(zonedDate.withTimeAtStartOfDay().toDate(), false, null));
        hideDateSelector(true);
        refreshData();
    }

    @Override
    public void onInfoWindowClose(Marker marker) {
        // Also called directly with null, by playback and stop, to close the event panel and show
        // the summary again.
        FileLogger.debug(TAG, "OnInfoWindowClose marker " + marker);
        eventInfoView.setVisibility(View.GONE);
        summaryInfo.setVisibility(View.VISIBLE);
        selectedMarker = null;
    }

    /**
     * The compass appears once, after onCameraMoveStarted armed it and once getCameraPosition().bearing is non-zero. Its rotation always
     * follows -getCameraPosition().bearing. googleMap must be non-null here.
     */
    @Override
    public void onCameraMove() {
        if (pendingCompassShow && googleMap.getCameraPosition().bearing != 0.0F) {
            compassButton.setVisibility(View.VISIBLE);
            pendingCompassShow = false;
        }
        compassButton.setRotation(-googleMap.getCameraPosition().bearing);
    }

    @Override
    public void onVideoLinkClick(SafetyEvent event) {
        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.SHORT_TOAST);
            return;
        }
        SafetyCamVideos videos = new SafetyCamVideos();
        // The video id is the current time in milliseconds.
        videos.setEventVideoId(Long.toString(System.currentTimeMillis()));
        videos.setVehicleName(vehicleName);
        videos.setFirstName(event.firstName);
        videos.setLastName(event.lastName);
        videos.setDisplayName(event.eventName);
        videos.setEventType(event.eventType);
        videos.setAddress(event.address);
        videos.setEventTime(event.dateAndTime);
        // Media ending in "jpg" is a snapshot, anything else a video.
        if (!AppUtils.isEmpty(event.videoLink)) {
            if (event.videoLink.endsWith("jpg")) {
                videos.setMediaSlot(CameraViewType.ROAD_FACING, null, event.videoLink, null);
            } else {
                videos.setMediaSlot(CameraViewType.ROAD_FACING, event.videoLink, null, null);
            }
        }
        if (!AppUtils.isEmpty(event.secondaryVideoLink)) {
            if (event.secondaryVideoLink.endsWith("jpg")) {
                videos.setMediaSlot(CameraViewType.DRIVER_FACING, null, event.secondaryVideoLink, null);
            } else {
                videos.setMediaSlot(CameraViewType.DRIVER_FACING, event.secondaryVideoLink, null, null);
            }
        }
        // Snapshots are set after the link slots, each with the matching road-facing or
        // driver-facing video link again; other view types get only the snapshot.
        List<SafetyCamVideos.SnapshotLink> mediaList = event.snapshotLinks;
        if (mediaList != null && !mediaList.isEmpty()) {
            for (SafetyCamVideos.SnapshotLink mediaItem : event.snapshotLinks) {
                CameraViewType viewType = CameraViewType.fromTypeId(mediaItem.getSnapshotIndex());
                switch (viewType) {
                    case ROAD_FACING:
                        videos.setMediaSlot(viewType, event.videoLink, mediaItem.getSnapshotLink(), null);
                        continue;
                    case DRIVER_FACING:
                        videos.setMediaSlot(viewType, event.secondaryVideoLink, mediaItem.getSnapshotLink(), null);
                        continue;
                    default:
                        videos.setMediaSlot(viewType, null, mediaItem.getSnapshotLink(), null);
                        continue;
                }
            }
        }
        videos.setUserId(event.userId);
        videos.setGroupId(event.groupId);
        videos.setTripId(event.tripId);
        videos.setEventId(event.id);
        videos.setVehicleId(event.trackeeId);
        videos.setLat(event.lat);
        videos.setLon(event.lng);
        // The vendor id depends on whether either link contains a fixed substring, compared in
        // lower case.
        if (!AppUtils.isEmpty(event.videoLink) && event.videoLink.toLowerCase().contains("surfsight")
                || !AppUtils.isEmpty(event.secondaryVideoLink) && event.secondaryVideoLink.toLowerCase().contains("surfsight")) {
            videos.setVendorId(Integer.toString(15));
        } else {
            videos.setVendorId(Integer.toString(14));
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("SAFETY_CAM_VIDEO", videos);
        SafetyCamVideoFragment fragment = new SafetyCamVideoFragment();
        fragment.setArguments(bundle);
        AppNavigator.getInstance().showFragment(fragment, true);
    }

    @Override
    public void onMapClick(LatLng point) {}

    @Override
    public void onClick(View view) {
        // Clicks are dispatched by view id, since one listener serves the header, map, play
        // controls and time zone popup rows.
        if (view.getId() == R.id.bc_timezone_text_layout) {
            timezonePopup.showAsDropDown(timezoneLayout);
        } else {
            int id = view.getId();
            // Switching to the phone zone updates the zone label, the date label and the adapter;
            // nothing changes when that zone is already in use.
            if (id == R.id.bc_timezone_phone) {
                timezonePopup.dismiss();
                if (!timezone.equals(defaultTimeZone)) {
                    TimeZone zone = timezone = defaultTimeZone;
                    timezoneText.setText(DateTimeZone.forID(zone.getID()).getShortName(System.currentTimeMillis()));
                    dateText.setText(AppUtils.formatDate(selectedDate.toDate(), false, null));
                    eventAdapter.setTimeZoneAndMode(timezone, 0);
                }
            } else if (view.getId() == R.id.bc_timezone_device) {
                timezonePopup.dismiss();
                if (!timezone.equals(deviceTimeZone)) {
                    timezone = deviceTimeZone;
                    timezoneText.setText(timeZoneName);
                    DateTime zonedDate = selectedDate.withZone(DateTimeZone.forTimeZone(timezone));
                    dateText.setText(AppUtils.formatDate(zonedDate.withTimeAtStartOfDay().toDate(), false, null));
                    eventAdapter.setTimeZoneAndMode(timezone, zonedDate.getDayOfYear());
                }
            } else if (view.getId() == R.id.bc_list_toggle) {
                listMode = !listMode;
                animateHeaderMode();
                listContainer.setVisibility(View.GONE);
                mapLayout.setVisibility(View.VISIBLE);
                rootView.setBackgroundColor(Color.WHITE);
                BreadcrumbFragment fragment = this;
                // adjustMapBounds returns while the map layout is hidden, so the fitting runs 100
                // ms later, after the map has been shown.
                mapView.postDelayed(() -> fragment.adjustMapBounds(), 100L);
                updatePlayController(false);
            } else if (view.getId() == R.id.bc_map_toggle) {
                // Leaving the map stops playback without refitting and hides any open info window.
                stopPlayback(false);
                listMode = !listMode;
                animateHeaderMode();
                listContainer.setVisibility(View.VISIBLE);
                mapLayout.setVisibility(View.GONE);
                rootView.setBackgroundColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.app_bg_color));
                Marker marker = this.selectedMarker;
                if (marker != null && marker.isInfoWindowShown()) {
                    this.selectedMarker.hideInfoWindow();
                }
            } else if (view.getId() == R.id.bc_map_rebound) {
                // Refitting pauses running playback first, so the loop does not move the camera
                // away again.
                if (playOptionsVisible && playbackStarted && playing) {
                    pausePlayback();
                }
                adjustMapBounds();
            } else if (view.getId() == R.id.bc_mapview_filter) {
                FileLogger.debug(TAG, "onclick filter popupMeasuredWidth " + filterButton.getWidth());
                // Shifting the popup left by its width minus the button width lines up their right
                // edges; for example, a 240 px popup and a 48 px button give an offset of 192.
                int offset = (int) getResources().getDimension(R.dimen.bc_filter_popup_width) - filterButton.getWidth();
                filterPopup.showAsDropDown(filterButton, -offset, 0);
            } else if (view.getId() == R.id.bc_compass_button) {
                GMapV2Utility.resetBearing(googleMap, compassButton, true);
            } else if (view.getId() == R.id.bc_date_container) {
                // The picker allows today and the 89 days before it.
                dateSelector.show(dateSelectionWidget, selectedDate, null, DateTime.now().minusDays(89),
                        DateTime.now());
            } else if (view.getId() == R.id.bc_mapview_vehicle_container) {
                showVehicleSelector(view.getContext());
            } else if (view.getId() != R.id.bcv_date_selection_widget) {
                if (view.getId() == R.id.bc_mapview_control_play) {
                    if (!playOptionsVisible) {
                        return;
                    }
                    if (playing) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                } else if (view.getId() == R.id.bc_mapview_control_play_forward) {
                    if (!playOptionsVisible || !playbackStarted) {
                        return;
                    }
                    // A step forward pauses, drops the pending frame, jumps 5 points capped at the
                    // last, and puts the marker there. For example, on a 20-point path index 3
                    // becomes 8 and then 9 as the next target, while 17 becomes 19 and stays
                    // there.
                    resumeAfterSeek = playing;
                    pausePlayback();
                    playbackHandler.removeCallbacksAndMessages(null);
                    playbackIndex = Math.min(routePath.size() - 1, playbackIndex + 5);
                    progressBar.setProgress(playbackIndex);
                    if (googleMap != null) {
                        Marker marker = playbackMarker;
                        if (marker != null) {
                            marker.setPosition((LatLng) routePath.get(playbackIndex));
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom((LatLng) routePath.get(playbackIndex), 18.0F));
                            if (playbackIndex < routePath.size() - 1) {
                                playbackIndex++;
                            }
                        }
                    }
                    if (resumeAfterSeek) {
                        // Playback that was running resumes after 500 ms.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BreadcrumbFragment.this.startPlayback();
                            }
                        }, 500L);
                    }
                } else if (view.getId() == R.id.bc_mapview_control_play_backward) {
                    if (!playOptionsVisible || !playbackStarted) {
                        return;
                    }
                    resumeAfterSeek = playing;
                    pausePlayback();
                    playbackHandler.removeCallbacksAndMessages(null);
                    // A step back goes 5 points back, stopping at 0; for example, index 3 becomes
                    // 0, the marker goes to point 0, and the next target is 1.
                    playbackIndex = Math.max(0, playbackIndex - 5);
                    progressBar.setProgress(playbackIndex);
                    if (googleMap != null) {
                        Marker marker = playbackMarker;
                        if (marker != null) {
                            marker.setPosition((LatLng) routePath.get(playbackIndex));
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom((LatLng) routePath.get(playbackIndex), 18.0F));
                            if (playbackIndex < routePath.size() - 1) {
                                playbackIndex++;
                            }
                        }
                    }
                    if (resumeAfterSeek) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BreadcrumbFragment.this.startPlayback();
                            }
                        }, 500L);
                    }
                } else if (view.getId() == R.id.bc_mapview_control_stop) {
                    if (!playOptionsVisible) {
                        return;
                    }
                    stopPlayback(true);
                } else if (view.getId() == R.id.bc_mapview_control_speed) {
                    if (!playOptionsVisible) {
                        return;
                    }
                    ArrayList speeds = new ArrayList<>();
                    speeds.add("0.25x");
                    speeds.add("0.5x");
                    speeds.add("0.75x");
                    speeds.add("1x");
                    speeds.add("1.25x");
                    speeds.add("1.5x");
                    speeds.add("1.75x");
                    speeds.add("2x");
                    speeds.add("3x");
                    // The picker pauses running playback and its dismiss listener resumes it.
                    boolean started = playbackStarted;
                    resumeAfterSeek = started && playing;
                    if (started) {
                        pausePlayback();
                    }
                    BottomSheetPicker.with(view.getContext()).setTitle("Playback Speed").items(speeds)
                            .selectedItem(new DecimalFormat("0.##x", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(playbackSpeed))
                            .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                                @Override
                                public void onSelected(List selection) {
                                    if (selection != null && !selection.isEmpty()) {
                                        BreadcrumbFragment.this.playbackSpeed =
                                                Float.parseFloat(((String) selection.get(0)).replace("x", ""));
                                        NumberFormat format = new DecimalFormat("0.##x");
                                        BreadcrumbFragment.this.playbackSpeedText
                                                .setText(format.format(BreadcrumbFragment.this.playbackSpeed));
                                    }
                                }
                            }).setDismissListener(new BottomSheetPicker.DismissListener() {
                                @Override
                                public void onDismiss() {
                                    if (BreadcrumbFragment.this.resumeAfterSeek) {
                                        BreadcrumbFragment.this.startPlayback();
                                    }
                                }
                            }).show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The phone's zone is captured once; it is the default display zone and the target of the
        // phone zone choice.
        defaultTimeZone = TimeZone.getDefault();
        listMode = true;
        BaseBundle arguments = getArguments();
        if (arguments != null) {
            vehicleName = arguments.getString("BC_KEY_VEHICLE_NAME");
            vehicleId = arguments.getString("BC_KEY_VEHICLE_ID");
            // A missing date argument gives 0, the epoch in the default zone.
            selectedDate = new DateTime(arguments.getLong("BC_KEY_DATE", 0L));
            lastUpdateMillis = arguments.getLong("KEY_VEHICLE_LAST_UPDATE_MILLIS", 0L);
            trackeeType = arguments.getInt("BC_KEY_TRACKEE_TYPE", 0);
            vehicleType = arguments.getInt("BC_KEY_VEHICLE_TYPE", 0);
        }
        // Read once, so changing the setting takes effect only for a new fragment.
        playOptionsVisible = AppSettings.getInstance().getBoolean("is.breadcrumb.play.options.visible", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.bc_fragment, container, false);
        emptyView = (EmptyDataLayout) rootView.findViewById(R.id.bc_empty_view);
        emptyView.setup(R.drawable.bc_ic_no_data, BaseApplication.getContext().getString(R.string.bc_no_data_found));
        emptyView.setVisibility(View.GONE);
        dataView = rootView.findViewById(R.id.bc_data_view);
        listContainer = rootView.findViewById(R.id.bc_list_container);
        mapLayout = rootView.findViewById(R.id.bc_mapview_layout);
        headerView = rootView.findViewById(R.id.bc_header_view);
        vehicleContainer = rootView.findViewById(R.id.bc_mapview_vehicle_container);
        vehicleBackground = (TransitionDrawable) vehicleContainer.getBackground();
        vehicleIcon = (ImageView) rootView.findViewById(R.id.bc_mapview_vehicle_ic);
        vehicleNameView = (TextView) rootView.findViewById(R.id.bc_mapview_vehicle_name);
        dateContainer = rootView.findViewById(R.id.bc_date_container);
        dateBackground = (TransitionDrawable) dateContainer.getBackground();
        dateIcon = (ImageView) rootView.findViewById(R.id.bc_date_img);
        dateText = (TextViewWithCustomFont) rootView.findViewById(R.id.bc_date);
        eventList = (ExpandableListView) rootView.findViewById(R.id.bc_list);
        eventList.setOnGroupExpandListener(this);
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.bc_list_footer, null, false);
        eventList.addFooterView(footerView);
        timezoneLayout = rootView.findViewById(R.id.bc_timezone_text_layout);
        timezoneText = (TextView) rootView.findViewById(R.id.bc_timezone);
        sortByText = (TextView) rootView.findViewById(R.id.bc_sort_by);
        filterButton = rootView.findViewById(R.id.bc_mapview_filter);
        summaryInfo = rootView.findViewById(R.id.bc_mapview_summary_info);
        summaryInfo.setVisibility(View.VISIBLE);
        driveTimeText = (TextView) rootView.findViewById(R.id.bc_drive_time);
        idleTimeText = (TextView) rootView.findViewById(R.id.bc_idle_time);
        distanceText = (TextView) rootView.findViewById(R.id.bc_total_distance);
        riskyEventsText = (TextView) rootView.findViewById(R.id.bc_risky_events);
        eventInfoView = rootView.findViewById(R.id.bc_mapview_event_info);
        eventInfoView.setVisibility(View.GONE);
        eventNameLayout = rootView.findViewById(R.id.bc_map_event_name_layout);
        eventNameText = (TextView) rootView.findViewById(R.id.bc_map_event_name);
        eventVideoLink = (ImageView) rootView.findViewById(R.id.bc_map_event_video_link);
        eventVideoLink.setVisibility(View.GONE);
        eventTimeText = (TextView) rootView.findViewById(R.id.bc_map_event_time);
        driverNameText = (TextView) rootView.findViewById(R.id.bc_map_driver_name);
        eventSpeedLayout = rootView.findViewById(R.id.bc_map_event_speed_layout);
        eventSpeedText = (TextView) rootView.findViewById(R.id.bc_map_event_speed);
        eventAddressText = (TextView) rootView.findViewById(R.id.bc_map_event_address);
        extraInfoLayout1 = rootView.findViewById(R.id.bc_map_extra_info_layout_1);
        extraInfoLayout2 = rootView.findViewById(R.id.bc_map_extra_info_layout_2);
        info1Label = (TextView) rootView.findViewById(R.id.bc_map_info1_label);
        info1Value = (TextView) rootView.findViewById(R.id.bc_map_info1_value);
        info2Label = (TextView) rootView.findViewById(R.id.bc_map_info2_label);
        info2Value = (TextView) rootView.findViewById(R.id.bc_map_info2_value);
        mapView = (MyMap) rootView.findViewById(R.id.bc_mapview);
        // MapView needs the fragment's lifecycle calls forwarded to it; the overrides below
        // forward the rest.
        mapView.onCreate(bundle);
        AppUtils.positionMapLogo(mapView, 81, 0);
        compassButton = (ImageView) rootView.findViewById(R.id.bc_compass_button);
        playController = (ShimmerFrameLayout) rootView.findViewById(R.id.bc_mapview_play_controller);
        playButton = (AppCompatImageView) rootView.findViewById(R.id.bc_mapview_control_play);
        forwardButton = (AppCompatImageView) rootView.findViewById(R.id.bc_mapview_control_play_forward);
        backwardButton = (AppCompatImageView) rootView.findViewById(R.id.bc_mapview_control_play_backward);
        stopButton = (AppCompatImageView) rootView.findViewById(R.id.bc_mapview_control_stop);
        progressBar = (SeekBar) rootView.findViewById(R.id.bc_mapview_control_seekbar);
        playbackSpeedText = (TextView) rootView.findViewById(R.id.bc_mapview_control_speed);
        // onDestroyView sets googleMap to null, so a recreated view asks for the map again.
        if (googleMap == null) {
            mapView.getMapAsync(this);
        }
        if (trackeeType == TrackeeType.ASSET.getTypeConstant()) {
            vehicleIcon.setImageResource(R.drawable.asset_ic);
        } else {
            vehicleIcon.setImageResource(AppUtils.getVehicleIcon(vehicleType));
        }
        vehicleNameView.setText(vehicleName);
        BreadcrumbUtils.saveRecentVehicle(vehicleId, vehicleName, vehicleType, lastUpdateMillis, trackeeType);
        dateText.setText(AppUtils.formatDate(selectedDate.toDate(), false, null));
        // The chosen zone is kept across view recreation; only the first view sets it to the
        // phone's zone.
        if (timezone == null) {
            timezone = defaultTimeZone;
        }
        timezoneText.setText(DateTimeZone.forID(timezone.getID()).getShortName(System.currentTimeMillis()));
        // A request still running shows loading; no data yet starts a fetch; existing data is
        // shown again with the kept adapter.
        if (fetching) {
            dataView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showLoading(R.string.bc_fetching_data, true);
        } else if (groupedEvents == null) {
            refreshData();
        } else {
            BreadcrumbAdapter adapter = eventAdapter;
            if (adapter != null) {
                eventList.setAdapter(adapter);
            }
            setupDataViews();
        }
        // The view opens in the mode last used; map mode runs the header animation to reach the
        // map colors and position.
        if (listMode) {
            mapLayout.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);
            rootView.setBackgroundColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.app_bg_color));
        } else {
            animateHeaderMode();
            listContainer.setVisibility(View.GONE);
            mapLayout.setVisibility(View.VISIBLE);
            rootView.setBackgroundColor(Color.WHITE);
        }
        sortByText.setText(sortAscending ? R.string.bc_sort_ascending : R.string.bc_sort_descending);
        // Flipping the order changes only the grouping of the loaded events; no fetch is made.
        sortByText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BreadcrumbFragment.this.sortAscending = !BreadcrumbFragment.this.sortAscending;
                BreadcrumbFragment.this.sortByText.setText(BreadcrumbFragment.this.sortAscending
                        ? R.string.bc_sort_ascending : R.string.bc_sort_descending);
                BreadcrumbFragment.this.regroupEvents();
            }
        });
        if (playOptionsVisible) {
            ((FloatingActionButton) rootView.findViewById(R.id.bc_list_toggle)).setImageResource(R.drawable.fab_ic_bc_play);
        } else {
            ((FloatingActionButton) rootView.findViewById(R.id.bc_list_toggle)).setImageResource(R.drawable.fab_ic_map);
        }
        filterButton.setOnClickListener(this);
        timezoneLayout.setOnClickListener(this);
        compassButton.setOnClickListener(this);
        rootView.findViewById(R.id.bc_list_toggle).setOnClickListener(this);
        dateContainer.setOnClickListener(this);
        vehicleContainer.setOnClickListener(this);
        rootView.findViewById(R.id.bc_map_toggle).setOnClickListener(this);
        rootView.findViewById(R.id.bc_map_rebound).setOnClickListener(this);
        playButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        playbackSpeedText.setOnClickListener(this);
        // The seek bar stays disabled until playback starts.
        progressBar.setEnabled(false);
        progressBar.setOnSeekBarChangeListener(this);
        dateSelectionWidget = rootView.findViewById(R.id.bcv_date_selection_widget);
        dateSelector = new CalendarPicker();
        dateSelector.setup(dateSelectionWidget, DateTime.now().minusDays(89), DateTime.now(), this);
        dateSelectionWidget.setOnClickListener(this);
        // Restores a paused playback if the view was recreated during one.
        updatePlayController(true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MapView map = mapView;
        if (map != null) {
            map.onDestroy();
        }
        GoogleMap currentMap = googleMap;
        if (currentMap != null) {
            // Listeners are removed and the map is set to null, so later draws set mapReadyPending
            // and wait for a new onMapReady.
            currentMap.setOnCameraMoveStartedListener(null);
            googleMap.setOnCameraMoveListener(null);
            googleMap = null;
        }
        PopupWindow timezoneWindow = timezonePopup;
        if (timezoneWindow != null) {
            timezoneWindow.dismiss();
        }
        PopupWindow filterWindow = filterPopup;
        if (filterWindow != null) {
            filterWindow.dismiss();
        }
        // The vehicle popup and its list are dropped so a new view builds both again; the other
        // popups are only dismissed.
        PopupWindow vehicleWindow = vehiclePopup;
        if (vehicleWindow != null) {
            vehicleWindow.dismiss();
            vehiclePopup = null;
            vehicles = null;
        }
        // Running playback is paused; its frames stop because playing is false.
        if (playOptionsVisible && playbackStarted && playing) {
            pausePlayback();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MapView map = mapView;
        if (map != null) {
            map.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The date selector is hidden without animation and any running playback is paused while
        // the fragment is not in front.
        hideDateSelector(false);
        MapView map = mapView;
        if (map != null) {
            map.onPause();
        }
        selectedMarker = null;
        if (playOptionsVisible && playbackStarted && playing) {
            pausePlayback();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only changes made by the user move the marker; the progress updates from playback and
        // the step buttons are ignored here.
        if (!playOptionsVisible) {
            return;
        }
        if (fromUser) {
            // The marker goes to the chosen point and the index moves one ahead, matching the step
            // buttons.
            playbackIndex = progress;
            if (googleMap != null) {
                Marker marker = playbackMarker;
                if (marker != null) {
                    marker.setPosition((LatLng) routePath.get(progress));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom((LatLng) routePath.get(playbackIndex), 18.0F));
                    if (playbackIndex < routePath.size() - 1) {
                        playbackIndex++;
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MapView map = mapView;
        if (map != null) {
            map.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        MapView map = mapView;
        if (map != null) {
            try {
                // Errors from the map's state saving are ignored so the fragment's own state still
                // gets saved.
                map.onSaveInstanceState(bundle);
            } catch (Exception e) {}
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MapView map = mapView;
        if (map != null) {
            map.onStart();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging pauses playback and remembers whether it was running; releasing resumes it only
        // in that case.
        resumeAfterSeek = playbackStarted && playing;
        pausePlayback();
    }

    @Override
    public void onStop() {
        super.onStop();
        MapView map = mapView;
        if (map != null) {
            map.onStop();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (resumeAfterSeek) {
            startPlayback();
        }
    }

    /**
     * Fills the event panel and hides the summary for markers whose getTag() is a SafetyEvent. Other
     * markers change nothing. Always returns false.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getTag() instanceof SafetyEvent) {
            this.selectedMarker = marker;
            SafetyEvent event = (SafetyEvent) marker.getTag();
            eventNameText.setText(Html.fromHtml(event.eventName));
            eventTimeText.setText(AppUtils.formatTime(event.dateAndTime.longValue(), DateTimeZone.forTimeZone(timezone)));
            // First and last name joined and trimmed; when both are empty "--" is shown.
            String driverName = new StringBuilder()
                    .append(AppUtils.isEmpty(event.firstName) ? "" : event.firstName).append(" ")
                    .append(!AppUtils.isEmpty(event.lastName) ? event.lastName : "").toString().trim();
            driverNameText.setText(AppUtils.isEmpty(driverName) ? "--" : driverName);
            // Fallback text for the second info row when a value is missing.
            String info2Text = "--";
            eventAddressText.setText(BreadcrumbAdapter.buildAddressText(event.nearestLandmarkName, event.address));
            String speed = event.speed != null
                    ? Math.round(AppUtils.convertSpeed(event.speed.doubleValue())) + " " + AppUtils.getSpeedUnit() : "--";
            eventSpeedText.setText(speed);
            List<SafetyCamVideos.SnapshotLink> mediaList = event.snapshotLinks;
            // The video icon appears when the event has any video link or snapshot.
            if (AppUtils.isEmpty(event.videoLink) && AppUtils.isEmpty(event.secondaryVideoLink)
                    && (mediaList == null || mediaList.isEmpty())) {
                eventVideoLink.setVisibility(View.GONE);
                eventVideoLink.setOnClickListener(null);
            } else {
                eventVideoLink.setVisibility(View.VISIBLE);
                eventVideoLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BreadcrumbFragment.this.onVideoLinkClick(event);
                    }
                });
            }
            switch (event.eventType) {
                case "IDLING_ENDED":
                case "IDLING_MESSAGE":
                case "IDLING_STARTED": {
                    eventSpeedLayout.setVisibility(View.GONE);
                    extraInfoLayout1.setVisibility(View.VISIBLE);
                    extraInfoLayout2.setVisibility(View.VISIBLE);
                    eventNameLayout.setBackgroundColor(
                            ContextCompat.getColor(BaseApplication.getContext(), R.color.text_color_orange));
                    eventNameText.setText(R.string.score_subscore_idling);
                    // The event marks the end of idling; the start is derived from the duration.
                    long startTime = event.dateAndTime;
                    Integer duration = event.idlingTime;
                    if (duration != null) {
                        info2Text = AppUtils.formatDuration(duration.intValue());
                        startTime -= (long) (event.idlingTime.intValue() * 1000);
                    }
                    eventTimeText.setText(AppUtils.formatTime(startTime, DateTimeZone.forTimeZone(timezone)));
                    info1Label.setText(R.string.bc_idling_end_time);
                    info1Value.setText(AppUtils.formatTime(event.dateAndTime.longValue(), DateTimeZone.forTimeZone(timezone)));
                    info2Label.setText(R.string.bc_idling_duration_label);
                    info2Value.setText(info2Text);
                    break;
                }
                // Disconnect events keep the event name set above and show speed only.
                case "REAL_TIME_DISCONNECT_EVENT":
                case "DISCONNECT":
                    eventNameLayout.setBackgroundColor(
                            ContextCompat.getColor(BaseApplication.getContext(), R.color.text_color_orange));
                    eventSpeedLayout.setVisibility(View.VISIBLE);
                    extraInfoLayout1.setVisibility(View.GONE);
                    extraInfoLayout2.setVisibility(View.GONE);
                    break;
                case "GPS_MESSAGE":
                    eventSpeedLayout.setVisibility(View.VISIBLE);
                    extraInfoLayout1.setVisibility(View.GONE);
                    extraInfoLayout2.setVisibility(View.GONE);
                    eventNameLayout.setBackgroundColor(
                            ContextCompat.getColor(BaseApplication.getContext(), R.color.color_accent));
                    eventNameText.setText(R.string.bc_gps_tracking_proxy_label);
                    break;
                case "HARD_ACCELERATION_MESSAGE":
                case "HARD_BREAKING_MESSAGE":
                case "HARD_CORE_BRAKING_MESSAGE": {
                    eventSpeedLayout.setVisibility(View.GONE);
                    extraInfoLayout1.setVisibility(View.VISIBLE);
                    extraInfoLayout2.setVisibility(View.VISIBLE);
                    eventNameLayout.setBackgroundColor(
                            ContextCompat.getColor(BaseApplication.getContext(), R.color.text_color_red));
                    String initialSpeed = event.hardbrakeInitialSpeed != null
                            ? Math.round(AppUtils.convertSpeed(event.hardbrakeInitialSpeed.intValue())) + " " + AppUtils.getSpeedUnit()
                            : "--";
                    String finalSpeed = event.hardbrakeFinalSpeed != null
                            ? Math.round(AppUtils.convertSpeed(event.hardbrakeFinalSpeed.intValue())) + " " + AppUtils.getSpeedUnit()
                            : info2Text;
                    info1Label.setText(R.string.trips_events_info_speed_initial);
                    info1Value.setText(initialSpeed);
                    info2Label.setText(R.string.trips_events_info_speed_final);
                    info2Value.setText(finalSpeed);
                    break;
                }
                case "OVER_SPEEDING_STARTED":
                case "OVER_SPEEDING":
                case "OVER_SPEEDING_MESSAGE":
                    eventSpeedLayout.setVisibility(View.VISIBLE);
                    extraInfoLayout1.setVisibility(View.GONE);
                    extraInfoLayout2.setVisibility(View.GONE);
                    eventNameLayout.setBackgroundColor(
                            ContextCompat.getColor(BaseApplication.getContext(), R.color.text_color_red));
                    break;
                // The end of a speeding period shows its peak and average speeds converted to the
                // display unit.
                case "OVER_SPEEDING_ENDED": {
                    eventSpeedLayout.setVisibility(View.VISIBLE);
                    extraInfoLayout1.setVisibility(View.VISIBLE);
                    extraInfoLayout2.setVisibility(View.VISIBLE);
                    eventNameLayout.setBackgroundColor(
                            ContextCompat.getColor(BaseApplication.getContext(), R.color.text_color_red));
                    String maxSpeed = event.overSpeedPeakSpeed != null
                            ? Math.round(AppUtils.convertSpeed(event.overSpeedPeakSpeed.intValue())) + " " + AppUtils.getSpeedUnit()
                            : "--";
                    String avgSpeed = event.overSpeedAverageSpeed != null
                            ? Math.round(AppUtils.convertSpeed(event.overSpeedAverageSpeed.intValue())) + " " + AppUtils.getSpeedUnit()
                            : info2Text;
                    info1Label.setText(R.string.trips_list_view_speed_max);
                    info1Value.setText(maxSpeed);
                    info2Label.setText(R.string.trips_list_view_speed_avg);
                    info2Value.setText(avgSpeed);
                    break;
                }
                case "ACCIDENT_DETECTION": {
                    eventSpeedLayout.setVisibility(View.GONE);
                    extraInfoLayout1.setVisibility(View.VISIBLE);
                    extraInfoLayout2.setVisibility(View.VISIBLE);
                    eventNameLayout.setBackgroundColor(Color.parseColor("#d72531"));
                    String initialSpeed = event.accInitialSpeed != null
                            ? Math.round(AppUtils.convertSpeed(event.accInitialSpeed.intValue())) + " "
                                    + AppUtils.getSpeedUnit()
                            : "--";
                    String finalSpeed = event.accFinalSpeed != null
                            ? Math.round(AppUtils.convertSpeed(event.accFinalSpeed.intValue())) + " "
                                    + AppUtils.getSpeedUnit()
                            : info2Text;
                    info1Label.setText(R.string.trips_events_info_speed_initial);
                    info1Value.setText(initialSpeed);
                    info2Label.setText(R.string.trips_events_info_speed_final);
                    info2Value.setText(finalSpeed);
                    break;
                }
                case "VEHICLE_BACKUP_EVENT":
                    eventSpeedLayout.setVisibility(View.VISIBLE);
                    extraInfoLayout1.setVisibility(View.GONE);
                    extraInfoLayout2.setVisibility(View.GONE);
                    eventNameLayout.setBackgroundColor(
                            ContextCompat.getColor(BaseApplication.getContext(), R.color.text_color_orange));
                    break;
                case "TRIP_END_MESSAGE":
                    eventSpeedLayout.setVisibility(View.GONE);
                    extraInfoLayout1.setVisibility(View.GONE);
                    extraInfoLayout2.setVisibility(View.GONE);
                    eventNameLayout.setBackgroundColor(
                            ContextCompat.getColor(BaseApplication.getContext(), R.color.color_accent));
                    break;
                default:
                    eventSpeedLayout.setVisibility(View.VISIBLE);
                    extraInfoLayout1.setVisibility(View.GONE);
                    extraInfoLayout2.setVisibility(View.GONE);
                    eventNameLayout.setBackgroundColor(
                            ContextCompat.getColor(BaseApplication.getContext(), R.color.color_accent));
                    break;
            }
            eventInfoView.setVisibility(View.VISIBLE);
            summaryInfo.setVisibility(View.GONE);
        }
        // Returning false leaves the map's default marker handling in place, which moves the
        // camera and opens the info window.
        return false;
    }

    @Override
    public boolean shouldInterceptBack() {
        View widget = dateSelectionWidget;
        // Back is taken only while the date widget is visible and not animating; handleBack then
        // hides it with animation.
        return widget != null && widget.getVisibility() == View.VISIBLE && !datePickerAnimating;
    }

    @Override
    protected String getToolbarTitle() {
        return BaseApplication.getContext().getString(R.string.bc_title);
    }

    @Override
    public void handleBack() {
        View widget = dateSelectionWidget;
        if (widget != null && widget.getVisibility() == View.VISIBLE) {
            hideDateSelector(true);
        }
    }

    @Override
    public void onGroupExpand(int groupPosition) {}
}
