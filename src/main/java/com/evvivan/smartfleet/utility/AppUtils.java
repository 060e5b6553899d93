/*
 * Static helpers shared by screens, services and receivers. Many read AppSettings (server settings
 * such as units and pairing) or AppPreferences (local keys such as date format, map theme and sync
 * times) on each call, so a changed value applies at the next call. They reach the application
 * context through context(), so they need no activity, and the private startActivity adds
 * FLAG_ACTIVITY_NEW_TASK for that reason. Many methods are further names that delegate to one
 * implementation, so a change belongs in that delegate. The only mutable state is the lazily built
 * Volley queue, which synchronized methods guard.
 */
package com.evvivan.smartfleet.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import database.DatabaseManager;

/**
 * The app's shared helpers: text checks, units and formats of the user's settings, the Volley
 * queue, pairing switches, intents, notifications and small image and map helpers.
 * {@link Utils} is the same helper under its other name.
 */
public class AppUtils {

    /**
     * Tag for this class's FileLogger entries.
     */
    private static final String TAG = "AppUtils";

    /**
     * Miles per kilometre, e.g. 100 km/h is about 62.14 mph.
     */
    private static final double KM_TO_MILES = 0.62137119223733;

    /**
     * Built on the first getRequestQueue and cleared by releaseRequestQueue. Both hold the class
     * lock, so two threads cannot each build a queue.
     */
    private static RequestQueue requestQueue;

    private static final AppUtils INSTANCE = new AppUtils();

    /**
     * Protected rather than private, so the class can be extended. The helpers are static and need
     * no instance.
     */
    protected AppUtils() {
    }

    /**
     * Some callers reach the helpers through an instance.
     */
    public static AppUtils getInstance() {
        return INSTANCE;
    }

    private static Context context() {
        // The application context lets helpers run without an activity and keeps them from holding
        // one.
        return BaseApplication.getAppContext();
    }

    // ------------------------------------------------------------------ text

    public static boolean isBlankString(String value) {
        // Whitespace-only counts as blank, so both "  " and null give true.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isBlankSequence(CharSequence value) {
        // Goes through toString, so any CharSequence, an Editable too, is checked the same way.
        return value == null || isBlankString(value.toString());
    }

    public static boolean isEmpty(CharSequence value) {
        // Unlike the blank checks, whitespace counts as content: " " is not empty.
        return value == null || value.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence value) {
        return isEmpty(value);
    }

    /**
     * Blank values count as equal, so an untouched empty field is no change.
     */
    public static boolean areStringsEqual(String first, String second) {
        // null and "  " compare equal, but "a" and "a " do not, since non-blank values are
        // compared exactly, untrimmed.
        if (isBlankString(first) && isBlankString(second)) {
            return true;
        }
        // The null check stops a null first from throwing when second is not blank.
        return first != null && first.equals(second);
    }

    public static boolean areEqual(String first, String second) {
        return areStringsEqual(first, second);
    }

    public static boolean areIntegersEqual(Integer first, Integer second) {
        // Two nulls are equal, and values are compared rather than boxed identity, so two Integers
        // of 1000 are equal.
        return Objects.equals(first, second);
    }

    /**
     * Same elements; with ignoreOrder the order does not matter.
     */
    public static boolean collectionsEqual(Collection first, Collection second, boolean ignoreOrder) {
        if (first == null || second == null) {
            // Two nulls are equal, and one null against a collection is not.
            return first == second;
        }
        if (first.size() != second.size()) {
            return false;
        }
        if (ignoreOrder) {
            // Compares the distinct elements through HashSet, so it depends on the elements'
            // equals and hashCode.
            return new HashSet(first).equals(new HashSet(second)) && second.containsAll(first);
        }
        // Copies into ArrayLists so that any two Collections are compared element by element in
        // iteration order.
        return new ArrayList(first).equals(new ArrayList(second));
    }

