package com.evvivan.smartfleet;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.receivers.HOOReceiver;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import org.joda.time.DateTime;

import app.BaseApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * HOO - Hours of Operation
 * Keeps the configured HOO ranges per day and schedules app restarts around them.
 */
public final class HooManager {

    private static HooManager instance = null;

    private static class HooVal {
        /**
         * Start time of HOO in format HH:MM (24-hour)
         */
        @SerializedName("sT")
        String startTime;

        /**
         * End time of HOO in format HH:MM (24-hour)
         */
        @SerializedName("eT")
        String endTime;

        /**
         * Offsets stay -1 unless parsing succeeds, so an entry with a missing or unparseable time
         * fails isValid and is skipped everywhere.
         */
        int startOffset = -1;

        int endOffset = -1;

        public boolean isValid() {
            return !AppUtils.isBlankString(startTime) && !AppUtils.isBlankString(endTime) && startOffset >= 0 && endOffset >= 0;
        }

        @Override
        public String toString() {
            return "HooVal{" +
                    "startTime='" + startTime + '\'' +
                    ", endTime='" + endTime + '\'' +
                    '}';
        }
    }

    /**
     * Key: day of week, 1=Monday to 7=Sunday
     * Value: list of HooVal for that day
     */
    private final HashMap<Integer, ArrayList<HooVal>> dayHoos = new HashMap<>(7);

    private static class HooValDeserializer implements JsonDeserializer<HooVal> {
        private int parseOffset(String value) {
            // expected format is HH:MM
            String[] vals = value.split(":");
            // A time with no colon yields -1 rather than throwing, which marks the entry invalid.
            if (vals.length < 2) {
                return -1;
            }

            int hour;
            int min;
            try {
                hour = Integer.parseInt(vals[0]);
                min = Integer.parseInt(vals[1]);
            } catch (NumberFormatException e) {
                return -1;
            }
            // The offset is milliseconds after midnight, so "07:30" gives 7*3600000 + 30*60000 =
            // 27000000. Parts after the second are ignored, and the hour and minute values are not
            // range checked.
            return (hour * 60 * 60 * 1000) + (min * 60 * 1000);
        }

