/*
 * Static helpers for the breadcrumb map screen. They draw and clear Google Map markers for safety
 * events, style part of a text, build a popup for choosing a timezone, decide whether two
 * consecutive event type strings form a pair, and keep a most-recent-first list of vehicles in
 * preferences as JSON. refreshMarkers calls createMarker once per event and refills the marker
 * list that the caller owns. Both pairing checks map raw strings through EventType.getType and
 * only consider types whose id is at most TRIP_END_MESSAGE. saveRecentVehicle reads, edits and
 * rewrites a single preference key.
 */
package com.evvivan.smartfleet.ui.fragments.breadcrumb;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.SafetyEvent;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import maps.GoogleMapWrapper;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.joda.time.DateTimeZone;

import java.util.ArrayList;
import java.util.TimeZone;

class BreadcrumbUtils {

    /**
     * method to create/refresh event markers
     *
     * @param totalList
     * @param markerList
     */
    static void refreshMarkers(GoogleMapWrapper mapWrapper, ArrayList<SafetyEvent> totalList,
                               ArrayList<Marker> markerList, boolean showEvents, int iconResId, TimeZone tz) {
        // Both branches remove every current marker from the map and empty the list, so old
        // markers never stay drawn; only the true branch then rebuilds markers from totalList.
        if (showEvents) {
            if (!markerList.isEmpty()) {
                for (Marker marker : markerList) {
                    marker.remove();
                }
            }
            // Clearing after removal keeps the list in step with the map. Markers for which
            // addMarker returned null are not added, so the list can end up shorter than
            // totalList.
            markerList.clear();

            for (SafetyEvent se : totalList) {
                Marker marker = createMarker(mapWrapper,
                                                new LatLng(se.lat, se.lng),
                                                iconResId,
                                                tz,
                                                se);
                if (marker != null) {
                    markerList.add(marker);
                }
            }
        } else {
            for (Marker marker : markerList) {
                marker.remove();
            }
            markerList.clear();
        }
    }

    /**
     * Builds the marker options from the event, adds them through the wrapper, and returns the
     * wrapper's result, which may be null. The event itself is stored as the marker's tag, so code
     * holding the marker can recover it.
     */
    static Marker createMarker(GoogleMapWrapper mapWrapper, LatLng latLng, int iconResId, TimeZone tz,
                                  SafetyEvent se) {
        MarkerOptions options = new MarkerOptions();

        options.position(latLng);
        options.icon(BitmapDescriptorFactory.fromResource(iconResId));

        String title;
        Long dateAndTime;
        switch (se.eventType) {
            case "IDLING_ENDED":
            case "IDLING_STARTED":
            case "IDLING_MESSAGE":
                title = BaseApplication.getAppContext().getString(R.string.score_subscore_idling);
                // For idling events the time shown is when idling began: dateAndTime is in
                // milliseconds and idlingTime in seconds. For example, dateAndTime 1,000,000 with
                // idlingTime 120 gives 880,000.
                dateAndTime = se.dateAndTime - se.idlingTime * 1000;
                break;
            case "GPS_MESSAGE":
                title = BaseApplication.getAppContext().getString(R.string.bc_gps_tracking_proxy_label);
                dateAndTime = se.dateAndTime;
                break;
            default:
                // The event name may contain HTML markup; Html.fromHtml parses it and toString
                // keeps only the plain text for the title.
                title = Html.fromHtml(se.eventName).toString();
                dateAndTime = se.dateAndTime;
                break;
        }

        options.title(title);
        // The snippet shows the chosen time in the timezone passed by the caller, converted to a
        // Joda zone for formatting.
        options.snippet(AppUtils.formatTimeInZone(dateAndTime, DateTimeZone.forTimeZone(tz)));

        Marker marker = mapWrapper.addMarker(options);

        if (marker != null) {
            marker.setTag(se);
        }

        return marker;
    }

    /**
     * Characters from offset to the end are drawn at half size in the given color, and the
     * characters before offset are left as they are. For example, "12 km" with offset 2 styles "
     * km". The offset must lie within 0..text.length(), or setSpan throws.
     */
    static SpannableString createStyledText(String text, int color, int offset) {
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.5f); // set text size
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        SpannableString stringBuilder = new SpannableString(text);