    /**
     * The key's value as a string, or null when it is missing or JSON null.
     */
    public static String getJsonString(JsonObject object, String key) {
        // A null object, a missing key and an explicit JSON null all give null.
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        JsonElement element = object.get(key);
        // Primitives give their text, e.g. the number 5 gives "5". Objects and arrays give their
        // JSON text.
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    public static String toJson(Object value) {
        return new Gson().toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        // Null text gives null, while malformed JSON makes Gson throw.
        return new Gson().fromJson(json, type);
    }

    public static String getOrdinalSuffix(int number) {
        // 11, 12 and 13 in every hundred take "th": 112 gives "th", 22 gives "nd" and 101 gives
        // "st".
        int lastTwo = number % 100;
        if (lastTwo >= 11 && lastTwo <= 13) {
            return "th";
        }
        switch (number % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * The amount with the currency symbol, between the prefix and suffix when given.
     */
    public static String buildLabel(String currencySymbol, Object amount, String prefix, String suffix) {
        StringBuilder label = new StringBuilder();
        if (prefix != null) {
            label.append(prefix);
        }
        // A null symbol adds nothing, so ("$", 12.5, "Total ", null) gives "Total $12.5".
        label.append(currencySymbol == null ? "" : currencySymbol).append(amount);
        if (suffix != null) {
            label.append(suffix);
        }
        return label.toString();
    }

    // ------------------------------------------------------------------ errors

    /**
     * The message of a failed request's reply: the server's message, or the generic one.
     */
    public static String getErrorFromMessage(Message msg) {
        // Only a CommunicationException in obj carries a server message; any other obj or a null
        // message gives the generic text.
        if (msg != null && msg.obj instanceof CommunicationException) {
            return getErrorMessage((CommunicationException) msg.obj);
        }
        return context().getString(R.string.unexpected_error_msg);
    }

    public static String getErrorMessage(Message msg) {
        return getErrorFromMessage(msg);
    }

    public static String getErrorMessage(Exception e) {
        if (e instanceof CommunicationException) {
            CommunicationException ce = (CommunicationException) e;
            // Code -101 gets the no-network text, whatever message the exception holds.
            if (ce.errorCode == -101) {
                return context().getString(R.string.no_network_msg);
            }
            // A blank server message falls through to the generic text, so the user is not shown
            // an empty error.
            if (!isBlankString(ce.errorMessage)) {
                return ce.errorMessage;
            }
        }
        return context().getString(R.string.unexpected_error_msg);
    }

    // ------------------------------------------------------------------ environment and device

    public static boolean isProdEnvironment() {
        return StringUtils2.isProduction();
    }

    public static boolean isProd() {
        return isProdEnvironment();
    }

    public static boolean isProduction() {
        return isProdEnvironment();
    }

    /**
     * The request source sent to the services: prod or staging.
     */
    public static String getRequestSource() {
        // Any non-production build reports "staging".
        return isProdEnvironment() ? "prod" : "staging";
    }

    public static String getAuthorizationHeader() {
        return UserManager.getAuthorizationHeader();
    }

    public static boolean useAlternateApiKey() {
        // Local preference, false when never stored.
        return AppPreferences.getInstance().getBoolean("APP_USE_ALTERNATE_API_KEY", false);
    }

    /**
     * A build that runs in the Appetize device streaming service.
     */
    public static boolean isAppetize() {
        // Either field matching, in any letter case, is enough.
        return "appetize".equalsIgnoreCase(Build.BRAND) || "appetize".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isDistributorBuild() {
        return "distributor".equalsIgnoreCase(BaseApplication.getInstance().getBuildFlavor());
    }

    public static boolean isAppReady() {
        // Needs both a login and a loaded user record, so a login whose user is not loaded yet is
        // not ready.
        return UserManager.isLoggedIn() && UserManager.getCurrentUser() != null;
    }

    public static boolean isDistractedDrivingDisabled() {
        // Inverted: without DISTRACTED_DRIVING_PRO set to true, including when it is missing, this
        // reports disabled.
        return !AppSettings.getInstance().getBoolean("DISTRACTED_DRIVING_PRO", false);
    }

    public static boolean isCfsAfmEnabled() {
        return AppSettings.getInstance().getBoolean("AFM_DRIVE_SAFE_DERIVED", false);
    }

    public static String getDeviceName() {
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        // Keeps the maker from appearing twice: model "Pixel 7" with maker "Google" gives "Google
        // Pixel 7", while a model that already starts with the maker, compared case-sensitively,
        // is returned as is. An empty maker always returns the model.
        return model.startsWith(manufacturer) ? model : (manufacturer + " " + model).trim();
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getNetworkOperator() {
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        // Empty string rather than null when there is no telephony service.
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    public static long getInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to the current time when this package cannot be looked up.
            return System.currentTimeMillis();
        }
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            context().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup failing by name is what counts as not installed.
            return false;
        }
    }

    /**
     * A string of the application's meta-data in the manifest, or null.
     */
    public static String getMetaData(String key) {
        try {
            ApplicationInfo info = context().getPackageManager().getApplicationInfo(context().getPackageName(),
                    PackageManager.GET_META_DATA);
            // Null both when the manifest declares no meta-data and when the key is absent.
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getApiKey(String key) {
        return getMetaData(key);
    }

    /**
     * Level (percent) and charging state (1 charging, 0 not) of the battery.
     */
    public static int[] getBatteryInfo() {
        // A null receiver returns the last sticky battery broadcast without registering anything,
        // so there is nothing to unregister.
        Intent battery = context().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            // With no broadcast, the level is -1 and the battery reads as not charging.
            return new int[]{-1, 0};
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery on the charger counts as charging.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        // Scaled to percent, e.g. level 45 of scale 50 gives 90. A missing level stays -1, since
        // -100 / 100 = -1, and a scale of 0 or below returns the raw level.
        return new int[]{scale > 0 ? level * 100 / scale : level, charging ? 1 : 0};
    }

    public static boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * Only the lint warning about the Bluetooth permission is silenced; this method does not check
     * the permission.
     */
    @SuppressLint("MissingPermission")
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts here, whereas isLocationEnabled also accepts the network
        // provider.
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Asks the user to switch location on, leading to the system location settings.
     */
    public static void showGpsDialog(Context context, DialogInterface.OnClickListener cancelListener) {
        // With no context there is no dialog, and the cancel listener is not called.
        if (context == null) {
            return;
        }
        // Showing a dialog needs a context that can show windows, such as an activity.
        new AlertDialog.Builder(context)
                .setMessage(R.string.permission_gps_explain)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .show();
    }

    // ------------------------------------------------------------------ Volley

    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built on the application context so it outlives any activity.
            requestQueue = Volley.newRequestQueue(context());
        }
        return requestQueue;
    }

    public static void addToRequestQueue(Request request) {
        // Goes through the synchronized getter, so the first add creates the queue.
        getRequestQueue().add(request);
    }

    public static synchronized void releaseRequestQueue() {
        if (requestQueue != null) {
            // Stops the queue's dispatchers. The next getRequestQueue builds a fresh queue, and
            // requests left in the old one are not moved over.
            requestQueue.stop();
            requestQueue = null;
        }
    }

    // ------------------------------------------------------------------ sync timestamps

    private static String prefKey(ApiEndpoint endpoint, String userName) {
        // One key per endpoint and user, so different users on one phone keep separate sync times.
        return "API_TS_" + endpoint.getValue() + "_" + userName;
    }

    /**
     * Remembers now as the time the endpoint's data was fetched for the user.
     */
    public static void setTimestampPref(ApiEndpoint endpoint, String userName) {
        // Stores the phone's current wall-clock millis, not a server time.
        AppPreferences.getInstance().putLong(prefKey(endpoint, userName), System.currentTimeMillis());
    }

    public static long getLongPref(ApiEndpoint endpoint, String userName) {
        // 0 when nothing is stored, which isSyncDue reads as never fetched.
        return AppPreferences.getInstance().getLong(prefKey(endpoint, userName), 0);
    }

    public static void removePref(ApiEndpoint endpoint, String userName) {
        // After this, the next isSyncDue for that endpoint and user is true.
        AppPreferences.getInstance().remove(prefKey(endpoint, userName));
    }

    /**
     * True when the time lies more than the given minutes in the past.
     */
    public static boolean isOlderThan(long time, int minutes) {
        // The L suffix makes the product a long, so large minute counts cannot overflow int. E.g.
        // a time 25 hours back with 1440 minutes gives true.
        return System.currentTimeMillis() - time > minutes * 60000L;
    }

    /**
     * The endpoint is due when it was never fetched, was fetched over a day ago, or its table
     * holds no matching rows.
     */
    public static boolean isSyncDue(String userName, ApiEndpoint endpoint, Class entity, String where) {
        long last = getLongPref(endpoint, userName);
        // 1440 minutes is one day.
        if (last == 0 || isOlderThan(last, 1440)) {
            return true;
        }
        // With no entity, the table is not checked. With one, zero rows matching where makes the
        // sync due even when the timestamp is recent.
        return entity != null && DatabaseManager.getInstance().count(entity, where) == 0;
    }

    // ------------------------------------------------------------------ units

    private static boolean usesMiles() {
        // A missing setting means miles, and the comparison ignores case.
        return "MILES".equalsIgnoreCase(AppSettings.getInstance().getString("distance", "MILES"));
    }

    private static boolean usesMph() {
        // Mph unless the setting names another unit.
        return "MPH".equalsIgnoreCase(AppSettings.getInstance().getString("speed", "MPH"));
    }

    /**
     * A speed in km/h in the user's unit.
     */
    public static double convertSpeed(double kmph) {
        // The input is always km/h, e.g. 100 gives about 62.14 for mph users and 100 otherwise.
        return usesMph() ? kmph * KM_TO_MILES : kmph;
    }

    public static String getSpeedUnit() {
        return usesMph() ? "mph" : "km/h";
    }

    public static String getDistanceUnit() {
        return usesMiles() ? "miles" : "km";
    }

    public static String getDistanceUnitShort() {
        return usesMiles() ? "mi" : "km";
    }

    /**
     * The label of a distance unit code (MILES, KM); the user's unit when none is given.
     */
    public static String getDistanceUnitLabel(String unit) {
        if (isBlankString(unit)) {
            return getDistanceUnit();
        }
        // Any other non-blank code, an unknown one included, gives "miles".
        return "KM".equalsIgnoreCase(unit) || "KILOMETERS".equalsIgnoreCase(unit) ? "km" : "miles";
    }

    private static boolean usesGallons() {
        // Gallons unless the setting names another unit.
        return "GALLONS".equalsIgnoreCase(AppSettings.getInstance().getString("fuel", "GALLONS"));
    }

    public static String getFuelUnit() {
        return usesGallons() ? "gal" : "L";
    }

    public static String getFuelUnitLabel(String unit) {
        if (isBlankString(unit)) {
            return getFuelUnit();
        }
        // Only LITERS gives "L", and every other code gives "gal".
        return "LITERS".equalsIgnoreCase(unit) ? "L" : "gal";
    }

    public static String getEfficiencyUnit() {
        // Combines the two settings independently, e.g. "mi/gal" or "km/L".
        return (usesMiles() ? "mi" : "km") + "/" + (usesGallons() ? "gal" : "L");
    }

    /**
     * A distance in meters in the given unit (MILES or KM), with one decimal.
     */
    public static String formatDistance(double meters, String unit) {
        // Uses the unit argument, not the user's setting: anything but KM, null too, is shown in
        // miles.
        if ("KM".equalsIgnoreCase(unit)) {
            return String.format(Locale.US, "%.1f km", meters / 1000.0);
        }
        // 1609 m gives 1.609 km × 0.6214 ≈ 0.9998, printed "1.0 mi". Locale.US keeps the decimal
        // point a dot.
        return String.format(Locale.US, "%.1f mi", meters / 1000.0 * KM_TO_MILES);
    }

    /**
     * Great-circle distance in meters.
     */
    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        // Inputs are in degrees and are turned into radians before the trigonometry.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // 6371000 is the Earth's mean radius in meters, so one degree of latitude comes out near
        // 111 km.
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        return haversineDistance(lat1, lon1, lat2, lon2);
    }

    // ------------------------------------------------------------------ dates

    private static String datePattern() {
        // A Joda pattern from local preferences. parseDate uses the same pattern, so dates
        // formatted here parse back.
        return AppPreferences.getInstance().getString("SETTINGS_DATE_FORMAT", "dd-MMM-yyyy");
    }

    private static String timePattern() {
        // "HH:mm" when the 24-hour preference is on, otherwise 12-hour with an am/pm marker.
        return AppPreferences.getInstance().getBoolean("SETTINGS_USE_24H_TIME_FORMAT", false) ? "HH:mm" : "hh:mm a";
    }

    /**
     * The date in the user's format, with the time after the separator when withTime is set.
     */
    public static String formatDateAndTime(DateTime dateTime, boolean withTime, String separator) {
        if (dateTime == null) {
            return "";
        }
        // The device locale sets the language of month names and of am/pm.
        String date = dateTime.toString(datePattern(), Locale.getDefault());
        if (!withTime) {
            return date;
        }
        // A null separator becomes one space between date and time.
        return date + (separator == null ? " " : separator) + dateTime.toString(timePattern(), Locale.getDefault());
    }

    public static String formatTimestamp(long millis, boolean withTime, String separator) {
        // Millis are shown in the device's default time zone.
        return formatDateAndTime(new DateTime(millis), withTime, separator);
    }

    public static String formatDate(long millis, boolean withTime, String separator) {
        return formatTimestamp(millis, withTime, separator);
    }

    public static String formatDate(DateTime dateTime, boolean withTime, String separator) {
        return formatDateAndTime(dateTime, withTime, separator);
    }

    public static String formatDate(java.util.Date date, boolean withTime, String separator) {
        // A null Date gives an empty string, like a null DateTime.
        return date == null ? "" : formatDateAndTime(new DateTime(date), withTime, separator);
    }

    public static String formatDateTime(long millis, boolean withTime, String separator) {
        return formatTimestamp(millis, withTime, separator);
    }

    public static String formatDateTime(DateTime dateTime, boolean withTime, String separator) {
        return formatDateAndTime(dateTime, withTime, separator);
    }

    public static String formatDateWith(DateTime dateTime, String pattern) {
        // Uses the pattern passed in, not the user's date preference.
        return dateTime.toString(pattern, Locale.getDefault());
    }

    public static String formatTime(DateTime dateTime) {
        // Shows only the time, in the user's 12 or 24-hour form; null gives an empty string.
        return dateTime == null ? "" : dateTime.toString(timePattern(), Locale.getDefault());
    }

    public static String formatTime(long millis) {
        return formatTime(new DateTime(millis));
    }

    public static String formatTime(long millis, DateTimeZone zone) {
        // Shows the same instant as clock time in the given zone.
        return formatTime(new DateTime(millis, zone));
    }

    public static String formatTimeInZone(long millis, DateTimeZone zone) {
        return formatTime(millis, zone);
    }

    public static String formatTimeLocal(long millis) {
        // The device's default zone, named explicitly.
        return formatTime(new DateTime(millis, DateTimeZone.getDefault()));
    }

    public static String formatClockTime(DateTime dateTime) {
        return formatTime(dateTime);
    }

    public static String formatClockTime(long millis) {
        return formatTime(millis);
    }

    /**
     * A duration in seconds as "1h 5m", "5m 3s" or "3s".
     */
    public static String formatDuration(long seconds) {
        // Only two units are shown: 3725 s gives "1h 2m" with the seconds dropped, 125 gives "2m
        // 5s" and 45 gives "45s".
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + secs + "s";
        }
        return secs + "s";
    }

    /**
     * Parses a date in the user's format; null when the text does not match.
     */
    public static DateTime parseDate(String text) {
        return parseDate(text, false);
    }

    public static DateTime parseDate(String text, boolean utc) {
        // Blank or null text returns null without logging, unlike a parse failure.
        if (isBlankString(text)) {
            return null;
        }
        try {
            // utc picks the zone the text is read in, so the parsed date's midnight falls in that
            // zone.
            return DateTimeFormat.forPattern(datePattern()).withZone(utc ? DateTimeZone.UTC : DateTimeZone.getDefault())
                    .parseDateTime(text.trim());
        } catch (IllegalArgumentException e) {
            // The failure is logged and then turned into null.
            FileLogger.error(TAG, "Could not parse date " + text, e);
            return null;
        }
    }

    /**
     * Parses an ISO-8601 date and time; null when it does not parse.
     */
    public static DateTime parseDateTime(String text, boolean utc) {
        if (isBlankString(text)) {
            return null;
        }
        try {
            DateTime dateTime = DateTime.parse(text.trim());
            // withZone changes only the zone shown, not the instant.
            return utc ? dateTime.withZone(DateTimeZone.UTC) : dateTime;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The expiry time (seconds since the epoch) of a JWT, its "exp" claim; 0 when it has none.
     */
    public static long getTokenExpiry(String jwt) {
        try {
            // A JWT is base64url parts joined by dots, and the claims are the second part.
            String[] parts = jwt.split("\\.");
            // The flags match the JWT encoding: URL-safe alphabet, no line wrap, no padding.
            String payload = new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8");
            JsonObject claims = new Gson().fromJson(payload, JsonObject.class);
            // exp counts seconds, so compare it with currentTimeMillis / 1000.
            return claims.has("exp") ? claims.get("exp").getAsLong() : 0L;
        } catch (Exception e) {
            // Every failure, such as a null token, fewer than two parts, bad base64 or bad JSON,
            // gives 0, just like a token without exp.
            return 0L;
        }
    }

    // ------------------------------------------------------------------ scores and icons

    /**
     * Green from 80, amber from 60, red below.
     */
    public static int getScoreColor(int score) {
        // Bounds are inclusive: 80 is green, 79 and 60 are amber, 59 is red.
        if (score >= 80) {
            return Color.parseColor("#2E9D4D");
        }
        if (score >= 60) {
            return Color.parseColor("#F5A623");
        }
        return Color.parseColor("#D0021B");
    }

    /**
     * The category of a vehicle type id: 1 car, 2 truck, 3 bus.
     */
    public static int getVehicleTypeCategory(int vehicleTypeId) {
        // Ids not listed, 1 included, fall into category 1; e.g. 13 gives 2 and 4 gives 3.
        switch (vehicleTypeId) {
            case 2:
            case 13:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                return 2;
            case 3:
            case 4:
            case 12:
                return 3;
            default:
                return 1;
        }
    }

    public static int getVehicleTypeCode(int vehicleTypeId) {
        return getVehicleTypeCategory(vehicleTypeId);
    }

    /**
     * The icon of a vehicle category (see {@link #getVehicleTypeCategory(int)}).
     */
    public static int getVehicleIconResource(int category) {
        // Every category other than 2 or 3 gets the car icon.
        switch (category) {
            case 2:
                return R.drawable.vehicle_sel_truck_icon;
            case 3:
                return R.drawable.vehicle_sel_bus_icon;
            default:
                return R.drawable.vehicle_sel_car_icon;
        }
    }

    public static int getVehicleTypeIcon(int vehicleTypeId) {
        return getVehicleIconResource(getVehicleTypeCategory(vehicleTypeId));
    }

    public static int getVehicleIcon(int vehicleTypeId) {
        return getVehicleTypeIcon(vehicleTypeId);
    }

    public static int getVehicleIconResId(int vehicleTypeId) {
        return getVehicleTypeIcon(vehicleTypeId);
    }

    public static VehicleType toVehicleType(int vehicleTypeId) {
        return VehicleType.fromTypeId(vehicleTypeId);
    }

    public static int getVehicleIconRes(VehicleType type) {
        // The enum's ordinal plus one is used as the type id, and null becomes id 1, which gets
        // the car icon.
        return getVehicleTypeIcon(type == null ? 1 : type.ordinal() + 1);
    }

    /**
     * The raw map style of the user's theme (SETTINGS_MAP_THEME 2 to 6); 0 for the standard map.
     */
    public static int getMapThemeResource() {
        // Unset means 1, and 1 or any value outside 2 to 6 returns 0.
        switch (AppPreferences.getInstance().getInt("SETTINGS_MAP_THEME", 1)) {
            case 2:
                return R.raw.maptheme_silver;
            case 3:
                return R.raw.maptheme_retro;
            case 4:
                return R.raw.maptheme_dark;
            case 5:
                return R.raw.maptheme_night;
            case 6:
                return R.raw.maptheme_aubergine;
            default:
                return 0;
        }
    }

    public static int getMapStyle() {
        return getMapThemeResource();
    }

    public static int getMapStyleRes() {
        return getMapThemeResource();
    }

    public static int getMapStyleResId() {
        return getMapThemeResource();
    }

    public static int getMapStyleResource() {
        return getMapThemeResource();
    }

    /**
     * Moves the map's Google logo to the given gravity, with the margin in pixels.
     */
    public static void positionMapLogo(View mapView, int gravity, int margin) {
        if (mapView == null) {
            return;
        }
        // Finds the descendant tagged "GoogleWatermark"; with none, nothing is moved.
        View logo = mapView.findViewWithTag("GoogleWatermark");
        if (logo == null) {
            return;
        }
        ViewGroup.LayoutParams params = logo.getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) params;
            // A rule value of 0 removes that rule, so the old left and bottom anchors do not
            // conflict with the new ones.
            rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            // When gravity & 0x70 equals 0x30, the logo is anchored to the top; any other vertical
            // value anchors it to the bottom.
            rl.addRule((gravity & 0x70) == 0x30 ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // Horizontal bits 0x01 centre the logo and 0x05 anchor it right; any other value adds
            // no horizontal rule.
            if ((gravity & 0x07) == 0x01) {
                rl.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            } else if ((gravity & 0x07) == 0x05) {
                rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            }
            // One margin in pixels on all four sides.
            rl.setMargins(margin, margin, margin, margin);
        } else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
            ((FrameLayout.LayoutParams) params).setMargins(margin, margin, margin, margin);
        }
        // Setting the changed params back makes the logo lay out again. A logo in any other kind
        // of layout gets its params back unchanged.
        logo.setLayoutParams(params);
    }

    public static void alignMapLogo(View mapView, int gravity, int margin) {
        positionMapLogo(mapView, gravity, margin);
    }

    public static void positionMapControls(View mapView, int gravity, int margin) {
        positionMapLogo(mapView, gravity, margin);
    }

    public static void setMapLogoGravity(View mapView, int gravity, int margin) {
        positionMapLogo(mapView, gravity, margin);
    }

    public static void addGoogleMapsTermsLink(View mapView, int gravity, int margin) {
        // Same repositioning as positionMapLogo.
        positionMapLogo(mapView, gravity, margin);
    }

    // ------------------------------------------------------------------ pairing

    /**
     * Pairing of the phone with a vehicle is switched on for the customer.
     */
    public static boolean isVehiclePairingEnabled() {
        // Server setting, off when missing.
        return AppSettings.getInstance().getBoolean("VEHICLE_PAIRING", false);
    }

    public static boolean isPairingEnabled() {
        return isVehiclePairingEnabled();
    }

    /**
     * The customer's kind of pairing (type.of.pairing): 0 manual, 1 Bluetooth device, 3 occupant
     * recognition, 7 pairing on login.
     */
    public static int getPairingType() {
        // 1 when the setting is missing.
        return AppSettings.getInstance().getInt("type.of.pairing", 1);
    }

    public static int getPairingMode() {
        return getPairingType();
    }

    public static boolean isBluetoothPairing() {
        // Checks type 1 alone and, unlike shouldSelectVehicle, does not check VEHICLE_PAIRING.
        return getPairingType() == 1 && !AppPreferences.getInstance().getBoolean("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE", false);
    }

    /**
     * The device finds the vehicle (types 1 and 3): BluetoothReceiver acts on the add-on's events
     * only then, and pairs with the server for type 1.
     */
    public static boolean isOccupantRecognitionEnabled() {
        return isVehiclePairingEnabled() && (getPairingType() == 1 || getPairingType() == 3);
    }

    /**
     * The app selects the vehicle through the Bluetooth device (types 1 and 3) unless a manual
     * selection overrides it: the add-on starts, its OBD data is taken, and the pairing status
     * follows the connection rather than the user record.
     */
    public static boolean shouldSelectVehicle() {
        // The local override returns to manual selection without changing the server setting.
        return isOccupantRecognitionEnabled()
                && !AppPreferences.getInstance().getBoolean("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE", false);
    }

    public static void setVehicleSelectionInProgress(boolean inProgress) {
        AppPreferences.getInstance().putBoolean("VEHICLE_SELECTION_IN_PROGRESS", inProgress);
    }

    /**
     * "Pair now": opens the pairing screen of the customer's kind of pairing.
     */
    public static void startPairing(boolean postLaunch) {
        // postLaunch is passed on as clearStack.
        launchPairingScreen(postLaunch);
    }

    public static void updatePairedState(boolean paired) {
        if (UserManager.getCurrentUser() != null) {
            // Changes only the loaded user object, and does nothing when no user is loaded.
            UserManager.getCurrentUser().isPaired = paired;
        }
    }

    /**
     * Opens the screen where the driver pairs: the Bluetooth device search (types 1 and 3 without
     * a manual override), the QR code scan (type 7), else the list of nearby vehicles. After login
     * (clearStack) it opens above the home screen alone, which its skip and done return to, and the
     * screen is told so (INIT_POST_LAUNCH).
     */
    public static void launchPairingScreen(boolean clearStack) {
        if (clearStack) {
            // Home is opened first, so the pairing screen lands directly above it.
            AppNavigator.getInstance().goHome();
        }
        com.evvivan.framework.ui.BaseFragment screen;
        // The Bluetooth check comes first, so types 1 and 3 reach the QR or list screens only
        // under the manual override. Type 7 never passes this check.
        if (shouldSelectVehicle()) {
            screen = new com.evvivan.smartfleet.ui.fragments.pair.OccupantRecognitionFragment();
        } else if (getPairingType() == 7) {
            screen = new com.evvivan.smartfleet.ui.fragments.pair.QRPairingFragment();
        } else {
            // The list screen also gets the flag through its constructor.
            screen = new com.evvivan.smartfleet.ui.fragments.pair.VehicleSelectionFragment(clearStack);
        }
        android.os.Bundle args = new android.os.Bundle();
        // Every screen, whichever branch chose it, gets the flag through its arguments.
        args.putBoolean("INIT_POST_LAUNCH", clearStack);
        screen.setArguments(args);
        AppNavigator.getInstance().openFragment(screen);
    }

    /**
     * Starts the phone trip engine (mopho) for the licensed device serial with mobile tracking on,
     * or stops it (ending a running trip), and logs the state.
     */
    public static void logMophoState(boolean initialising) {
        // Serial from local preferences, null when none is stored.
        String serial = AppPreferences.getInstance().getString("MOPHO_SERIAL_NUM", null);
        FileLogger.debug(TAG, "Mopho state, initialising : " + initialising + ", serial : " + serial);
        // Starting needs all three: initialising, a non-blank serial, and MOBILE_TRACKING on.
        if (initialising && !isBlankString(serial) && AppSettings.getInstance().getBoolean("MOBILE_TRACKING", false)) {
            com.evvivan.mopho.MophoClient client = com.evvivan.mopho.MophoClient.getInstance(context());
            // The listener is set before initialize, so trip events from the start reach
            // MophoEventReceiver.
            client.setTripListener(receivers.MophoEventReceiver.getInstance());
            client.initialize(serial, 0, isProdEnvironment(), false);
        } else if (com.evvivan.mopho.MophoClient.isInitialized()) {
            com.evvivan.mopho.MophoClient.getInstance(context()).deinitializeForced(true);
        }
    }

    // ------------------------------------------------------------------ intents

    private static void startActivity(Intent intent) {
        // Needed because the application context, not an activity, starts the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context().startActivity(intent);
        } catch (Exception e) {
            // An intent that no app handles is logged and ignored rather than thrown to the
            // caller.
            FileLogger.error(TAG, "No activity for " + intent, e);
        }
    }

