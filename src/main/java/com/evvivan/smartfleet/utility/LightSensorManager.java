/*
 * Shares one registration of the device light sensor among any number of listeners and passes each
 * lux reading to all of them. The first addListener registers the sensor and the removal that
 * empties the set unregisters it, both under instanceLock, which also guards the singleton.
 */
package com.evvivan.smartfleet.utility;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.BaseApplication;

import java.util.concurrent.CopyOnWriteArraySet;

public class LightSensorManager implements SensorEventListener {

    private static LightSensorManager instance = null;
    private static final Object instanceLock = new Object();
    /**
     * A copy-on-write set ignores duplicate adds and lets onSensorChanged iterate without the lock
     * while listeners are added or removed.
     */
    private CopyOnWriteArraySet<LightListener> listeners = new CopyOnWriteArraySet<>();
    private Sensor lightSensor;

    private LightSensorManager() {
    }

    public static LightSensorManager getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new LightSensorManager();
            }

            return instance;
        }
    }

    public void addListener(LightListener listener) {
        synchronized (instanceLock) {
            listeners.add(listener);
            // On a device without a light sensor lightSensor stays null, so every later add
            // retries the lookup and no readings are delivered.
            if(lightSensor == null) {
                registerSensor();
            }
        }
    }

    public void removeListener(LightListener listener) {
        synchronized (instanceLock) {
            listeners.remove(listener);
            // Removing an absent listener from an empty set still calls unregisterSensor, which
            // does nothing when no sensor is held.
            if(listeners.isEmpty()) {
                unregisterSensor();
            }
        }
    }

    public void registerListener(LightListener listener) {
        addListener(listener);
    }

    public void unregisterListener(LightListener listener) {
        removeListener(listener);
    }

    public void registerSensor() {
        SensorManager sensorManager = (SensorManager) BaseApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        if(lightSensor != null) {
            sensorManager.registerListener(this, lightSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Clearing lightSensor lets the next addListener register the sensor again.
     */
    public void unregisterSensor() {
        if (lightSensor != null) {
            SensorManager sensorManager = (SensorManager) BaseApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
            lightSensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For a light sensor event, values[0] holds the ambient light level in lux.
        float lux = event.values[0];
        for(LightListener listener : listeners) {
            listener.onLightChanged(lux);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface LightListener {
        void onLightChanged(float lux);
    }
}