        stringBuilder.setSpan(relativeSizeSpan, offset, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(colorSpan, offset, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return stringBuilder;
    }

    /**
     * Method which creates popup window for timezone change selection
     *
     * @param act
     * @param phoneTz
     * @param deviceTz
     * @param onClickListener
     */
    static PopupWindow createTimezonePopup(final Activity act, final TimeZone phoneTz, final String deviceTz, View.OnClickListener onClickListener) {
        PopupWindow mPopWindow = new PopupWindow();

        View popupView = LayoutInflater.from(act).inflate(R.layout.bc_timezone_popup, null, false);
        TextView phoneTzView = (TextView) popupView.findViewById(R.id.bc_timezone_phone);
        TextView deviceTzView = (TextView) popupView.findViewById(R.id.bc_timezone_device);

        // The phone label uses the Joda display name of the phone zone at the current instant, so
        // it reflects whether daylight saving applies right now. The device zone string is shown
        // exactly as passed in.
        String phone = BaseApplication.getAppContext().getString(R.string.phone) + " (" + DateTimeZone.forID(phoneTz.getID()).getName(System.currentTimeMillis()) + ")";
        String device = BaseApplication.getAppContext().getString(R.string.device) + " (" + deviceTz + ")";

        phoneTzView.setText(phone);
        deviceTzView.setText(device);

        // Both rows share one listener, so the caller must tell them apart, for example by view
        // id.
        phoneTzView.setOnClickListener(onClickListener);
        deviceTzView.setOnClickListener(onClickListener);

        mPopWindow.setContentView(popupView);
        mPopWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setFocusable(true);
        mPopWindow.setClippingEnabled(false);
        mPopWindow.setTouchable(true);
        // A transparent ColorDrawable background is set together with outside-touchable and
        // focusable so that a tap outside the popup can dismiss it.
        mPopWindow.setBackgroundDrawable(new ColorDrawable());
        mPopWindow.setElevation(10f);

        return mPopWindow;
    }

    /**
     * method to check if the event is a paired event(i.e.) consecutive event of same type
     *
     * @param eventType
     */
    static boolean isPairedStartEvent(String eventType, String nextEventType) {
        // Types with an id above TRIP_END_MESSAGE (trip start, hard braking, hard acceleration,
        // accident) never pair. DEFAULT has id 0 and passes this check, but the switch has no case
        // for it, so it returns false.
        EventType event = EventType.getType(eventType);
        int dataLimit = EventType.TRIP_END_MESSAGE.getId();

        if (event.getId() > dataLimit) {
            return false;
        }

        EventType nextEvent = EventType.getType(nextEventType);
        if (nextEvent == null || nextEvent.getId() > dataLimit) {
            return false;
        }

        boolean pairFound = false;
        // A start or ongoing event pairs with the end or ongoing event of the same kind. For
        // example, IDLING_STARTED then IDLING_MESSAGE gives true, and IDLING_STARTED then
        // GPS_MESSAGE gives false. GPS and trip-end events only pair with their own type.
        switch (event) {
            case OVER_SPEEDING_STARTED:
            case OVER_SPEEDING_MESSAGE:
                pairFound = nextEvent == EventType.OVER_SPEEDING_ENDED || nextEvent == EventType.OVER_SPEEDING_MESSAGE;
                break;
            case IDLING_STARTED:
            case IDLING_MESSAGE:
                pairFound = nextEvent == EventType.IDLING_ENDED || nextEvent == EventType.IDLING_MESSAGE;
                break;
            case GPS_MESSAGE:
                pairFound = nextEvent == EventType.GPS_MESSAGE;
                break;
            case TRIP_END_MESSAGE:
                pairFound = nextEvent == EventType.TRIP_END_MESSAGE;
        }

        return pairFound;
    }

    /**
     * Mirrors isPairedStartEvent with the roles swapped: here the first event is the end or
     * ongoing side and the next one is the start or ongoing side. For example, OVER_SPEEDING_ENDED
     * then OVER_SPEEDING_STARTED gives true.
     */
    static boolean isPairedEndEvent(String eventType, String nextEventType) {
        EventType event = EventType.getType(eventType);
        int dataLimit = EventType.TRIP_END_MESSAGE.getId();

        if (event.getId() > dataLimit) {
            return false;
        }

        EventType nextEvent = EventType.getType(nextEventType);
        if (nextEvent == null || nextEvent.getId() > dataLimit) {
            return false;
        }

        boolean pairFound = false;
        switch (event) {
            case OVER_SPEEDING_MESSAGE:
            case OVER_SPEEDING_ENDED:
                pairFound = nextEvent == EventType.OVER_SPEEDING_STARTED || nextEvent == EventType.OVER_SPEEDING_MESSAGE;
                break;
            case IDLING_MESSAGE:
            case IDLING_ENDED:
                pairFound = nextEvent == EventType.IDLING_STARTED || nextEvent == EventType.IDLING_MESSAGE;
                break;
            case GPS_MESSAGE:
                pairFound = nextEvent == EventType.GPS_MESSAGE;
                break;
            case TRIP_END_MESSAGE:
                pairFound = nextEvent == EventType.TRIP_END_MESSAGE;
        }

        return pairFound;
    }

    static void saveRecentVehicle(String trackee, String trackeeName, int trackeeType, Long fromTime, int deviceType) {
        String recentSearches = AppPreferences.getInstance().getString("APP_BREADCRUMB_RECENT_SEARCHES", null);
        Gson gson = new Gson();
        ArrayList<RecentVehicle> vehicles;

        if (recentSearches == null) {
            vehicles = new ArrayList<>();
        } else {
            // Parse the existing vehicle list and create a list
            vehicles = gson.fromJson(recentSearches, new TypeToken<ArrayList<RecentVehicle>>() {}.getType());
        }

        if (vehicles == null) {
            vehicles = new ArrayList<>();
        }

        // need to check if this vehicle is already in the list
        // if contained
        //      place it in the first of the list by just updating its properties
        // else
        //      create a new vehicle and the first element by removing last element if its greater than 10
        int index = 0;
        // Linear search by vehicle id. Entries that are null or have a null id are skipped but
        // still counted, so index equals vehicles.size() when no match is found.
        for (RecentVehicle v : vehicles) {
            if (v != null && v.getVehicleId() != null && v.getVehicleId().equals(trackee)) {
                break;
            }

            index++;
        }

        // If the vehicle is already stored, it is moved to the front with refreshed fields. The
        // size does not change, so no trimming happens on this path.
        if (index < vehicles.size()) {
            RecentVehicle vehicle = vehicles.remove(index);
            vehicle.setVehicleId(trackee);
            vehicle.setVehicleName(trackeeName);
            vehicle.setTrackeeType(trackeeType);
            vehicle.setLastUpdateTime(fromTime);
            vehicle.setVehicleType(deviceType);
            vehicles.add(0, vehicle); // insert into the first of the list
        } else {
            // Create a Vehicle Object
            RecentVehicle vehicle = new RecentVehicle();
            vehicle.setVehicleId(trackee);
            vehicle.setVehicleName(trackeeName);
            vehicle.setTrackeeType(trackeeType);
            vehicle.setLastUpdateTime(fromTime);
            vehicle.setVehicleType(deviceType);

            // Add the vehicle to the first of the list
            vehicles.add(0, vehicle);

            // Remove last if greater than 10
            if (vehicles.size() > 10) {
                // Only one entry is dropped per insertion. For example, 10 stored vehicles plus
                // one new vehicle make 11, and the oldest is removed to leave 10.
                vehicles.remove(vehicles.size() - 1);
            }
        }

        // store the updated list
        String update = gson.toJson(vehicles);
        // The whole list is serialized again and overwrites the previous value under the same key.
        AppPreferences.getInstance().putString("APP_BREADCRUMB_RECENT_SEARCHES", update);
    }

    /**
     * The ids are ordered on purpose: the pairing checks treat ids 0 to 8 as pairable and compare
     * against TRIP_END_MESSAGE's id, so renumbering changes which types can pair.
     */
    enum EventType {
        DEFAULT(0),
        OVER_SPEEDING_STARTED(1),
        OVER_SPEEDING_MESSAGE(2),
        OVER_SPEEDING_ENDED(3),
        IDLING_STARTED(4),
        IDLING_MESSAGE(5),
        IDLING_ENDED(6),
        GPS_MESSAGE(7),
        TRIP_END_MESSAGE(8),
        TRIP_START_MESSAGE(9),
        HARD_BREAKING_MESSAGE(10),
        HARD_ACCELERATION_MESSAGE(11),
        ACCIDENT_DETECTION(12);

        final int id;

        EventType(int id) {
            this.id = id;
        }

        /**
         * Maps a raw event type string to a constant and never returns null: a null or unknown
         * string yields DEFAULT. The legacy "OVER_SPEEDING" string maps to OVER_SPEEDING_MESSAGE.
         */
        public static EventType getType(String eventType) {
            if (eventType == null) {
                return DEFAULT;
            }

            switch (eventType) {
                case "OVER_SPEEDING_STARTED":
                    return OVER_SPEEDING_STARTED;
                case "OVER_SPEEDING":
                case "OVER_SPEEDING_MESSAGE":
                    return OVER_SPEEDING_MESSAGE;
                case "OVER_SPEEDING_ENDED":
                    return OVER_SPEEDING_ENDED;
                case "IDLING_STARTED":
                    return IDLING_STARTED;
                case "IDLING_MESSAGE":
                    return IDLING_MESSAGE;
                case "IDLING_ENDED":
                    return IDLING_ENDED;
                case "TRIP_END_MESSAGE":
                    return TRIP_END_MESSAGE;
                case "TRIP_START_MESSAGE":
                    return TRIP_START_MESSAGE;
                case "GPS_MESSAGE":
                    return GPS_MESSAGE;
                case "HARD_ACCELERATION_MESSAGE":
                    return HARD_ACCELERATION_MESSAGE;
                case "HARD_BREAKING_MESSAGE":
                    return HARD_BREAKING_MESSAGE;
                case "ACCIDENT_DETECTION":
                    return ACCIDENT_DETECTION;
                default:
                    return DEFAULT;
            }
        }

        public int getId() {
            return id;
        }
    }

}
