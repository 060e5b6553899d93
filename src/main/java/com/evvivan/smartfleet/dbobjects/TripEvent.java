/*
 * Describes one event recorded during a trip, as read by Gson, with helpers for display. The raw
 * eventType integer is mapped through the nested EventType enum, which in turn selects a string
 * resource for the title. Speeds and fuel are converted to the units currently chosen in
 * SettingsCache on each call, and the duration in seconds is formatted as hours, minutes and
 * seconds.
 */
package com.evvivan.smartfleet.dbobjects;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.google.gson.annotations.SerializedName;

public class TripEvent {

    /**
     * This is the raw code from the JSON; getEventType turns it into an EventType, or null for a
     * code that has no constant.
     */
    @SerializedName("eventType")
    public int      eventType;

    @SerializedName("lat")
    public double   lat;

    @SerializedName("lon")
    public double   lon;

    @SerializedName("address")
    public String   address;

    @SerializedName("eventTimestamp")
    public long     eventTimestamp;

    @SerializedName("initialSpeed")
    public double   initialSpeed;

    @SerializedName("finalSpeed")
    public double   finalSpeed;

    @SerializedName("threshold")
    public int      threshold;

    @SerializedName("duration")
    public long       duration;
    
    @SerializedName("fixQuality")
    public int      fixQuality;

    @SerializedName("fuelConsumed")
    public double   fuelConsumed;

    /**
     * Each constant carries its wire code, and 5 has no constant. fromInt maps codes through its
     * own switch, so it must be extended by hand alongside any new constant.
     */
    public enum EventType {
        TRIP_BREAKING_EVENT_TYPE(0),
        TRIP_HARDCORE_BREAKING_EVENT_TYPE(1),
        TRIP_SPEEDING_EVENT_TYPE(2),
        TRIP_HARD_ACCELERATION_EVENT_TYPE(3),
        TRIP_IDLING_EVENT_TYPE(4),
        TRIP_CALL_RECEIVED_EVENT_TYPE(6),
        TRIP_CALL_MADE_EVENT_TYPE(7),
        TRIP_SMS_SENT_EVENT_TYPE(8),
        TRIP_CORNERING_EVENT_TYPE(9),
        TRIP_COLLISION_EVENT_TYPE(10);
        
        private final int value;

        private EventType(int value) {
            this.value = value;
        }

        /**
         * Returns null for 5, for negatives and for anything above 10, so callers must handle
         * null; getTitleResId does so by returning 0.
         */
        static public EventType fromInt(int value) {
            switch (value) {
                case 0:
                    return TRIP_BREAKING_EVENT_TYPE;
                case 1:
                    return TRIP_HARDCORE_BREAKING_EVENT_TYPE;
                case 2:
                    return TRIP_SPEEDING_EVENT_TYPE;
                case 3:
                    return TRIP_HARD_ACCELERATION_EVENT_TYPE;
                case 4:
                    return TRIP_IDLING_EVENT_TYPE;
                case 6:
                    return TRIP_CALL_RECEIVED_EVENT_TYPE;
                case 7:
                    return TRIP_CALL_MADE_EVENT_TYPE;
                case 8:
                    return TRIP_SMS_SENT_EVENT_TYPE;
                case 9:
                    return TRIP_CORNERING_EVENT_TYPE;
                case 10:
                    return TRIP_COLLISION_EVENT_TYPE;
            }

            return null;
        }

        public int getValue() {
            return this.value;
        }
    };

    /**
     * Unlike Trip's speed getters, an unknown unit returns the stored value rather than 0. MPH,
     * the default, scales the value by 0.62137119223733.
     */
    public double getInitialSpeed() {
        String speedUnit = SettingsCache.getInstance().getString("speed", "MPH");

        if ("MPH".equalsIgnoreCase(speedUnit)) {
            return initialSpeed * 0.62137119223733;
        } else if ("KPH".equalsIgnoreCase(speedUnit)) {
            return initialSpeed;
        }

        return initialSpeed;
    }

    public double getFinalSpeed() {
        String speedUnit = SettingsCache.getInstance().getString("speed", "MPH");

        if ("MPH".equalsIgnoreCase(speedUnit)) {
            return finalSpeed * 0.62137119223733;
        } else if ("KPH".equalsIgnoreCase(speedUnit)) {
            return finalSpeed;
        }

        return finalSpeed;
    }

    public EventType getEventType() {
        return EventType.fromInt(eventType);
    }

    /**
     * Returns 0 when the code has no EventType, so callers need to treat 0 as "no title" before
     * using the result as a resource id.
     */
    public int getTitleResId() {

        EventType type = EventType.fromInt(eventType);
        if (type == null) {
            return 0;
        }

        switch (type) {
            case TRIP_BREAKING_EVENT_TYPE:
                return R.string.trips_event_title_braking;
            case TRIP_HARDCORE_BREAKING_EVENT_TYPE:
                return R.string.trips_event_title_braking_hardcore;
            case TRIP_SPEEDING_EVENT_TYPE:
                return R.string.trips_event_title_speeding;
            case TRIP_HARD_ACCELERATION_EVENT_TYPE:
                return R.string.trips_event_title_hard_accele;
            case TRIP_IDLING_EVENT_TYPE:
                return R.string.trips_event_title_idling;
            case TRIP_CALL_RECEIVED_EVENT_TYPE:
                return R.string.trips_event_title_call_received;
            case TRIP_CALL_MADE_EVENT_TYPE:
                return R.string.trips_event_title_call_made;
            case TRIP_SMS_SENT_EVENT_TYPE:
                return R.string.trips_event_title_sms_sent;
            case TRIP_CORNERING_EVENT_TYPE:
                return R.string.trips_event_title_cornering;
            case TRIP_COLLISION_EVENT_TYPE:
                return R.string.trips_event_title_collision;
        }

        return 0;
    }

    /**
     * The three parts are computed from the duration field before the local StringBuilder of the
     * same name hides it below. For example, 3725 gives "1hr 2min 5sec", 3600 gives "1hr", and 0
     * gives an empty string.
     */
    public String getDurationText() {
        int hours = (int) (duration / 3600L);
        int minutes = (int) (duration % 3600L / 60L);
        int seconds = (int) (duration % 60L);


        StringBuilder duration = new StringBuilder();

        if (hours > 0) {
            duration.append(hours).append("hr");
        }

        if (minutes > 0) {
            // A space is added only when an earlier part was written, so no leading space appears
            // when hours are 0.
            if (duration.length() > 0) {
                duration.append(" ");
            }
            duration.append(minutes).append("min");
        }

        if (seconds > 0) {
            if (duration.length() > 0) {
                duration.append(" ");
            }

            duration.append(seconds).append("sec");
        }

        return duration.toString();
    }

    /**
     * Unlike the speed getters in this class, an unknown fuel unit gives 0. LITERS scales the
     * stored gallons by 3.78541.
     */
    public double getFuelConsumed() {
        String selectedUnit = SettingsCache.getInstance().getString("fuel", "GALLONS");

        if ("LITERS".equalsIgnoreCase(selectedUnit)) {
            return fuelConsumed * 3.78541;
        } else if ("GALLONS".equalsIgnoreCase(selectedUnit)) {
            return fuelConsumed;
        }

        return 0;
    }

    /**
     * Same as getTitleResId: this returns a resource id, not text.
     */
    public int getTitle() {
        return getTitleResId();
    }
}
