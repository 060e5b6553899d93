/*
 * Callback contract for the trip engine's events: trip start and end, speeding, idling, hard
 * braking and acceleration, and speed updates.
 */
package com.evvivan.mopho;

/**
 * Receives the trip engine's events: trip start/end, driving behaviour and speed updates.
 */
public interface TripEventListener
{
    void onSpeeding(long speedingStartTime, float speedingThresholdMps);

    void onIdlingOverThreshold(long idlingStartTime);

    void onIdlingEvent(long gmt, int idlingDurationSecs);

    void onHardAcceleration(long gmt, int instantaneousAcceleration, int maxAcceleration, int avgAcceleration);

    /**
     * TripSensorMonitor.reportEvent passes the event's maxBraking as both the instantaneous and
     * the maximum value, and the speed change divided by the duration (at least 1) as the average.
     */
    void onHardBrake(long gmt, int instantaneousAcceleration, int maxAcceleration, int avgAcceleration);

    void onTripStart(long gmt, int tripNumber);

    void onTripEnd(long gmt, int tripNumber, float tripDistance, int tripDurationSecs);

    void onSpeedingEvent(long gmt, int speedingDurationSecs, float speedingDistance, float maxSpeedMps);

    void onSpeedUpdate(float metersPerSecond);
}
