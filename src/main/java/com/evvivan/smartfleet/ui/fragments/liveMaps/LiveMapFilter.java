/*
 * Decides which live-map trackees pass the current filter and offers static actions on a single
 * trackee: a contact flow, navigation to breadcrumb, vehicle info and trips screens, external
 * directions, label styling and event categorisation. Filter state comes either from an assistant
 * ChatResponseEvent set through setFilter or from saved preferences, and loadFilter turns it into
 * a centre point and radius in meters. Callers set the filter and search text, then run
 * filterVehicles, which calls matches for each trackee. matches runs its checks in a fixed order
 * and writes a distance value onto each trackee it examines. SortOption lists the sort choices
 * with their localized labels.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import org.joda.time.DateTime;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.sendbird.utils.SendBirdContactsProvider;
import com.evvivan.sendbird.utils.SendbirdManager;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.fragments.breadcrumb.BreadcrumbFragment;
import com.evvivan.smartfleet.ui.fragments.trip.TripsFragment;
import com.evvivan.smartfleet.ui.widget.CustomFontSpan;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.AppVariant;
import com.evvivan.smartfleet.utility.DrivingState;
import com.evvivan.smartfleet.utility.EventCategory;
import com.evvivan.smartfleet.utility.FontFamily;
import com.evvivan.smartfleet.utility.pojo.LatLngPoint;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;

import chatbot.ChatResponseEvent;
import watson.assistant.LiveMapAssistantResponse;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

class LiveMapFilter {

    public static final String LOG_TAG = "l";
    /**
     * Static, so it is shared by every instance: it holds the contact bottom sheet that is
     * showing, so a new sheet can dismiss the old one and the sheet's click handlers can close it.
     */
    static BottomSheetDialog contactDialog;
    /**
     * Filter from the assistant. Its subtype decides whether loadFilter takes an address and
     * radius from it and whether checkStatusFilter applies an ignition or last-active rule; null
     * means the saved preference filter is used instead.
     */
    private ChatResponseEvent filter;
    private LatLng addressLatLng;
    /**
     * Radius in meters, compared in matches against the haversine distance from addressLatLng.
     */
    private long radiusMeters;
    /**
     * Trimmed search text, or null when blank; null turns the text check in matches off.
     */
    private String searchText;
    /**
     * Categories to keep; a null or empty list lets trackees of every category through.
     */
    private ArrayList eventCategories;
    private Gson gson;

    /**
     * The filter field is still null at this point, so loadFilter takes the address and radius
     * from preferences.
     */
    LiveMapFilter() {
        loadFilter();
    }

    /**
     * Joins the non-blank parts with single spaces and returns the default when nothing is left;
     * for example ("--", "Mon", "", "5pm") gives "Mon 5pm", and ("--", "", " ") or no parts at all
     * gives "--".
     */
    static String joinOrDefault(String defaultDate, String... date) {
        StringBuilder result = new StringBuilder();
        for (String day : date) {
            if (!AppUtils.isBlankString(day)) {
                result.append(" ");
                result.append(day);
            }
        }
        String date_end = result.toString().trim();
        if (AppUtils.isBlankString(date_end)) {
            return defaultDate;
        }
        return date_end;
    }

    /**
     * Picks how to reach the trackee's driver from two channels, chat and phone. Chat counts only
     * when the messaging setting is on, the signed-in user is in the chat contacts and the
     * trackee's user is too. No channel shows an error, chat alone opens the chat window at once,
     * and otherwise a bottom sheet offers the channels that exist.
     */
    static void contactDriver(Trackee trackee) {
        if (trackee == null) {
            AppNavigator.getInstance().showAlert(R.string.error, R.string.unexpected_error_msg);
            return;
        }

        if (AppUtils.isBlankString(trackee.userId)) {
            AppNavigator.getInstance().showAlert(R.string.error, R.string.lm_action_contact_err);
            return;
        }

        // Check for chat initialization
        boolean driverContactsAvailable = false;
        boolean messagingInProgress = false;
        boolean messagingContactsAvailable = false;
        // The trackee is looked up only once the signed-in user is in the contacts; before that
        // the contact list is taken as not loaded yet.
        if (AppSettings.getInstance().getBoolean("MESSAGING_MOBILE", false)) {
            SendBirdContactsProvider contactsProvider = SendBirdContactsProvider.getInstance();
            driverContactsAvailable = contactsProvider.getUser(UserManager.getCurrentUser().userId) != null;

            FileLogger.debug(LOG_TAG, "contactDriver isMessagingContactSynced " + driverContactsAvailable);

            if (driverContactsAvailable) {
                // Check if there is a user for this chat
                messagingContactsAvailable = contactsProvider.getUser(trackee.userId) != null;
                FileLogger.debug(LOG_TAG, "contactDriver isMessagingEnabled  " + messagingContactsAvailable);
            } else {
                // Marks the contact sync as still running, so that when there is also no phone
                // number the user sees a loading message and not the "cannot contact" message.
                SendBirdContactsProvider.getInstance().registerListener(null);
                messagingInProgress = true;
            }
        }

        boolean isPhoneNumberAvailable = !AppUtils.isBlankString(trackee.phoneNumber);

        // Decision table: neither channel gives an error; chat without phone opens chat directly;
        // phone with or without chat opens the sheet, which hides the chat button when chat is
        // unavailable.
        if (!(messagingContactsAvailable || isPhoneNumberAvailable)) {
            // When messaging contacts are not available and phone number is empty, then will show appropriate error
            // message as per the messaging contacts availability.
            if (!messagingInProgress) {
                String driverName = trackee.getDisplayName();

                // Falls back to the email when the driver has no display name, so the error
                // message still names someone.
                if (AppUtils.isBlankString(driverName)) {
                    driverName = trackee.email;
                }
                AppNavigator.getInstance().showAlertText(BaseApplication.getAppContext().getString(R.string.error),
                        String.format(Locale.US, BaseApplication.getAppContext().getString(R.string.lm_action_call_err), driverName));
            } else {
                AppNavigator.getInstance().showAlert(R.string.error, R.string.lm_action_call_loading_err);
            }
        } else if (messagingContactsAvailable && !isPhoneNumberAvailable) {
            SendbirdManager.getInstance().openChatWindow(trackee.userId, null);
        } else {
            // Reached when a phone number exists; the two flags tell the sheet which buttons to
            // hide.
            showContactSheet(trackee, isPhoneNumberAvailable, messagingContactsAvailable);
        }
    }

    /**
     * Builds a styled label of the form "[left] - right", with the bracketed part bold and black
     * and the right part grey. A blank right part gives "--" even when left is set; a blank left
     * part gives just the grey right text. For example ("V12", "Idle") gives "[V12] - Idle".
     */
    public static SpannableStringBuilder buildStyledLabel(final String left, final String right) {
        if (AppUtils.isBlankString(right)) {
            return new SpannableStringBuilder("--");
        }
        CustomFontSpan spanBold = new CustomFontSpan(FontLoader.getTypeface(FontFamily.PROXIMANOVA_BOLD.getName()));
        ForegroundColorSpan leftColorSpan = new ForegroundColorSpan(Color.BLACK);
        ForegroundColorSpan summaryColorSpan = new ForegroundColorSpan(Color.parseColor("#5D6B7B"));
        SpannableStringBuilder labeldBuilder = new SpannableStringBuilder();
        if (!AppUtils.isBlankString(left)) {
            SpannableString label = new SpannableString("[" + left + "]");
            label.setSpan(leftColorSpan, 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            label.setSpan(spanBold, 0, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            labeldBuilder.append(label);
        }
        if (!AppUtils.isBlankString(left) && !AppUtils.isBlankString(right)) {
            labeldBuilder.append(" - ");
        }
        if (!AppUtils.isBlankString(right)) {
            SpannableString summary = new SpannableString(right);
            summary.setSpan(summaryColorSpan, 0, summary.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            labeldBuilder.append(summary);
        }
        return labeldBuilder;
    }

    /**
     * Maps a raw event type string to its category by exact, case-sensitive match; any string not
     * listed, and any blank one, gives OTHERS. matches uses this result when eventCategories is
     * set.
     */
    static EventCategory categoryOf(String eventType) {
        if (AppUtils.isBlankString(eventType)) {
            return EventCategory.OTHERS;
        }
        EventCategory category = EventCategory.OTHERS;
        switch (eventType) {
            case "DTC_MESSAGE":
            case "PENDING_DTC_INFO":
            case "MIL_CHANGE_MESSAGE":
            case "VEHICLE_MIL_INFO":
                category = EventCategory.DIAGNOSTIC_EVENT;
                break;
            case "HARD_ACCELERATION_MESSAGE":
            case "HARD_BREAKING_MESSAGE":
            case "IDLING_MESSAGE":
            case "HARD_CORE_BRAKING_MESSAGE":
            case "OVER_SPEEDING_MESSAGE":
            case "ACCLEEROMETER_Y_AXIS":
            case "ACCLEEROMETER_X_AXIS":
            case "ACCLEEROMETER_Z_AXIS":
            case "HARD_BRAKING_WITH_ACCELEROMETER":
            case "HARD_ACCELERATION_WITH_ACCELEROMETER":
            case "OVER_SPEEDING_STARTED":
            case "ACCEL_EVENT":
            case "HARD_BREAKING_ACCELERATION":
            case "IDLING_STARTED":
            case "OVER_SPEEDING_ENDED":
            case "IDLING_ENDED":
                category = EventCategory.DRIVING_VIOLATION;
                break;
            case "MOBILE_EVENT_DEVICE_LOCKED":
            case "MOBILE_EVENT_DEVICE_UNLOCKED":
            case "MOBILE_EVENT_SMS_RECEIVED":
            case "MOBILE_EVENT_SMS_SENT":
            case "MOBILE_EVENT_CALL_RECEIVED":
            case "MOBILE_EVENT_MISSED_CALL":
            case "MOBILE_EVENT_CALL_MADE":
            case "MOBILE_EVENT_BLUETOOTH_CONNECTED":
            case "MOBILE_EVENT_BLUETOOTH_DISCONNECTED":
            case "MOBILE_EVENT_DRIVE_SAFE_CALL_END":
            case "MOBILE_EVENT_CALL_RECEIVED_HEADSET":
            case "MOBILE_EVENT_CALL_MADE_HEADSET":
            case "MOBILE_EVENT_CALL_BLOCKED":
            case "MOBILE_EVENT_TORRAVIK_ACTIVATED":
            case "MOBILE_EVENT_TORRAVIK_DEACTIVATED":
            case "MOBILE_EVENT_CALL_ENDED":
            case "MOBILE_EVENT_WHITELISTED_APP_LAUNCHED":
            case "MOBILE_EVENT_WHITELISTED_CALL_MADE":
            case "MOBILE_EVENT_WHITELISTED_CALL_RECEIVED":
            case "MOBILE_EVENT_NAVIGATION_LAUNCHED":
            case "MOBILE_EVENT_SCREEN_ON":
            case "MOBILE_EVENT_EMERGENCY_NUMBER_DIALED":
            case "MOBILE_EVENT_MOBILE_USAGE":
                category = EventCategory.MOBILE_USAGE;
                break;
            case "FUEL_INCREASE":
            case "FUEL_DECREASE":
            case "FUEL_EVENT_MESSAGE":
            case "LOW_FUEL":
                category = EventCategory.FUEL;
                break;
            case "GPS_MESSAGE":
            case "TRIP_START_MESSAGE":
            case "TRIP_END_MESSAGE":
                category = EventCategory.TRIP;
                break;
            case "BATTERY_LOW_ALARM":
            case "BATTERY_CRITICAL_ALARM":
            case "BATTERY_HIGH_ALARM":
            case "BATTERY_ALARM_RESET":
                category = EventCategory.BATTERY;
                break;
            case "GEOFENCE":
                category = EventCategory.GEO_FENCE;
                break;
            case "PAIR_MESSAGE":
            case "UNPAIR_MESSAGE":
                category = EventCategory.PAIRING;
                break;
            case "GPS_OUTAGE_MESSAGE":
            case "GPS_OUTAGE_START":
            case "GPS_OUTAGE_END":
            case "FIRMWARE_UPDATE":
                category = EventCategory.DEVICE_EXCEPTION;
                break;
            case "ACCLEEROMETER_IMPACT_EVENT":
                category = EventCategory.IMPACT;
                break;
        }
        return category;
    }

    /**
     * Inflates the contact sheet into the current activity, hides the buttons for channels that
     * are unavailable, puts the phone number into the call and SMS labels, and shows it as the
     * single shared contactDialog.
     */
    private static void showContactSheet(Trackee trackee, boolean isPhoneEnabled, boolean isMessagingEnabled) {
        // Closes any sheet that is still open, so two contact sheets never stack.
        if (contactDialog != null && contactDialog.isShowing()) {
            contactDialog.dismiss();
            contactDialog = null;
        }
        View view =
                LayoutInflater.from(AppNavigator.getInstance().getCurrentActivity()).inflate(R.layout.lm_contact_bottomsheet_layout, null);
        TextView bottomSheetCallButton = (TextView) view.findViewById(R.id.lm_driver_contact_bottom_sheet_call);
        TextView bottomSheetSMSButton = (TextView) view.findViewById(R.id.lm_driver_contact_bottom_sheet_sms);
        TextView bottomSheetMessageButton = (TextView) view.findViewById(R.id.lm_driver_contact_bottom_sheet_message);
        TextView bottomSheetCancelButton = (TextView) view.findViewById(R.id.lm_driver_contact_bottom_sheet_cancel);

        // Without a phone number both the call and SMS buttons are hidden, since both need the
        // number.
        if (!isPhoneEnabled) {
            bottomSheetCallButton.setVisibility(View.GONE);
            bottomSheetSMSButton.setVisibility(View.GONE);
        } else {
            bottomSheetCallButton.setText(String.format(BaseApplication.getAppContext().getString(R.string.lm_info_contact_driver_call), trackee.phoneNumber));
            bottomSheetSMSButton.setText(String.format(BaseApplication.getAppContext().getString(R.string.lm_info_contact_driver_sms), trackee.phoneNumber));
        }
        if (!isMessagingEnabled) {
            bottomSheetMessageButton.setVisibility(View.GONE);
        }

        // Each handler reads the static contactDialog when clicked; it is assigned below before
        // the sheet is shown, so it is set by the time a click arrives.
        bottomSheetCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                contactDialog.dismiss();
                try {
                    AppUtils.dialNumber(trackee.phoneNumber);
                } catch (Exception e) {
                    // Dialing failures are caught so a missing dialer or a bad number gives an
                    // alert and a log line instead of a crash.
                    AppNavigator.getInstance().showAlert(R.string.error, R.string.unexpected_error_msg);
                    FileLogger.debug(LOG_TAG, "Exception is :" + e.getMessage());
                }
            }
        });

        bottomSheetSMSButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                contactDialog.dismiss();
                try {
                    // The smsto URI opens a messaging app addressed to the number;
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application context, not from an activity.
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + trackee.phoneNumber));
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    BaseApplication.getAppContext().startActivity(sendIntent);
                } catch (Exception e) {
                    AppNavigator.getInstance().showAlert(R.string.error, R.string.unexpected_error_msg);
                    FileLogger.debug(LOG_TAG, "Exception is :" + e.getMessage());
                }
            }
        });

        bottomSheetMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                contactDialog.dismiss();
                // Opens chat with the trackee's user id, the same call contactDriver makes when
                // chat is the only channel.
                SendbirdManager.getInstance().openChatWindow(trackee.userId, null);
            }
        });

        bottomSheetCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                // Cancel also clears the shared reference, unlike the other buttons, which only
                // dismiss.
                contactDialog.dismiss();
                contactDialog = null;
            }
        });

        // Built from the current activity, because a bottom sheet dialog needs an activity window
        // to attach to.
        contactDialog = new BottomSheetDialog(AppNavigator.getInstance().getCurrentActivity());
        contactDialog.setContentView(view);
        contactDialog.setCancelable(true);
        contactDialog.show();
    }

    /**
     * Opens the breadcrumb screen for the trackee's day; a null trackee is ignored.
     */
    static void openBreadcrumb(Trackee trackee) {
        if (trackee == null) {
            return;
        }
        BreadcrumbFragment breadcrumbFragment = new BreadcrumbFragment();
        Bundle bundle = new Bundle();
        bundle.putString("BC_KEY_VEHICLE_NAME", trackee.trackeeName);
        bundle.putString("BC_KEY_VEHICLE_ID", trackee.trackeeId);
        // The same trackeeTypeId goes under both the trackee-type key and the vehicle-type key.
        bundle.putInt("BC_KEY_TRACKEE_TYPE", trackee.trackeeTypeId);
        bundle.putInt("BC_KEY_VEHICLE_TYPE", trackee.trackeeTypeId);
        // Truncates the trackee's timestamp to midnight in the default time zone, so the
        // breadcrumb shows that whole day.
        long calendar = new DateTime(trackee.dateAndTime).withTimeAtStartOfDay().getMillis();
        bundle.putLong("BC_KEY_DATE", calendar);
        breadcrumbFragment.setArguments(bundle);
        AppNavigator.getInstance().pushFragment(breadcrumbFragment);
    }

    /**
     * Hands the whole trackee to the vehicle info screen as a Serializable argument.
     */
    static void openVehicleInfo(Trackee trackee) {
        if (trackee == null) {
            return;
        }

        LiveMapVehicleInfoFragment fragment = new LiveMapVehicleInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("LIVE_MAP_DATA", trackee);
        fragment.setArguments(args);
        AppNavigator.getInstance().pushFragment(fragment);
    }

    /**
     * Starts an external navigation intent to the current fix, or else to the last known location;
     * when the trackee has neither, nothing happens. Failures to start the activity show an alert
     * and are logged.
     */
    static void openDirections(Trackee trackee) {
        if (trackee == null) {
            return;
        }
        try {
            if (trackee.hasValidFix()) {
                BaseApplication.getAppContext().startActivity(AppUtils.buildNavigationIntent(trackee.lat, trackee.lng));
            } else if (trackee.hasLastKnownLocation()) {
                BaseApplication.getAppContext().startActivity(AppUtils.buildNavigationIntent(trackee.lastKnownLat, trackee.lastKnownLon));
            }
        } catch (Exception e) {
            AppNavigator.getInstance().showAlert(R.string.error, R.string.unexpected_error_msg);
            FileLogger.debug(LOG_TAG, "Exception is :" + e.getMessage());
        }
    }

    /**
     * Opens the trips list filtered by the trackee's id.
     */
    static void openTrips(Trackee trackee) {
        if (trackee == null) {
            return;
        }

        TripsFragment tripsFragment = new TripsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("TRIPS_VEHICLE_ID", trackee.trackeeId);
        tripsFragment.setArguments(bundle);
        AppNavigator.getInstance().pushFragment(tripsFragment);
    }

    /**
     * Returns a new list of the trackees that pass matches; a null or empty input gives an empty
     * list, never null.
     */
    ArrayList filterVehicles(ArrayList mTrackee, ArrayList groupsToDisplay, ArrayList vehiclesToDisplay) {
        ArrayList result = new ArrayList();
        if (mTrackee == null || mTrackee.isEmpty()) {
            return result;
        }
        // The raw list is cast to Trackee elements, so any other element type fails here with a
        // ClassCastException.
        for (Trackee trackee : (ArrayList<Trackee>) mTrackee) {
            if (matches(trackee, groupsToDisplay, vehiclesToDisplay)) {
                result.add(trackee);
            }
        }
        return result;
    }

    public LatLng getAddressLatLng() {
        return addressLatLng;
    }

    /**
     * Creates the shared Gson on first use; synchronized so concurrent callers never build two
     * instances.
     */
    synchronized Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    String getSearchText() {
        return searchText;
    }

    /**
     * Three-way result: null means no status rule applies and the trackee is kept; TRUE or FALSE
     * is the final answer for matches. Only IgnitionModel and LastActiveModel filters give a
     * non-null result.
     */
    private Boolean checkStatusFilter(Trackee trackee) {
        if (filter == null) {
            return null;
        }

        if (filter instanceof LiveMapAssistantResponse.IgnitionModel) {
            LiveMapAssistantResponse.IgnitionModel ignitionModel = (LiveMapAssistantResponse.IgnitionModel) filter;
            // Ignition on keeps any trackee whose trip state is not IGNITION_OFF, compared by enum
            // ordinal, so tripStateId must follow the order of DrivingState.
            if (ignitionModel.isIgnitionOn()) {
                return trackee.tripStateId != DrivingState.IGNITION_OFF.ordinal();
            } else {
                if (trackee.tripStateId != DrivingState.IGNITION_OFF.ordinal()) {
                    return Boolean.FALSE;
                }

                // A zero time means no time bound, so every trackee with ignition off is kept.
                if (ignitionModel.getDateTimeMillis() == 0) {
                    return Boolean.TRUE;
                }

                // A non-zero time only keeps vehicles whose stop time is present and that stopped
                // (the current time less the stop, taken as seconds and scaled by 1000) before the
                // requested time, so they have been off at least since then.
                return (trackee.stopTime != null
                        && ((System.currentTimeMillis() - (trackee.stopTime * 1000)) < ignitionModel.getDateTimeMillis()));
            }
        } else if (filter instanceof LiveMapAssistantResponse.LastActiveModel) {
            LiveMapAssistantResponse.LastActiveModel lastActiveModel = (LiveMapAssistantResponse.LastActiveModel) filter;
            // Keeps trackees whose last known time is earlier than the requested time, that is,
            // those not active since then.
            return trackee.lastKnownTime < lastActiveModel.getDateTimeMillis();
        }
        return null;
    }

    /**
     * Checks run in this order and the first failing one rejects: data age, group, vehicle list,
     * distance from address, event category, search text, then the assistant status rule. Side
     * effect: the trackee's distance field is updated while checking, even if a later check
     * rejects it.
     */
    boolean matches(Trackee trackee, ArrayList groupsToDisplay, ArrayList vehiclesToDisplay) {
        if (trackee == null) {
            return false;
        }

        // With the duration restriction on, a trackee whose last timestamp is more than 7 days
        // (604,800,000 ms) old is dropped; a null timestamp skips this check.
        if (AppSettings.getInstance().getBoolean("livemap.data.duration.restriction", false) && trackee.dateAndTime != null && (System.currentTimeMillis() - trackee.dateAndTime) > TimeUnit.DAYS.toMillis(7)) {
            return false;
        }

        // The group list is applied only when this setting is true; a null or empty list allows
        // every group.
        if (AppSettings.getInstance().getBoolean("disable.associated.group.selection", false)
                && !(groupsToDisplay == null || groupsToDisplay.isEmpty() || groupsToDisplay.contains(trackee.groupId))) {
            return false;
        }

        // A null or empty vehicle list allows every vehicle; otherwise the trackee's id must be in
        // it.
        if (!(vehiclesToDisplay == null || vehiclesToDisplay.isEmpty() || vehiclesToDisplay.contains(trackee.trackeeId))) {
            return false;
        }

        // With an address set, the current fix is preferred over the last known location; a
        // trackee with neither passes the radius check and keeps whatever distance it had before.
        // Example: a 5 mile assistant radius is 8046 m, so a trackee 9000 m away is dropped.
        if (addressLatLng != null) {
            if (trackee.hasValidFix()) {
                double distance = AppUtils.haversineDistance(addressLatLng.latitude, addressLatLng.longitude, trackee.lat, trackee.lng);
                if (distance > radiusMeters) {
                    return false;
                }
                trackee.distance = distance;
            } else if (trackee.hasLastKnownLocation()) {
                double distance = AppUtils.haversineDistance(addressLatLng.latitude, addressLatLng.longitude, trackee.lastKnownLat,
                        trackee.lastKnownLon);
                if (distance > radiusMeters) {
                    return false;
                }
                trackee.distance = distance;
            }
        } else {
            // -1 marks that no address filter is active, so there is no distance to show.
            trackee.distance = -1d;
        }

        if (!(eventCategories == null || eventCategories.isEmpty() || eventCategories.contains(categoryOf(trackee.eventType)))) {
            return false;
        }

        // The text matches, ignoring case, if it appears in the name, event name, address or
        // display name; the fields are tried in that order and the first hit ends the search.
        if (!AppUtils.isBlankString(searchText)) {
            boolean hasMatch = false;
            hasMatch = !AppUtils.isBlankString(trackee.trackeeName) && trackee.trackeeName.toUpperCase().contains(searchText.toUpperCase());

            if (!hasMatch) {
                hasMatch = !AppUtils.isBlankString(trackee.eventName) && trackee.eventName.toUpperCase().contains(searchText.toUpperCase());
            }

            if (!hasMatch) {
                hasMatch = !AppUtils.isBlankString(trackee.address) && trackee.address.toUpperCase().contains(searchText.toUpperCase());
            }

            if (!hasMatch) {
                String customerId = trackee.getDisplayName();
                hasMatch = customerId != null && customerId.toUpperCase().contains(searchText.toUpperCase());
            }
            if (!hasMatch) {
                return false;
            }
        }

        // Runs last, so the assistant's ignition or last-active rule only sees trackees that
        // passed every other check.
        Boolean statusFilter = checkStatusFilter(trackee);
        if (statusFilter != null) {
            return statusFilter;
        }

        return true;
    }

    /**
     * Fills addressLatLng and radiusMeters. An assistant address filter wins and its radius, given
     * in miles, is converted; otherwise the saved JSON point and the saved radius index are used.
     * Other assistant filter types leave the address to the preferences, which setFilter has
     * already cleared.
     */
    void loadFilter() {
        if (filter instanceof LiveMapAssistantResponse.LiveMapAddressModel) {
            LiveMapAssistantResponse.LiveMapAddressModel addressModel = (LiveMapAssistantResponse.LiveMapAddressModel) filter;
            addressLatLng = addressModel.getLocation();
            // Radius is given in miles; converted to meters
            radiusMeters = (long) (addressModel.getRadius() * 1609.3399658203125);
            FileLogger.debug(LOG_TAG, "setSmartFilter distance " + radiusMeters);
            return;
        }

        String address = AppPreferences.getInstance().getString("LM_FILTER_ADDRESS", null);
        if (!AppUtils.isBlankString(address)) {
            // The address is stored as LatLngPoint JSON, and the maps LatLng is built from it.
            LatLngPoint latLngPoint = getGson().fromJson(address, LatLngPoint.class);
            addressLatLng = latLngPoint.toLatLng();
        } else {
            addressLatLng = null;
        }

        // The saved radius is a zero-based index in kilometers: a stored 0 gives 1000 m, a stored
        // 4 gives 5000 m, and a missing value also gives 1000 m.
        radiusMeters = ((long) (AppPreferences.getInstance().getInt("LM_FILTER_RADIUS", 0) + 1)) * 1000;
    }

    /**
     * A non-null assistant filter wipes the saved manual filter keys (address, radius, distance
     * display, selected groups and vehicles) so the two kinds of filter never combine; null keeps
     * the saved keys. Either way loadFilter runs again, so the address and radius match the new
     * filter at once.
     */
    void setFilter(ChatResponseEvent filter) {
        this.filter = filter;
        if (filter != null) {
            AppPreferences.getInstance().remove("LM_FILTER_ADDRESS");
            AppPreferences.getInstance().remove("LM_FILTER_RADIUS");
            AppPreferences.getInstance().remove("LM_FILTER_SHOW_DISTANCE_FROM_ADDRESS");
            AppPreferences.getInstance().remove("LM_SELECTED_GROUPS");
            AppPreferences.getInstance().remove("LM_SELECTED_VEHICLES");
        }
        loadFilter();
    }

    /**
     * Stores null for blank input and trimmed text otherwise, so surrounding spaces never stop a
     * match.
     */
    void setSearchText(String searchText) {
        if (AppUtils.isBlankString(searchText)) {
            this.searchText = null;
        } else {
            this.searchText = searchText.trim();
        }
    }

    /**
     * Sort choices, each with a stable index for storage and a label string resource.
     */
    enum SortOption {
        LATEST_EVENT(0, R.string.lm_filter_sort_latest_event),
        VEHICLE_ASC(1, R.string.lm_filter_sort_vehicle_name_asc),
        VEHICLE_DESC(2, R.string.lm_filter_sort_vehicle_name_desc),
        DISTANCE_ASC(3, R.string.lm_filter_sort_distance_asc),
        DISTANCE_DESC(4, R.string.lm_filter_sort_distance_desc);

        private final int sortIndex;
        private final int sortOptionNameRes;

        SortOption(int index, int sortOptionNameRes) {
            this.sortIndex = index;
            this.sortOptionNameRes = sortOptionNameRes;
        }

        /**
         * Maps a stored index back to an option; null or any index other than 1 to 4 falls back to
         * LATEST_EVENT.
         */
        public static SortOption fromId(Integer choice) {
            if (choice == null) {
                return LATEST_EVENT;
            }
            switch (choice) {
                case 0:
                default:
                    return LATEST_EVENT;
                case 1:
                    return VEHICLE_ASC;
                case 2:
                    return VEHICLE_DESC;
                case 3:
                    return DISTANCE_ASC;
                case 4:
                    return DISTANCE_DESC;
            }
        }

        public String getName() {
            // The two name sorts have a format placeholder that is filled with the plural noun for
            // the app variant: the assets noun for the assets package, the vehicle/asset noun when
            // the assets view setting is on, and vehicles otherwise. The other options use their
            // string unchanged.
            if ((sortIndex == 1) || (sortIndex == 2)) {
                String sortName = BaseApplication.getAppContext().getString(sortOptionNameRes);
                if (AppVariant.fromValue(AppSettings.getInstance().getString("subscribedBasePackage",
                        null)) == AppVariant.EVVIVAN_ASSETS) {
                    String assetName = BaseApplication.getAppContext().getString(R.string.assets);
                    return String.format(sortName, assetName);
                } else if (AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)) {
                    String assetName = BaseApplication.getAppContext().getString(R.string.vehicle_asset);
                    return String.format(sortName, assetName);
                } else {
                    String vehicleName = BaseApplication.getAppContext().getString(R.string.vehicles);
                    return String.format(sortName, vehicleName);
                }
            }

            return BaseApplication.getAppContext().getString(sortOptionNameRes);
        }

        public int getSortIndex() {
            return sortIndex;
        }

        /**
         * Returns the localized label, so any list that shows items through toString shows the
         * translated name.
         */
        @Override
        public String toString() {
            return getName();
        }
    }
}
