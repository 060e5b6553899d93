/*
 * Resolves coordinates or place names to addresses away from the main thread. Each request becomes
 * a task on an unbounded queue drained by one daemon worker, so lookups run one at a time in
 * submission order. Coordinate results go into a least-recently-used cache, so a repeated position
 * skips the queue. Every answer, found or not, is posted to the main thread.
 */
package app.gps;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Turns coordinates (or a place name) into a {@link GpsAddress} with the platform geocoder, one
 * request at a time on its own thread. Results are cached by position and handed to the callback
 * on the main thread; a failed lookup hands over null.
 */
public final class ReverseGeocoder {

    private static final String TAG = "ReverseGeocoder";

    private static final int CACHE_SIZE = 200;

    /**
     * Receives the address of a lookup; null when none was found.
     */
    public interface AddressCallback {
        void onAddressResolved(GpsAddress address);
    }

    private static ReverseGeocoder instance;

    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * An access-ordered LinkedHashMap: each read moves an entry to the end, and removeEldestEntry
     * drops the least recently used entry once a put takes the size past 200.
     */
    private final Map<String, GpsAddress> cache = new LinkedHashMap<String, GpsAddress>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, GpsAddress> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    private Thread worker;

    private ReverseGeocoder() {
    }

    public static synchronized ReverseGeocoder getInstance() {
        if (instance == null) {
            instance = new ReverseGeocoder();
        }
        return instance;
    }

    /**
     * Starts the lookup thread if it is not running.
     */
    public synchronized void initialize() {
        // Starts a new thread when none exists or the old one has ended, for example after an
        // interrupt.
        if (worker != null && worker.isAlive()) {
            return;
        }
        worker = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    queue.take().run();
                } catch (InterruptedException e) {
                    // An interrupt while waiting ends the thread; the next request's call to
                    // initialize starts a fresh one.
                    return;
                } catch (Exception e) {
                    // Any other failure of a task is logged, and the loop moves on to the next
                    // task.
                    FileLogger.error(TAG, "Lookup failed", e);
                }
            }
        }, TAG);
        // A daemon thread, so the idle worker blocked in take does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Drops the lookups that have not run yet.
     */
    public void clearQueue() {
        // Removed tasks never run, so their callbacks are never called.
        queue.clear();
    }

    public void reverseGeocode(final double latitude, final double longitude, final AddressCallback callback) {
        // Rounds to four decimals with a dot separator in every locale. For example, 12.345678,
        // 77.123449 gives "12.3457,77.1234", so points that round the same share one entry.
        final String key = String.format(Locale.US, "%.4f,%.4f", latitude, longitude);
        GpsAddress cached;
        // In access order even get changes the map, so reads take the same lock as the worker's
        // puts.
        synchronized (cache) {
            cached = cache.get(key);
        }
        if (cached != null) {
            deliver(callback, cached);
            return;
        }
        initialize();
        queue.add(() -> {
            GpsAddress address = null;
            try {
                List<Address> found = new Geocoder(BaseApplication.getAppContext(), Locale.getDefault())
                        .getFromLocation(latitude, longitude, 1);
                if (found != null && !found.isEmpty()) {
                    address = new GpsAddress(found.get(0));
                    // Only found addresses are cached; a failure or empty result is not, so the
                    // same position is looked up again next time.
                    synchronized (cache) {
                        cache.put(key, address);
                    }
                }
            } catch (Exception e) {
                FileLogger.error(TAG, "Reverse geocoding failed for " + key, e);
            }
            deliver(callback, address);
        });
    }

    public void fetchAddress(double latitude, double longitude, AddressCallback callback) {
        reverseGeocode(latitude, longitude, callback);
    }

    public void getAddress(double latitude, double longitude, AddressCallback callback) {
        reverseGeocode(latitude, longitude, callback);
    }

    public void lookup(double latitude, double longitude, AddressCallback callback) {
        reverseGeocode(latitude, longitude, callback);
    }

    public void resolveAddress(double latitude, double longitude, AddressCallback callback) {
        reverseGeocode(latitude, longitude, callback);
    }

    /**
     * The address of a place name.
     */
    public void fetchAddress(final String locationName, final AddressCallback callback) {
        initialize();
        // Place-name lookups never use the cache.
        queue.add(() -> {
            GpsAddress address = null;
            try {
                List<Address> found = new Geocoder(BaseApplication.getAppContext(), Locale.getDefault())
                        .getFromLocationName(locationName, 1);
                if (found != null && !found.isEmpty()) {
                    address = new GpsAddress(found.get(0));
                }
            } catch (Exception e) {
                FileLogger.error(TAG, "Geocoding failed for " + locationName, e);
            }
            deliver(callback, address);
        });
    }

    private void deliver(final AddressCallback callback, final GpsAddress address) {
        // With a null callback the lookup still runs and can fill the cache, but nothing is
        // posted.
        if (callback != null) {
            mainHandler.post(() -> callback.onAddressResolved(address));
        }
    }
}
