package com.evvivan.mopho.utilities;

/**
 * Trip engine constants: the message types and trip states stored with each trip event, and the
 * defaults and limits of trip detection. Frequencies and thresholds that the server sends
 * (EventUploadTask) override the defaults named here.
 */
public final class AppConstants
{
    /**
     * Default minutes between uploads (and data points) while driving.
     */
    public static final int defaultPollCount = 1;

    /**
     * Default minutes between data points and uploads while not driving.
     */
    public static final int idleTimeoutSeconds = 60;

    /**
     * Default minutes of standing still before an idling event.
     */
    public static final int maxRecentEvents = 5;

    /**
     * Confidence (0-100) an activity needs to count as the detected activity.
     */
    public static final int MIN_SAMPLE_COUNT_IN_DRIVE = 50;

    /**
     * In-vehicle confidence that, with a speed above 1.8 m/s, keeps a drive in the vehicle.
     */
    public static final int sampleWindowSize = 30;

    /**
     * Sum of the last five in-vehicle confidences above which the result is in-vehicle.
     */
    public static final int maxDistanceMeters = 300;

    /**
     * Worst fix accuracy (metres) for hard braking and acceleration.
     */
    public static final int hardBrakeThreshold = 20;

    /**
     * Worst fix accuracy (metres) that the satellite service accepts.
     */
    public static final float speedThresholdKmh = 50.0F;

    /**
     * Average gap between activity updates above which recognition counts as sleeping.
     */
    public static final long beaconRestartDelayMillis = 60000L;

    /**
     * Time without any activity update after which recognition counts as sleeping.
     */
    public static final long tripUploadIntervalMillis = 300000L;

    /**
     * In-vehicle samples among the last five that start a trip.
     */
    public static final int maxRetryCount = 3;

    private AppConstants()
    {
    }

    /**
     * The kind of a trip event; the code is the event's eventTypeId.
     */
    public enum MessageType
    {
        GPS_MESSAGE(1),
        TRIP_START(2),
        TRIP_END(3),
        HARD_BRAKE(4),
        HARD_ACCELERATION(5),
        OVER_SPEED(6),
        IDLING(7);

        public final int code;

        MessageType(int code)
        {
            this.code = code;
        }

        /**
         * The name of the type with the given code, or null for an unknown code.
         */
        public static String nameOf(int code)
        {
            for (MessageType type : values()) {
                if (type.code == code) {
                    return type.name();
                }
            }
            return null;
        }
    }

    /**
     * The trip state of an event.
     */
    public enum IgnitionState
    {
        IGNITION_OFF(0),
        IGNITION_ON(1),
        IDLING(2);

        public final int code;

        IgnitionState(int code)
        {
            this.code = code;
        }
    }

    /**
     * The fix quality of an event.
     */
    public enum SignalQuality
    {
        NONE(0),
        POOR(1),
        GOOD(2),
        BEST(3);

        public final int code;

        SignalQuality(int code)
        {
            this.code = code;
        }
    }
}
