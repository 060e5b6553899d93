/*
 * Records shift and break events for a timecard. Each event updates running totals in app
 * preferences, is saved as a history row and is queued as a communication task. The stored current
 * event type drives the state queries, and break totals rely on a break start arriving before its
 * break end.
 */
package com.evvivan.smartfleet.utility;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.communication.commTasks.work.timecard.TimecardCommTask;
import com.evvivan.smartfleet.dbobjects.TimecardHistory;

import database.DatabaseManager;

public class TimecardUtils {

    // Event types: 1 = shift start, 2 = break start, 3 = break end, 4 = shift end

    public static void recordTimecardEvents(boolean needGpsStitching, String betaMessage) {
        // Closes any open state in order. A running break is ended first, so its time is added to
        // the totals, and then the shift is ended; both events use the current time.
        if (isOnBreak()) {
            recordTimecardEvent(3, System.currentTimeMillis(), betaMessage, null, needGpsStitching);
        }

        if (isShiftActive()) {
            recordTimecardEvent(4, System.currentTimeMillis(), betaMessage, null, needGpsStitching);
        }
    }

    public static void recordTimecardEvent(int eventType, long eventTime,
                                           String betaMessage, String claimId, boolean needGpsStitching) {
        // Invalid types are logged and dropped before any preference, table row or queue entry is
        // touched.
        if (!isValidEventType(eventType)) {
            FileLogger.error("TimecardUtils", "Shift event is not valid. " + eventType);
            return;
        }

        // Stored for every valid event and read by isOnBreak and isShiftActive.
        AppPreferences.getInstance().putInt("CURRENT_TIMESHEET_EVENT_TYPE", eventType);

        switch (eventType) {
            case 1: // shift start
                // Starting a shift clears the end time, the break values and the totals, and
                // empties the history table, so the totals cover only this shift.
                AppPreferences.getInstance().putLong("APP_SHIFT_START_TIME", eventTime);
                AppPreferences.getInstance().remove("APP_SHIFT_END_TIME");
                AppPreferences.getInstance().remove("APP_BREAK_START_TIME");
                AppPreferences.getInstance().remove("APP_TOTAL_BREAK_TIME");
                AppPreferences.getInstance().remove("APP_TOTAL_BREAK_COUNT");

                DatabaseManager.getDao().delete(TimecardHistory.class, null);

                break;
            case 4: // shift end
                // Ending a shift drops any pending break start without adding it to the total.
                AppPreferences.getInstance().putLong("APP_SHIFT_END_TIME", eventTime);
                AppPreferences.getInstance().remove("APP_BREAK_START_TIME");

                break;
            case 2: // break start
                AppPreferences.getInstance().putLong("APP_BREAK_START_TIME", eventTime);
                break;
            case 3: // break end
                // A value of 0 means no break start was recorded. In that case only the start key
                // is cleared, and the total and count stay unchanged.
                long startTime = AppPreferences.getInstance().getLong("APP_BREAK_START_TIME", 0);

                if (startTime > 0) {
                    // Adds this break to the total. For example, a start of 1000, an end of 4000
                    // and an earlier total of 2000 give 5000, and the break count goes up by one.
                    AppPreferences.getInstance().putLong("APP_TOTAL_BREAK_TIME",
                            eventTime - startTime + AppPreferences.getInstance().getLong("APP_TOTAL_BREAK_TIME", 0));

                    AppPreferences.getInstance().putInt("APP_TOTAL_BREAK_COUNT",
                            AppPreferences.getInstance().getInt("APP_TOTAL_BREAK_COUNT", 0) + 1);
                }

                AppPreferences.getInstance().remove("APP_BREAK_START_TIME");
                break;
        }

        // The history row and the communication task are created for every valid event, whatever
        // the switch did.
        DatabaseManager.getDao().save(new TimecardHistory(eventTime, eventType));

        TimecardCommTask timecardCommTask = new TimecardCommTask(eventType, eventTime, betaMessage, claimId);
        timecardCommTask.setNeedGpsStitching(needGpsStitching);

        CommunicationService.getInstance().enqueue(timecardCommTask);
    }

    public static void recordEvent(int eventType, long eventTime, String betaMessage, String claimId,
                                   boolean needGpsStitching) {
        recordTimecardEvent(eventType, eventTime, betaMessage, claimId, needGpsStitching);
    }

    /**
     * Whether the current shift holds break time, finished or running.
     */
    public static boolean hasBreakTime() {
        return AppPreferences.getInstance().getLong("APP_TOTAL_BREAK_TIME", 0) > 0
                || AppPreferences.getInstance().getLong("APP_BREAK_START_TIME", 0) > 0;
    }

    public static boolean isOnBreak() {
        // With no stored type, the default of 4 (shift end) means the user is neither on break nor
        // in a shift.
        int type = AppPreferences.getInstance().getInt("CURRENT_TIMESHEET_EVENT_TYPE", 4);

        return isValidEventType(type) && type == 2;
    }

    public static boolean isShiftActive() {
        int type = AppPreferences.getInstance().getInt("CURRENT_TIMESHEET_EVENT_TYPE", 4);

        // Types 1, 2 and 3 all count as an active shift, so the shift is still active after a
        // break end (3).
        return isValidEventType(type) && (type != 4);
    }

    public static boolean isValidEventType(int eventType) {
        return (eventType == 1
                || eventType == 4
                || eventType == 2
                || eventType == 3);
    }
}
