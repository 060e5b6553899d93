/*
 * Background loop that, hourly or when woken, marks each pending StitchRecord as synced with a
 * nearby GPS fix or as ignored. After each pass it flushes breadcrumbs and wakes the communication
 * service. A pass requests a location and waits on this object's monitor until onLocation or
 * onError notifies it or the wait times out. The hourly sleep uses the same monitor, so release
 * only notifies between passes. The single instance is cleared when the loop ends or the thread is
 * found dead, so getInstance then starts a new one.
 */
package app.gps;

import android.location.Location;

import com.evvivan.framework.communication.CommunicationService;

import java.util.ArrayList;

import database.DatabaseManager;

/**
 * Stitching criteria:<ul>
 * <li>Gps within 3 minutes of the timestamp
 * <li>Gps fix reported as valid
 * </ul>
 * Singleton thread attaching a nearby GPS fix to pending stitch records, once an hour or when released.
 */

public class StitchThread extends Thread implements GpsListener {
    public static synchronized StitchThread getInstance() {
        if (instance == null) {
            instance = new StitchThread();
        }
        
        return instance;
    }
    
    /**
     * Starting here means getInstance both creates and launches the thread.
     */
    private StitchThread() {
        start();
    }

    private static StitchThread instance;
    
    /** True, while we're running work */
    private boolean running = false;
    
    /** True, when stop was requested */
    private boolean stopRequested;
    
    @Override
    public void run() {
        while(!stopRequested) {
            running = true;
            
            processPending();
            BreadcrumbAdapter.getInstance().flush();
            
            running = false;

            CommunicationService.getInstance().wakeUp();
            
            // Waits up to 3600000 ms (one hour) unless release, shutdown or a location callback
            // notifies first.
            synchronized(this) {
                try { wait(3600000); } catch (InterruptedException ex) {}
            }
        }
        
        instance = null;
    }
    
    /**
     * Requests the thread to stop and wakes it up
     */

    public void shutdown() {
        stopRequested = true;
        release();
    }
    
    private void processPending() {
        errored = false;
        
        // After each batch this recurses, so records stored during the GPS wait are handled too.
        // Every loaded record leaves PENDING, so the recursion stops once no new ones arrive.
        if (DatabaseManager.getInstance().count(StitchRecord.class, "STATE=" + StitchRecord.PENDING) > 0) {
            ArrayList<StitchRecord> list = DatabaseManager.getInstance().query(StitchRecord.class, "STATE=" + StitchRecord.PENDING);
            retryCount = 0;
            location = null;
            
            waitForLocation();
            
            for (StitchRecord record: list) {
                if (isNearby(record.timestamp)) {
                    record.gpsFix = location;
                    record.state = StitchRecord.SYNCED;
                } else {
                    record.state = StitchRecord.IGNORED;
                }
                
                DatabaseManager.getInstance().save(record);
            }

            // release location and do another cycle
            GpsRequestHelper.getInstance().cancelRequest(this);
            processPending();
        }
    }
    
    private boolean isNearby(long timestamp) {
        // Within 180000 ms (three minutes) either side. A record at t matches a valid fix at
        // t+120000 but not one at t+200000.
        return location != null && location.hasValidFix() && Math.abs(timestamp - location.time) <= 180000L; 
    }

    private void waitForLocation() {
        if (location == null && !errored) {
            // Up to seven requests, each followed by a wait of at most 10000 ms, so about 70 s
            // before giving up. A location or an error ends the retries early.
            if (retryCount < 7) {
                GpsRequestHelper.getInstance().requestLocation(this);
                retryCount++;

                synchronized (this) {
                    try { wait(10000); } catch (InterruptedException ex) {}
                }
                
                waitForLocation();
            }
        }
    }    
    
    public void release() {
        if (!running) {
            if (!isAlive()) {
                // we have dead thread in memory
                instance = null;
            }
            
            synchronized (this) {
                notifyAll();
            }
        }
    }

    @Override
    public void onLocation(Location nativeLocation) {
        errored = false;
        location = new GpsFix(nativeLocation);
        
        synchronized(this) {
            notifyAll();
        }
    }
    
    private GpsFix location;
    private boolean errored;
    private int retryCount;

    @Override
    public void onError(String message) {
        // Ends the retries in waitForLocation; if no fix has arrived, location stays null and the
        // batch is marked ignored.
        errored = true;

        synchronized(this) {
            notifyAll();
        }
    }
}
