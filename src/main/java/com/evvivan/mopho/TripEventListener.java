package com.evvivan.mopho;

/**
 * Receives the trip engine's events: trip start/end, driving behaviour and speed updates.
 */
public interface TripEventListener
{
    void onSpeeding(long gmt, float v);

    void onIdlingOverThreshold(long l);

    void onIdlingEvent(long l, int i);

    void onHardAcceleration(long gmt, int instantaneousAcceleration, int maxAcceleration, int avgAcceleration);

    void onHardBrake(long gmt, int instantaneousAcceleration, int maxAcceleration, int avgAcceleration);

    void onTripStart(long gmt, int tripNumber);

    void onTripEnd(long l, int i, float v, int i1);

    void onSpeedingEvent(long gmt, int angleStart, float angleEnd, float speedDifference);

    void onSpeedUpdate(float metersPerSecond);
}