    public static void dialNumber(String number) {
        if (!isBlankString(number)) {
            // ACTION_DIAL only fills the number into the dialer and the user places the call, so
            // no call permission is needed. A blank number opens nothing.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.trim())));
        }
    }

    public static void dialPhoneNumber(String number) {
        dialNumber(number);
    }

    public static void callNumber(String number) {
        // Also only opens the dialer, like dialNumber.
        dialNumber(number);
    }

    public static void makePhoneCall(String number) {
        dialNumber(number);
    }

    public static void sendEmail(String[] to, String[] cc, String subject, String body, Uri attachment) {
        // SENDTO with mailto: limits the choice to email apps. An attachment needs SEND with the
        // rfc822 type instead.
        Intent intent = new Intent(attachment == null ? Intent.ACTION_SENDTO : Intent.ACTION_SEND);
        if (attachment == null) {
            intent.setData(Uri.parse("mailto:"));
        } else {
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            // Lets the chosen app read the attachment's URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        // A chooser with no title; the private startActivity adds NEW_TASK to it.
        startActivity(Intent.createChooser(intent, null));
    }

    public static void openPlayStore(Context context, String packageName) {
        // The market: scheme opens the store app when one is installed.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Falls back to the store's web page, which a browser can open.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Navigation to the location in the user's navigation app, in its own task: callers start it from the
     * application context too.
     */
    public static Intent buildNavigationIntent(double latitude, double longitude) {
        // E.g. 51.5 and -0.12 give "google.navigation:q=51.5,-0.12", with the doubles in Java's
        // text form.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent buildNavigationIntentForAddress(String address) {
        // Uri.encode escapes the spaces and commas in the address, so it stays a single query
        // value.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(address))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent getNavigationIntentForLocation(double latitude, double longitude) {
        return buildNavigationIntent(latitude, longitude);
    }

    public static Intent getNavigationIntentForAddress(String address) {
        return buildNavigationIntentForAddress(address);
    }

    // ------------------------------------------------------------------ notifications

    public static NotificationCompat.Builder buildNotification(String title, String message, boolean autoCancel,
                                                               boolean highPriority) {
        // On Android 8 and later the notification only shows if a channel with this id has been
        // created.
        return new NotificationCompat.Builder(context(), "AFM_DEFAULT_CHANNEL")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(autoCancel)
                .setPriority(highPriority ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
    }

    public static void postNotification(Context context, int id, String title, String message, PendingIntent intent,
                                        boolean autoCancel) {
        // Always built with high priority.
        Notification notification = buildNotification(title, message, autoCancel, true).setContentIntent(intent).build();
        StringUtils2.showNotification(context, id, notification);
    }

    public static void showNotification(Context context, int id, int titleResId, int messageResId, PendingIntent intent,
                                        boolean autoCancel) {
        // The texts come from the context passed in.
        postNotification(context, id, context.getString(titleResId), context.getString(messageResId), intent, autoCancel);
    }

    /**
     * The driver-training message, as a banner on the screen, else as a notification.
     */
    public static void showTrainingBanner(String title, String message) {
        // An activity on screen gets the banner; otherwise a notification with id 17 and no tap
        // action is posted.
        if (AppNavigator.getInstance().getCurrentActivity() != null) {
            AppNavigator.getInstance().showMessage(title, message);
        } else {
            postNotification(context(), 17, title, message, null, true);
        }
    }

    // ------------------------------------------------------------------ images

    public static Bitmap getViewBitmap(View view) {
        // createBitmap rejects a zero size, so an unmeasured view gives a blank 1×1 bitmap
        // instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        // Draws the view's current content at its current size, off screen.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap captureView(View view) {
        return getViewBitmap(view);
    }

    /**
     * A copy of the bitmap that can be written to a file (software, ARGB_8888), for sharing.
     */
    public static Bitmap saveBitmap(Context context, Bitmap bitmap) {
        // A non-mutable copy that leaves the original as it is; null gives null.
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * The bitmap with the app's name written in its lower right corner.
     */
    public static Bitmap addAppWatermark(Context context, Bitmap bitmap) {
        // A mutable copy, so the caller's bitmap stays unchanged and the canvas can draw on it.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(160, 255, 255, 255));
        // Text size grows with width: 1080 px gives 36 px, and small images get at least 12 px.
        paint.setTextSize(Math.max(12, result.getWidth() / 30f));
        paint.setTextAlign(Paint.Align.RIGHT);
        // Right-aligned, so x marks the text's right end 16 px from the edge, and y is its
        // baseline 16 px above the bottom.
        canvas.drawText(BaseApplication.getInstance().getAppName(), result.getWidth() - 16, result.getHeight() - 16, paint);
        return result;
    }

    /**
     * Dims a view while it is pressed.
     */
    public static View.OnTouchListener createTouchFeedbackListener() {
        return (view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setAlpha(0.6f);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // CANCEL also restores full opacity, e.g. when a scroll takes over the touch.
                view.setAlpha(1f);
            }
            // Returns false so the view still handles the event, clicks included.
            return false;
        };
    }

    // ------------------------------------------------------------------ places and cards

    public static List<Integer> getPlaceCategories() {
        String stored = AppPreferences.getInstance().getString("APP_PLACE_CATEGORIES", null);
        if (stored == null) {
            // Never null: with nothing stored, a new empty list.
            return new ArrayList<>();
        }
        // The TypeToken keeps Integer as the element type; read into a raw List, the numbers would
        // come back as Double.
        return new Gson().fromJson(stored, new TypeToken<ArrayList<Integer>>() {
        }.getType());
    }

    public static void savePlaceCategories(List<Integer> categories) {
        // Stored as JSON text, the form that getPlaceCategories reads back.
        AppPreferences.getInstance().putString("APP_PLACE_CATEGORIES", new Gson().toJson(categories));
    }

    /**
     * The logo image of a card brand (see {@link #detectCardType(String)}), from the fleet web
     * server.
     */
    public static String getCardLogoUrl(String cardType) {
        String base = com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWebUrl();
        // The base is joined without adding a slash, so it needs its own trailing one. E.g. "VISA"
        // gives base + "images/cards/visa.png", and null gives "unknown.png".
        return (base == null ? "" : base) + "images/cards/" + (cardType == null ? "unknown" : cardType.toLowerCase(Locale.US)) + ".png";
    }

    /**
     * Offers the newer version that the last version check found (APP_UPDATED_VERSION_CODE) in
     * the store. A forced update (APP_UPDATED_FORCE_FLAG) cannot be dismissed. When the user
     * asked (userInitiated) and there is none, says that the app is up to date.
     */
    public static void checkAppUpdate(boolean userInitiated) {
        final Activity activity = AppNavigator.getInstance().getCurrentActivity();
        // Without an activity nothing is shown, even when the user asked.
        if (activity == null) {
            return;
        }
        int latest = AppPreferences.getInstance().getInt("APP_UPDATED_VERSION_CODE", 0);
        // With no stored code the default 0 is never newer, so the app counts as up to date.
        if (latest <= BaseApplication.getInstance().getVersionCode()) {
            if (userInitiated) {
                new AlertDialog.Builder(activity).setMessage(R.string.app_update_latest_msg)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
            return;
        }
        boolean force = AppPreferences.getInstance().getBoolean("APP_UPDATED_FORCE_FLAG", false);
        // A forced update cannot be dismissed with back or an outside tap, and gets no cancel
        // button below.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(R.string.app_update_available_msg)
                .setCancelable(!force)
                .setPositiveButton(R.string.app_update_btn, (dialog, which) -> openPlayStore(activity, activity.getPackageName()));
        if (!force) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        builder.show();
    }

    /**
     * The card brand of a card number by its prefix: VISA, MASTERCARD, AMEX, DISCOVER or UNKNOWN.
     */
    public static String detectCardType(String number) {
        if (isBlankString(number)) {
            return "UNKNOWN";
        }
        // Checked first, so every number starting with 4 is VISA before the other patterns are
        // tried.
        if (number.startsWith("4")) {
            return "VISA";
        }
        // Prefixes 51 to 55 or 22 to 27, e.g. "5412…" gives MASTERCARD.
        if (number.matches("^(5[1-5]|2[2-7]).*")) {
            return "MASTERCARD";
        }
        if (number.matches("^3[47].*")) {
            return "AMEX";
        }
        // Numbers are not trimmed, so a leading space gives UNKNOWN.
        if (number.matches("^(6011|65|64[4-9]).*")) {
            return "DISCOVER";
        }
        return "UNKNOWN";
    }

    /** Lays the weather tiles of the named layer (OpenWeatherMap name) over the map. */
    public static com.google.android.gms.maps.model.TileOverlay addTileOverlay(com.google.android.gms.maps.GoogleMap map,
            String layerName, int tileWidth, int tileHeight) {
        // Returns the overlay so the caller can remove it later; the tile size goes to the
        // provider.
        return map.addTileOverlay(new com.google.android.gms.maps.model.TileOverlayOptions().tileProvider(
                new com.evvivan.smartfleet.utility.handlers.WeatherOverlayTileProvider(layerName, tileWidth, tileHeight)));
    }
}
