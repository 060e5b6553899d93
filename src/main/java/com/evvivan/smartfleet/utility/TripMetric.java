package com.evvivan.smartfleet.utility;

import app.BaseApplication;
import com.evvivan.smartfleet.R;

/**
 * Metrics that can be shown for a trip.
 */
public enum TripMetric {

    /**
     * eventId is the numeric id used by fromId(). A null prefKey means the metric is always shown.
     * UNKNOWN (-1) is what fromId() returns for unmapped ids.
     */
    UNKNOWN(-1, R.string.elogs_status_unknown, null),
    DISTANCE(0, R.string.trips_list_view_distance, null),
    IDLE_TIME(1, R.string.trips_list_view_idle_time, null),
    AVERAGE_SPEED(2, R.string.trips_list_view_speed_avg, null),
    MAX_SPEED(3, R.string.trips_list_view_speed_max, null),
    FUEL_CONSUMED(4, R.string.trips_list_view_fuel_consumed, null),
    EFFICIENCY(5, R.string.trips_list_view_efficiency, null),
    DISTRACTED_DRIVING(6, R.string.trips_list_view_distracted, "DISTRACTED_DRIVING_PRO_DERIVED"),
    SEAT_BELT(7, R.string.trips_list_view_seatbelt, "SEAT_BELT_ALERT_VIEW"),
    CORNERING(8, R.string.trips_list_view_cornering, "CORNERING_PACKAGE_VIEW");

    private final int eventId;
    private final int resId;
    private final String prefKey;

    /**
     * Constructor to set the properties for the metric.
     *
     * @param eventId   Represents the eventId associated with metric.
     * @param resId     Represents the metric value as resource id.
     * @param prefKey   Represents the setting key that enables the metric display.
     */
    TripMetric(int eventId, int resId, String prefKey) {
        this.eventId = eventId;
        this.resId = resId;
        this.prefKey = prefKey;
    }

    /**
     * Returns the corresponding {@link TripMetric} instance for given eventId.
     *
     * @param eventId   Represents the given eventId.
     * @return {@link TripMetric} instance for the given eventId.
     */
    public static TripMetric fromId(int eventId) {
        // Maps ids 0 to 8; any other value, including -1, gives UNKNOWN and never null. A new
        // constant also needs a case here.
        TripMetric metric;
        switch (eventId) {
            case 0:
                metric = DISTANCE;
                break;
            case 1:
                metric = IDLE_TIME;
                break;
            case 2:
                metric = AVERAGE_SPEED;
                break;
            case 3:
                metric = MAX_SPEED;
                break;
            case 4:
                metric = FUEL_CONSUMED;
                break;
            case 5:
                metric = EFFICIENCY;
                break;
            case 6:
                metric = DISTRACTED_DRIVING;
                break;
            case 7:
                metric = SEAT_BELT;
                break;
            case 8:
                metric = CORNERING;
                break;
            default:
                metric = UNKNOWN;
        }
        return metric;
    }

    /**
     * @return Represents the event Id for the given metric.
     */
    public int getEventId() {
        return eventId;
    }

    /**
     * @return Returns <tt>true</tt> if the given metric should be displayed on the screen otherwise <tt>false</tt>
     */
    public boolean isEnabled() {
        // UNKNOWN is never enabled, whatever the settings.
        if (eventId == -1) {
            return false;
        }

        // A blank or null prefKey always enables the metric. Otherwise the setting defaults to
        // false, so the metric stays hidden until the setting is true.
        return AppUtils.isBlankString(prefKey) || AppSettings.getInstance().getBoolean(prefKey, false);
    }

    /**
     * @return Returns the metric value as string representation.
     */
    @Override
    public String toString() {
        // Returns localized text that varies with locale, so use getEventId() rather than this as
        // a stable key.
        return BaseApplication.getAppContext().getString(resId);
    }
}
