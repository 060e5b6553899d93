/*
 * A singleton that listens for speed reports from a Bluetooth receiver and from mobile tracking.
 * For a fully set-up driver session, it blocks, locks the device or clears both, based on a speed
 * threshold and two feature settings. Blocking state lives in a static field, and a shared lock
 * object guards changes to it as well as the creation of the instance. lockSent records that a
 * lock was sent, so one unlock usage event is posted once speed falls below the threshold or
 * cleanup runs. cleanup detaches the listeners, clears blocking and drops the instance.
 */
package torravik;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.addon.AddOnCommunicator;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.MobileUsageCommTask;
import com.evvivan.smartfleet.dbobjects.MobileUsage;
import com.evvivan.smartfleet.receivers.BluetoothDataReceiver;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;

import receivers.MophoEventReceiver;

/**
 * Use to manage when to send lock notification for if the handset used is for a driver.
 */
public class TorraVikManager implements SpeedListener {

    /**
     * One monitor guards singleton creation, both state changes and cleanup.
     */
    private static final Object lock = new Object();
    private static TorraVikManager instance = null;
    /**
     * Static so that isBlocking can be read without an instance; the constructor resets it to
     * UNKNOWN each time a new instance is made.
     */
    private static BlockState state = BlockState.UNKNOWN;
    /**
     * Set between a lock request and its matching unlock event. It decides the argument passed to
     * lockDevice and whether an unlock event is posted.
     */
    private boolean lockSent = false;

    private TorraVikManager() {
        state = BlockState.UNKNOWN;
        // The Bluetooth listener is registered only if Bluetooth is both supported and enabled
        // when the instance is created; enabling it later does not register this instance.
        if (AppUtils.isBluetoothSupported()) {
            // Configuration where we are getting data from Bluetooth module.
            if (AppUtils.isBluetoothEnabled()) {
                BluetoothDataReceiver.getInstance().addSpeedListener(this);
            }
        }

        // Configuration where we are getting data from mobile tracking.
        if (AppSettings.getInstance().getBoolean("MOBILE_TRACKING", false)) {
            // Mobile tracking is a separate source, so both sources may feed speeds to the same
            // instance.
            MophoEventReceiver.getInstance().addListener(this);
        }
    }

    public static TorraVikManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new TorraVikManager();
            }
            return instance;
        }
    }

    private double convertSpeed(double speed) {
        String speedUOM = AppSettings.getInstance().getString("speed", "MPH");
        // When the unit setting is MPH, which is the default, speed is multiplied by the
        // kilometre-to-mile factor before it is compared, so 20 becomes about 12.43. Any other
        // setting leaves the speed unchanged.
        return "MPH".equalsIgnoreCase(speedUOM) ? speed * 0.62137119223733 : speed;
    }

    public static boolean isBlocking() {
        // Only SHOWING and HIDDEN count as blocking; UNKNOWN and CLOSED do not.
        return state == BlockState.SHOWING || state == BlockState.HIDDEN;
    }

    private void startBlocking() {
        synchronized (lock) {
            FileLogger.debug("TorraVikManager", "startBlocking called.");
            state = BlockState.SHOWING;
            AddOnCommunicator.sendDsBlock();
        }
    }

    private void stopBlocking() {
        synchronized (lock) {
            FileLogger.debug("TorraVikManager", "stopBlocking called.");
            state = BlockState.CLOSED;
            AddOnCommunicator.sendDsUnblock();
        }
    }

    @Override
    public void onSpeedChanged(double newSpeed) {
        try {
            // Torravik is applicable to only a drivers handset.
            if (UserManager.hasValidSession() && UserManager.hasEulaAccepted() && UserManager.isUserConfirmed() && UserManager.isFirstSetupDone()) {
                // All four session checks must pass and the user must be a driver; otherwise each
                // speed update just clears blocking.
                if (UserManager.getUserRole() == UserType.DRIVER) {

                    double speed = convertSpeed(newSpeed);
                    // The threshold, 10 by default, is compared with the converted speed. With MPH
                    // units, a reading of 20 (about 12.43) reaches it, while 15 (about 9.32) does
                    // not.
                    int speedThreshold = AppSettings.getInstance().getInt("ds.speed.threshold", 10);
                    if (speed >= speedThreshold) {
                        // The drive-safe setting is checked first, so when both settings are on,
                        // the device is blocked rather than locked.
                        if (AppSettings.getInstance().getBoolean("AFM_DRIVE_SAFE_DERIVED", false)) {
                            // Torravik is configured and should be started.
                            FileLogger.error("TorraVikManager", "Blocking package is enabled.");
                            startBlocking();
                        } else if (AppSettings.getInstance().getBoolean("PHONE_MONITOR_LOCKING_DERIVED", false)) {
                            FileLogger.error("TorraVikManager", "Locking package is enabled.");
                            stopBlocking();
                            // The argument is true only for the first lock after an unlock. It is
                            // false on each later reading above the threshold while lockSent stays
                            // set.
                            AddOnCommunicator.lockDevice(!lockSent);
                            lockSent = true;
                        } else {
                            FileLogger.error("TorraVikManager", "Blocking or Locking package is not enabled.");
                            stopBlocking();
                        }
                    } else {
                        stopBlocking();
                        // An unlock event is posted only once per lock, because lockSent is
                        // cleared right after posting it.
                        if (lockSent) {
                            // Send unlock event to server
                            MobileUsage usage = new MobileUsage();
                            usage.eventTime = System.currentTimeMillis();
                            // Stores the raw, unconverted reading truncated toward zero, so 9.8
                            // becomes 9.
                            usage.vehicleSpeed = (long) newSpeed;
                            usage.duration = 0; // no duration for unlock event.
                            // The same event type that cleanup posts for its unlock event.
                            usage.eventTypeId = 100;
                            if (UserManager.getCurrentUser() != null) {
                                usage.trackeeId = UserManager.getCurrentUser().getUserId();
                            }
                            MobileUsageCommTask.postEvent(usage);
                            lockSent = false;
                        }
                    }
                } else {
                    stopBlocking();
                }
            } else {
                stopBlocking();
            }
        } catch (Exception e) {
            // Any exception from the checks, settings or calls above is logged and dropped, so one
            // failed update does not stop later ones.
            FileLogger.error("TorraVikManager", "Error while parsing speed.", e);
        }
    }

    public void cleanup() {
        // Java monitors are reentrant, so calling stopBlocking, which takes the same lock, from
        // inside this block does not deadlock.
        synchronized (lock) {
            FileLogger.debug("TorraVikManager", "Cleanup called.");
            BluetoothDataReceiver.getInstance().removeSpeedListener(this);
            MophoEventReceiver.getInstance().removeListener(this);
            stopBlocking();
            if (lockSent) {
                MobileUsage usage = new MobileUsage();
                usage.eventTime = System.currentTimeMillis();
                usage.vehicleSpeed = 0;
                usage.duration = 0; // no duration for unlock event.
                usage.eventTypeId = 100;
                if (UserManager.getCurrentUser() != null) {
                    usage.trackeeId = UserManager.getCurrentUser().getUserId();
                }
                MobileUsageCommTask.postEvent(usage);
                lockSent = false;
            }
            AddOnCommunicator.sendSyncData();
            // Clearing the instance makes the next getInstance construct a new manager, which
            // registers its listeners again.
            instance = null;
        }
    }

    public enum BlockState {
        UNKNOWN, CLOSED, HIDDEN, SHOWING
    }
}
