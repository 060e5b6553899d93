/*
 * Translates event type strings into constants and back. Each constant holds its string, getValue
 * returns it, and fromValue matches a string to a constant through an explicit case-sensitive
 * switch. Unlike the id lookups that return null, fromValue never returns null: blank and
 * unrecognized strings both give UNKNOWN_EVENT.
 */
package com.evvivan.smartfleet.utility;

public enum EventType {
    /**
     * The fallback constant; its own string "UNKNOWN_EVENT" has no case in fromValue but still
     * maps back to it through the final return.
     */
    UNKNOWN_EVENT("UNKNOWN_EVENT"),
    SC_HARD_BREAKING_MESSAGE("HARD_BREAKING_MESSAGE"),
    SC_HARD_CORE_BRAKING_MESSAGE("HARD_CORE_BRAKING_MESSAGE"),
    SC_HARD_ACCELERATION_MESSAGE("HARD_ACCELERATION_MESSAGE"),
    SC_PANIC_MESSAGE("PANIC_MESSAGE"),
    /**
     * Constant names do not always echo their strings: this one holds "CAM_TAMPERED", and
     * SC_PTO_START and SC_PTO_END hold "PULSE_WIDTH_START" and "PULSE_WIDTH_DURATION", so code
     * that needs the string must use getValue, not name().
     */
    SC_CAMERA_TEMPERED_MESSAGE("CAM_TAMPERED"),
    SC_BUTTON_PRESSED_MESSAGE("CAM_BUTTON_PRESSED"),
    SC_DISTRACTED_MESSAGE("CAM_DISTRACTED_DRIVING"),
    SC_LEFT_TURN_MESSAGE("CAM_VIOLENT_LEFT_TURN"),
    SC_RIGHT_TURN_MESSAGE("CAM_VIOLENT_RIGHT_TURN"),
    SC_IMPACT_MESSAGE("CAM_IMPACT"),
    SC_PHONE_USE("CAM_PHONE_USE"),
    SC_NO_SEATBELT("CAM_UNBELTED"),
    SC_EATING_DRINKING("CAM_EATING_DRINKING"),
    SC_DISCONNECTED("CAM_DISCONNECT"),
    SC_SMOKING("CAM_SMOKING"),
    SC_REQUESTED_VIDEO("REQUESTED_MESSAGE"),
    SC_CAM_ACCIDENT("ACCIDENT_DETECTION"),
    SC_CAM_ACCIDENT_AI("CAM_ACCIDENT_AI"),
    SC_CAM_GFORCE_HIGH("CAM_GFORCE_HIGH"),
    SC_CAM_GFORCE_REGULAR("CAM_GFORCE_REGULAR"),
    SC_CAM_POSSIBLE_FATIGUE("CAM_POSSIBLE_FATIGUE"),
    SC_CAM_TAILGATING("CAM_TAILGATING"),
    SC_CAM_OBSTRUCTION("CAM_OBSTRUCTION"),
    SC_CAM_LANE_DEPARTURE("CAM_LANE_DEPARTURE"),
    SC_PTO_START("PULSE_WIDTH_START"),
    SC_PTO_END("PULSE_WIDTH_DURATION");

    private final String value;

    EventType(String value) {
        this.value = value;
    }

    public static EventType fromValue(String value) {
        // Blank input, as judged by Utils.isBlankString, returns UNKNOWN_EVENT before the switch
        // is reached.
        if (Utils.isBlankString(value)) {
            return UNKNOWN_EVENT;
        }

        // Matching is exact and case-sensitive, so "cam_impact", or "CAM_IMPACT" with a leading
        // space, falls through to UNKNOWN_EVENT. A new constant also needs a case here.
        switch (value) {
            case "HARD_BREAKING_MESSAGE":
                return SC_HARD_BREAKING_MESSAGE;
            case "HARD_CORE_BRAKING_MESSAGE":
                return SC_HARD_CORE_BRAKING_MESSAGE;
            case "HARD_ACCELERATION_MESSAGE":
                return SC_HARD_ACCELERATION_MESSAGE;
            case "PANIC_MESSAGE":
                return SC_PANIC_MESSAGE;
            case "CAM_TAMPERED":
                return SC_CAMERA_TEMPERED_MESSAGE;
            case "CAM_BUTTON_PRESSED":
                return SC_BUTTON_PRESSED_MESSAGE;
            case "CAM_DISTRACTED_DRIVING":
                return SC_DISTRACTED_MESSAGE;
            case "CAM_VIOLENT_LEFT_TURN":
                return SC_LEFT_TURN_MESSAGE;
            case "CAM_VIOLENT_RIGHT_TURN":
                return SC_RIGHT_TURN_MESSAGE;
            case "CAM_IMPACT":
                return SC_IMPACT_MESSAGE;
            case "CAM_PHONE_USE":
                return SC_PHONE_USE;
            case "CAM_UNBELTED":
                return SC_NO_SEATBELT;
            case "CAM_EATING_DRINKING":
                return SC_EATING_DRINKING;
            case "CAM_DISCONNECT":
                return SC_DISCONNECTED;
            case "CAM_SMOKING":
                return SC_SMOKING;
            case "REQUESTED_MESSAGE":
                return SC_REQUESTED_VIDEO;
            case "ACCIDENT_DETECTION":
                return SC_CAM_ACCIDENT;
            case "CAM_ACCIDENT_AI":
                return SC_CAM_ACCIDENT_AI;
            case "CAM_GFORCE_HIGH":
                return SC_CAM_GFORCE_HIGH;
            case "CAM_GFORCE_REGULAR":
                return SC_CAM_GFORCE_REGULAR;
            case "CAM_POSSIBLE_FATIGUE":
                return SC_CAM_POSSIBLE_FATIGUE;
            case "CAM_TAILGATING":
                return SC_CAM_TAILGATING;
            case "CAM_OBSTRUCTION":
                return SC_CAM_OBSTRUCTION;
            case "CAM_LANE_DEPARTURE":
                return SC_CAM_LANE_DEPARTURE;
            case "PULSE_WIDTH_START":
                return SC_PTO_START;
            case "PULSE_WIDTH_DURATION":
                return SC_PTO_END;
        }

        // Reached for any string with no case above, so callers get a usable constant rather than
        // null and must test for UNKNOWN_EVENT themselves.
        return UNKNOWN_EVENT;
    }

    public String getValue() {
        return value;
    }
}
