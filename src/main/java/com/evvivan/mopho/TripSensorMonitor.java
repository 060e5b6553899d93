package com.evvivan.mopho;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import app.trip.data.MophoTripEvent;

import storage.AppPreferences;
import com.evvivan.mopho.utilities.AppConstants;
import com.evvivan.mopho.utilities.FileLogger;

import database.TripDatabase;

/**
 * Sensor side of trip detection. Classifies the current motion from the accelerometer (0 in a
 * vehicle, 2 on foot, 3 still, -1 unknown), starts and ends trips from it while activity
 * recognition sleeps, runs the trip engine's periodic routine, and stores and reports the hard
 * braking and acceleration events that the engine finds.
 */
public class TripSensorMonitor implements SensorEventListener
{
    private static final String TAG = "TripSensorMonitor";

    static final int IN_VEHICLE = 0;
    static final int ON_FOOT = 2;
    static final int STILL = 3;

    /**
     * Samples kept for the classification (about 10 s at the normal sensor rate).
     */
    private static final int WINDOW = 50;

    private static final long PERIOD_MILLIS = 60000L;

    private static TripSensorMonitor instance;

    private final float[] magnitudes = new float[WINDOW];
    private int sampleCount;
    private int nextSample;

    private SensorManager sensorManager;
    private Handler handler;

    private final Runnable periodicCheck = new Runnable()
    {
        @Override
        public void run()
        {
            checkMotion();
            if (handler != null) {
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    private TripSensorMonitor()
    {
    }

    public static synchronized TripSensorMonitor getInstance()
    {
        if (instance == null) {
            instance = new TripSensorMonitor();
        }
        return instance;
    }

    public synchronized void initialize()
    {
        if (handler != null) {
            return;
        }
        sampleCount = 0;
        nextSample = 0;
        sensorManager = (SensorManager) MophoClient.getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(periodicCheck, PERIOD_MILLIS);
    }

    public synchronized void deinitialize()
    {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
        if (handler != null) {
            handler.removeCallbacks(periodicCheck);
            handler = null;
        }
        sampleCount = 0;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event)
    {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        magnitudes[nextSample] = (float) Math.sqrt(x * x + y * y + z * z);
        nextSample = (nextSample + 1) % WINDOW;
        if (sampleCount < WINDOW) {
            sampleCount++;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    /**
     * Classifies the motion of the last samples by the spread of the acceleration: almost none is
     * still, a little (engine, road) is a vehicle, a lot (steps) is on foot.
     */
    public synchronized int classifyCurrentActivity()
    {
        if (sampleCount < WINDOW / 2) {
            return -1;
        }
        float sum = 0;
        for (int i = 0; i < sampleCount; i++) {
            sum += magnitudes[i];
        }
        float mean = sum / sampleCount;
        float variance = 0;
        for (int i = 0; i < sampleCount; i++) {
            variance += (magnitudes[i] - mean) * (magnitudes[i] - mean);
        }
        double deviation = Math.sqrt(variance / sampleCount);
        FileLogger.debug(TAG, "classifyCurrentActivity deviation " + deviation);
        if (deviation < 0.1) {
            return STILL;
        }
        if (deviation > 1.5) {
            return ON_FOOT;
        }
        return IN_VEHICLE;
    }

    /**
     * While activity recognition sleeps, the sensors start and end trips; then the engine runs its
     * periodic checks.
     */
    void checkMotion()
    {
        MophoClient client = MophoClient.getInstance(MophoClient.getContext());
        if (client.isActivityRecognitionSleeping()) {
            int activity = classifyCurrentActivity();
            boolean driving = AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false);
            FileLogger.debug(TAG, "checkMotion activity " + activity + ", driving " + driving);
            if (!driving && activity == IN_VEHICLE) {
                client.triggerSensorTripStart();
                return;
            }
            if (!driving && client.isSensorTripStartScheduled()) {
                client.resetSensorTripStart();
            }
            if (driving && (activity == ON_FOOT || activity == STILL)) {
                client.triggerSensorTripEnd(false);
                return;
            }
        }
        client.executePeriodicRoutine();
    }

    /**
     * Stores a finished hard braking or acceleration event, counts it for the trip and tells the
     * listener. Speeds are in km/h, maxBraking in km/h per second.
     */
    public void reportEvent(MophoTripEvent event, TripEventListener listener)
    {
        if (event == null) {
            return;
        }
        TripDatabase.getInstance().insert(event);
        boolean braking = event.eventTypeId == AppConstants.MessageType.HARD_BRAKE.code;
        String countKey = braking ? "KEY_HARD_BRAKING_COUNT" : "KEY_HARD_ACCELERATION_COUNT";
        AppPreferences.getInstance().putInt(countKey, AppPreferences.getInstance().getInt(countKey, 0) + 1);

        if (listener != null) {
            int average = Math.abs(event.finalSpeed - event.initialSpeed) / Math.max(event.eventDuration, 1);
            if (braking) {
                listener.onHardBrake(event.crumbCreatedAt, event.maxBraking, event.maxBraking, average);
            } else {
                listener.onHardAcceleration(event.crumbCreatedAt, event.maxBraking, event.maxBraking, average);
            }
        }
    }
}
