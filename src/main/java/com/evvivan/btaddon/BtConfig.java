package com.evvivan.btaddon;

import java.util.HashMap;
import java.util.Iterator;

import device.DeviceProfile;

/**
 * Configuration for desire type of devices and other settings.
 *
 */
public class BtConfig {

    private Class callbackClass;
    /**
     * Default of 60000 ms is also the upper bound that setPollInterval enforces.
     */
    private long pollInterval = 60000L;
    private boolean enabled = true;
    /**
     * Read once by BluetoothManager.setup as the watchdog timeout, where -1 disables the
     * watchdog.
     */
    private long scanTimeout = 60000L;
    private boolean debugEnabled;
    private boolean retryEnabled = true;
    private boolean dataLogging = true;
    private boolean autoPid = true;
    private boolean active = true;
    private boolean verbose = false;

    /**
     * Keys are profile.getVendor(), but getHandler and hasHandler look up by DeviceType, so a
     * profile is found only if its vendor equals the DeviceType value.
     */
    private final HashMap handlers = new HashMap();

    /**
     * Add a handler. Call this for each new device added.
     * @param profile profile of the device type; ignored if one is already added for its type.
     */
    public void addHandler(DeviceProfile profile) {
        // The first profile for a vendor wins; later ones for the same vendor are ignored.
        if (!handlers.containsKey(profile.getVendor())) {
            handlers.put(profile.getVendor(), profile);
        }
    }

    /**
     * Marks the configuration as inactive.
     */
    public void deactivate() {
        active = false;
    }


    /**
     * Marks the configuration as enabled.
     */
    public void enable() {
        enabled = true;
    }

    public long getPollInterval() {
        return pollInterval;
    }

    public DeviceProfile getHandler(DeviceType deviceType) {
        return (DeviceProfile) handlers.get(deviceType);
    }

    /**
     *
     * @return Iterator over the added handlers.
     */
    public Iterator iterateHandlers() {
        return handlers.values().iterator();
    }

    public Iterator handlerIterator() {
        return iterateHandlers();
    }

    public Class getCallbackClass() {
        return callbackClass;
    }

    public long getScanTimeout() {
        return scanTimeout;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDataLogging() {
        return dataLogging;
    }

    public boolean hasHandler(DeviceType deviceType) {
        return handlers.containsKey(deviceType);
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public boolean isAutoPid() {
        return autoPid;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isActive() {
        return active;
    }

    /**
     *
     * @param debugEnabled Enable debugging
     */
    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    /**
     * Enable data logging
     */
    public void setDataLogging(boolean dataLogging) {
        this.dataLogging = dataLogging;
    }

    public void setPollInterval(long interval) {

        // Out-of-range values fall back to the maximum: 0 or 90000 become 60000, while 30000 is
        // kept.
        if (interval <= 0 || interval > 60000L) {
            interval = 60000L;
        }

        pollInterval = interval;

    }

    /**
     * Set is retry enabled
     */
    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    /**
     * Enable auto pid service
     */
    public void setAutoPid(boolean autoPid) {
        this.autoPid = autoPid;
    }

    public void setCallbackClass(Class callbackClass) {
        this.callbackClass = callbackClass;
    }

    /**
     * Set verbose mode
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Set scan timeout;
     */
    public void setScanTimeout(long scanTimeout) {
        // Not validated. A change after setup does not affect the watchdog, which copies the value
        // only at setup.
        this.scanTimeout = scanTimeout;
    }
}