        @Override
        public HooVal deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) {
            HooVal out = new HooVal();
            // A missing element still produces a HooVal, with null times and -1 offsets.
            if (json != null && !json.isJsonNull()) {
                JsonObject jsonObject = json.getAsJsonObject();

                out.startTime = context.deserialize(jsonObject.get("sT"), String.class);
                out.endTime = context.deserialize(jsonObject.get("eT"), String.class);

                if (!AppUtils.isBlankString(out.startTime)) {
                    out.startOffset = parseOffset(out.startTime);
                }

                if (!AppUtils.isBlankString(out.endTime)) {
                    out.endOffset = parseOffset(out.endTime);
                }
            }

            return out;
        }
    }

    private HooManager() {
        reloadHoos();
    }

    public static synchronized HooManager getInstance() {
        if (instance == null) {
            instance = new HooManager();
        }
        return instance;
    }

    /**
     * Reload the HOOs from the app settings to apply any changes to HOO.
     */
    public void reload() {
        reloadHoos();
    }

    public synchronized void reloadHoos() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(HooVal.class, new HooValDeserializer());
        Gson gson = gsonBuilder.create();

        Type hooValListType = new TypeToken<ArrayList<HooVal>>() {
        }.getType();

        // The map is cleared first so a day whose setting was removed loses its ranges. If parsing
        // a day throws, only days already put remain loaded.
        dayHoos.clear();

        // Sunday
        String input = AppSettings.getInstance().getString("hoo.0", null);
        if (!AppUtils.isBlankString(input)) {
            ArrayList<HooVal> hooVals = gson.fromJson(JsonParser.parseString(input).getAsJsonArray(), hooValListType);
            dayHoos.put(7, hooVals);
        }

        // Monday
        input = AppSettings.getInstance().getString("hoo.1", null);
        if (!AppUtils.isBlankString(input)) {
            ArrayList<HooVal> hooVals = gson.fromJson(JsonParser.parseString(input).getAsJsonArray(), hooValListType);
            dayHoos.put(1, hooVals);
        }

        // Tuesday
        input = AppSettings.getInstance().getString("hoo.2", null);
        if (!AppUtils.isBlankString(input)) {
            ArrayList<HooVal> hooVals = gson.fromJson(JsonParser.parseString(input).getAsJsonArray(), hooValListType);
            dayHoos.put(2, hooVals);
        }

        // Wednesday
        input = AppSettings.getInstance().getString("hoo.3", null);
        if (!AppUtils.isBlankString(input)) {
            ArrayList<HooVal> hooVals = gson.fromJson(JsonParser.parseString(input).getAsJsonArray(), hooValListType);
            dayHoos.put(3, hooVals);
        }

        // Thursday
        input = AppSettings.getInstance().getString("hoo.4", null);
        if (!AppUtils.isBlankString(input)) {
            ArrayList<HooVal> hooVals = gson.fromJson(JsonParser.parseString(input).getAsJsonArray(), hooValListType);
            dayHoos.put(4, hooVals);
        }

        // Friday
        input = AppSettings.getInstance().getString("hoo.5", null);
        if (!AppUtils.isBlankString(input)) {
            ArrayList<HooVal> hooVals = gson.fromJson(JsonParser.parseString(input).getAsJsonArray(), hooValListType);
            dayHoos.put(5, hooVals);
        }

        // Saturday
        input = AppSettings.getInstance().getString("hoo.6", null);
        if (!AppUtils.isBlankString(input)) {
            ArrayList<HooVal> hooVals = gson.fromJson(JsonParser.parseString(input).getAsJsonArray(), hooValListType);
            dayHoos.put(6, hooVals);
        }
    }

    private HooVal findCurrentHoo(DateTime time) {
        if (time == null) {
            FileLogger.debug("HooManager", "getCurrentHooVal : input time is null.");
            return null;
        }

        // get hoo list based on day of week
        // joda time dates/days are 1 to 7 where 1 is Monday.
        int dayOfWeek = time.getDayOfWeek();

        ArrayList<HooVal> hoos = dayHoos.get(dayOfWeek);

        if (hoos == null || hoos.isEmpty()) {
            // No HOO for the given day
            FileLogger.debug("HooManager", "getCurrentHooVal : No HOO is defined for the given day.");
            return null;
        }

        // Find offset of input time from the start of the day
        long dayOffset = time.getMillis() - time.withTimeAtStartOfDay().getMillis();

        for (HooVal val : hoos) {
            if (val == null || !val.isValid()) {
                continue;
            }

            // Check if offset is within startTime and endTime of the current HooVal
            if (val.startOffset <= dayOffset && val.endOffset >= dayOffset) {
                FileLogger.debug("HooManager", "getCurrentHooVal : User is within HOO. Range is : " + val);
                return val;
            }
        }

        FileLogger.debug("HooManager", "getCurrentHooVal : User is outside HOO.");
        return null;
    }

    /**
     * Checks if specified time is within configured HOO.
     *
     * @param time Time to check HOO for
     * @return true if within HOO, false if not
     */
    public boolean isWithinHoo(DateTime time) {
        // return true only if current known HOO is not null
        return findCurrentHoo(time) != null;
    }

    public boolean isWithinHooNow() {
        return isWithinHoo(new DateTime());
    }

    public DateTime getNextRestartTime() {
        DateTime now = new DateTime();

        // first look up HOO entries for today and find the one where start time is after current time
        ArrayList<HooVal> todayList = dayHoos.get(now.getDayOfWeek());
        long nowOffset = now.getMillis() - now.withTimeAtStartOfDay().getMillis();

        if (todayList != null) {
            // A start equal to now is not picked.
            HooVal next = earliestStartAfter(todayList, nowOffset);
            if (next != null) {
                return now.withTimeAtStartOfDay().plusMillis(next.startOffset);
            }
        }

        // didn't find any restart time for today (1 week == 7 day).
        // now search for next day with valid HOO
        for (int i = 1; i < 8; i++) {
            now = now.plusDays(1);
            ArrayList<HooVal> nextDayList = dayHoos.get(now.getDayOfWeek());

            if (nextDayList == null || nextDayList.isEmpty()) {
                continue;
            }

            // Pick the earliest valid entry
            HooVal hoo = earliestStartAfter(nextDayList, -1);

            if (hoo == null) {
                continue;
            }

            return now.withTimeAtStartOfDay().plusMillis(hoo.startOffset);
        }

        // Null when no day holds a usable entry.
        return null;
    }

    /**
     * The valid entry with the earliest start after the given offset, whatever the stored order.
     */
    private static HooVal earliestStartAfter(ArrayList<HooVal> list, long offset) {
        HooVal next = null;
        for (HooVal hoo : list) {
            if (hoo != null && hoo.isValid() && hoo.startOffset > offset && (next == null || hoo.startOffset < next.startOffset)) {
                next = hoo;
            }
        }
        return next;
    }

    private PendingIntent createLaunchIntent() {
        Intent intent = new Intent(BaseApplication.getAppContext(), HOOReceiver.class);
        // Action, component, package and request code must stay identical between scheduling and
        // cancelling, or cancel will not match the pending alarm.
        intent.setAction("com.evvivan.smartfleet.action.HOO_LAUNCH");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage("com.evvivan.smartfleet");

        int flags;

        // Android 12 and later require an explicit mutability flag on a PendingIntent.
        // FLAG_CANCEL_CURRENT drops any earlier intent, so only the latest schedule can fire.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }


        return PendingIntent.getBroadcast(BaseApplication.getAppContext(), HooManager.class.getName().hashCode(), intent, flags);
    }

    /**
     * Schedule app restart at specified time
     *
     * @param time time to schedule restart at
     */
    public void scheduleRestart(DateTime time) {
        // A null time leaves any existing alarm untouched.
        if (time == null)
            return;

        AlarmManager alarmManager = (AlarmManager) BaseApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP takes wall-clock milliseconds, and setAndAllowWhileIdle lets the alarm fire
        // while the device is idle.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time.getMillis(), createLaunchIntent());
    }

    /**
     * Cancel scheduled restart if one was scheduled.
     */
    public void cancelRestart() {
        // Cancel previous alarm that may be originated from this same class.
        AlarmManager alarmManager = (AlarmManager) BaseApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createLaunchIntent());
        // Also removes the notification posted under the receiver's id.
        StringUtils2.cancelNotification(BaseApplication.getAppContext(), HOOReceiver.class.getName().hashCode());
    }

    /**
     * Check if app restart is required after HOO and schedule restart if needed
     */
    public void checkForRestart() {
        // only applies to a logged in driver user
        if (UserManager.getUserRole() != UserType.DRIVER) {
            FileLogger.debug("HooManager", "checkForRestart, Logged in user is not an admin. Ignoring restart check.");
            return;
        }

        if (AppUtils.isBlankString(UserManager.getUserName(null))) {
            return;
        }

        FileLogger.debug("HooManager", "checkForRestart, Has a valid user name");

        // Both settings default to true when unset.
        if (getInstance().isWithinHooNow() && AppSettings.getInstance().getBoolean("keep.application.alive", true)) {
            // within HOO and the app should be kept alive, set it to run in 3 minutes

            FileLogger.debug("HooManager", "checkForRestart, starting in 3 minutes.");
            scheduleRestart(new DateTime().plusMinutes(3));
        } else if (AppSettings.getInstance().getBoolean("auto.launch.application", true)) {
            // set the app to be restarted at the start of next HOO

            DateTime nextHooRestartTime = getInstance().getNextRestartTime();

            FileLogger.debug("HooManager", "checkForRestart, starting at : " + nextHooRestartTime);

            // With no next start, nothing is scheduled and any earlier alarm is kept.
            if (nextHooRestartTime != null) {
                scheduleRestart(nextHooRestartTime);
            }
        }
    }
}
