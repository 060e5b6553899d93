package com.evvivan.framework.communication;

import android.os.Looper;
import android.os.Message;

import app.BaseApplication;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 This is a singleton thread that is responsible for sending tasks to the server for processing.
 Tasks are kept in a priority queue, a send data queue and a get data queue which are
 processed while the service is running. When the send data queue is empty, the sync
 tasks from the {@link CommunicationConfig} are enqueued at the configured interval.
 */
public final class CommunicationService extends Thread {

    /**
     * Package-private so that the queues can read it to build the no-network error.
     */
    static CommunicationConfig config;

    /**
     * The queues are static and are replaced on every startService. Before startService they are
     * null, so enqueue and the size getters require the service to have been started.
     */
    private static GetDataQueue getQueue;

    private static SendDataQueue sendQueue;

    private static PriorityDataQueue priorityQueue;

    /**
     * Cleared by stopService. A Thread can be started only once, so a restart needs a new instance
     * from getInstance.
     */
    private static CommunicationService instance = null;

    private static boolean running = false;

    private HashMap properties;

    /**
     * Zero means no sync time is pending. canPerformSync treats zero as a sync that is due now.
     */
    private long nextSyncTime = 0;

    /**
     Sets the configuration used by the communication service. Must be called before
     {@link #getInstance()}.

     @param config A valid {@link CommunicationConfig} object.
     */
    public static void setup(CommunicationConfig config) {
        if (config == null) {
            throw new RuntimeException("CommunicationConfig can not be null. Please pass valid CommunicationConfig " + "object.");
        }
        CommunicationService.config = config;
    }

    public static void setCommHandler(CommunicationConfig config) {
        setup(config);
    }

    private int errorCount;

    /**
     * Set by wakeUp and cleared by waitForWork under this object's lock, so a wakeUp that comes
     * before the worker reaches its wait is not lost.
     */
    private boolean wakeUpPending;

    /**
     * Set by stopService on this instance only, so a later start of a new instance cannot keep
     * this instance's loop running.
     */
    private volatile boolean stopRequested;

    private CopyOnWriteArraySet listeners;

    /**
     Singleton constructor.
     */
    private CommunicationService() {
        errorCount = 0;
        // Loads communication.properties into a map. If loading fails, properties stays null and
        // the URL getters return null through their catch blocks.
        if (properties == null || properties.isEmpty()) {
            Properties p = new Properties();
            try {
                try (InputStream in = BaseApplication.getAppContext().getAssets().open("communication.properties")) {
                    p.load(in);
                }

                Iterator iter = p.stringPropertyNames().iterator();

                properties = new HashMap();

                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    properties.put(key, p.getProperty(key, null));
                }

                // If the file has no SERVER_ENVIRONMENT key, this defaults to PROD.
                String environment = p.getProperty("SERVER_ENVIRONMENT", "PROD");

                // Store the configured environment only if no environment has been saved yet.
                if (StringUtils2.isNullOrEmpty(AppPreferences.getInstance().getString("APP_SERVER_ENVIRONMENT", null))
                        && !StringUtils2.isNullOrEmpty(environment)) {
                    AppPreferences.getInstance().putString("APP_SERVER_ENVIRONMENT", environment);
                }

            } catch (IOException e) {
                FileLogger.error("CommunicationService", "IO Exception", e);
            }
        }
    }

    /**
     This method is used to check whether the communication service can perform synchronization
     processing.

     @return boolean Whether Sync can be performed.
     */
    private boolean canPerformSync() {

        // wait is non-negative once nextSyncTime has passed, and it is always non-negative when
        // nextSyncTime is zero.
        long wait = System.currentTimeMillis() - nextSyncTime;

        // Sync waits until the send queue is empty, so stored uploads go out before new sync
        // tasks.
        return config.isSyncRequired() && sendQueue.isEmpty() && NetworkUtils.isNetworkAvailable() && config.isBackgroundAllowed() && wait >= 0;
    }

    /**
     This method is used to check whether the communication service can perform SendData
     processing.

     @return boolean Whether SendData can be performed.
     */
    private boolean canPerformSendData() {
        // A head whose stitch record is not ready blocks the whole send queue, even when later
        // requests are ready.
        return !sendQueue.isEmpty() && sendQueue.isHeadReady() && config.isSyncAllowed();

    }

    /**
     Sets the work thread in a wait state.
     */
    private void waitForWork() {

        FileLogger.info("CommunicationService", "going in go wait.");
        try {
            synchronized (this) {
                // Waiting happens on this object, so wakeUp's notifyAll ends it early. No wait is
                // ever longer than the idle period. A task enqueued after the run loop's work check
                // (or during a pass that ended in an error) had its wakeUp before this wait, so it
                // is run now instead of after the wait; a stopService during the pass likewise ends
                // the loop now.
                if (!running || stopRequested) {
                    return;
                }
                if (wakeUpPending) {
                    wakeUpPending = false;
                    return;
                }
                if (errorCount == 0 && (!priorityQueue.isEmpty() || (!getQueue.isEmpty() && sendQueue.isEmpty()))) {
                    return;
                }
                if (nextSyncTime > 0) {
                    long waitTime = nextSyncTime - System.currentTimeMillis();
                    FileLogger.info("CommunicationService", "Wait time : " + waitTime);
                    if (waitTime <= 0) {
                        if (canPerformSendData() || canPerformSync() || !priorityQueue.isEmpty() || (!getQueue.isEmpty() && sendQueue.isEmpty())) {
                            // There is work to be done. So just continue with the main loop
                            return;
                        } else {
                            // No work can be done now, so sleep for the idle period.
                            wait(getIdlePeriod());
                        }
                    } else {
                        wait(Math.min(getIdlePeriod(), waitTime));
                    }
                } else {
                    // We have no work to do and no sync pending, so lets sleep for a longer period.
                    wait(getIdlePeriod());
                }
                wakeUpPending = false;
            }
        } catch (InterruptedException e) {
            // Interrupted: return to the processing loop.
        }
    }

    @SuppressWarnings("unchecked")
    private CommunicationHandler createSyncHandler(final Class taskClass) {
        // The handler runs on the main looper, so nextSyncTime is written from the main thread. On
        // an error (what 0) nextSyncTime goes to zero, so the sync is retried on the next pass. On
        // success (what 1) the next sync is scheduled one interval after completion and the
        // listeners are told which task class finished.
        return new CommunicationHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        nextSyncTime = 0;
                        break;
                    case 1:
                        nextSyncTime = System.currentTimeMillis() + config.getSyncIntervalMillis();
                        if (listeners != null) {
                            Iterator iterator = listeners.iterator();
                            while (iterator.hasNext()) {
                                ClassCallback callback = (ClassCallback) iterator.next();
                                callback.onClass(taskClass);
                            }
                        }
                        break;
                    default:
                        break;
                }

                super.handleMessage(msg);
            }
        };
    }

    /**
     * Backoff by error count: 0 errors gives 60 minutes, 1 to 2 gives 5 minutes, 3 to 5 gives 15
     * minutes, 6 to 9 gives 30 minutes, and 10 or more falls back to 60 minutes. For example, 4
     * errors gives 900000 ms.
     */
    private long getIdlePeriod() {
        long idlePeriod = 60 * 60 * 1000;        // 60 minutes

        if (errorCount == 0) {
            idlePeriod = 60 * 60 * 1000;    // 60 minutes
        } else if (errorCount < 3) {
            idlePeriod = 5 * 60 * 1000;
        } else if (errorCount < 6) {
            idlePeriod = 15 * 60 * 1000;
        } else if (errorCount < 10) {
            idlePeriod = 30 * 60 * 1000;
        }
        FileLogger.debug("CommunicationService", "Error Count is : " + errorCount + " Idling Period is : " + idlePeriod);
        return idlePeriod;
    }

    /**
     If no instance exists, one is created, else the existing instance is returned.

     @return The singleton instance of CommunicationService class.
     */
    public static synchronized CommunicationService getInstance() {
        if (config == null) {
            throw new RuntimeException("Please call setup first.");
        }

        if (instance == null) {
            instance = new CommunicationService();
        }

        return instance;
    }

    private void handleError(Exception e) {
        FileLogger.error("CommunicationService", "Error", e);
        // Reset to zero at the end of every loop pass that completes without an exception.
        errorCount++;
    }

    /**
     Stops the communication service. processing of all requests in the queue is stopped at the
     earliest.
     */
    public synchronized void stopService() {
        FileLogger.debug("CommunicationService", "stopService initiated.");
        if (!running) {
            FileLogger.debug("CommunicationService", "Service is not running Lets return.");
            return;
        }

        FileLogger.debug("CommunicationService", "Service is running Lets STOP.");
        // The loop exits after its current pass. wakeUp runs before instance is cleared, because
        // wakeUp does nothing once instance is null.
        stopRequested = true;
        running = false;
        wakeUp();
        FileLogger.debug("CommunicationService", "Service stopped.");

        instance = null;
    }

    /**
     Wakes up the communication service if it is not performing any work and is waiting.
     */
    public void wakeUp() {
        // Once stopService has cleared instance, this does nothing.
        if (instance == null) {
            return;
        }
        synchronized (this) {
            System.out.println("CommunicationServiceWaking up service isRunning : " + running + " isAlive : " + isAlive());
            wakeUpPending = true;
            this.notifyAll();
        }
    }

    /**
     Add a new listener for callbacks.
     */
    public void addListener(ClassCallback callback) {
        if (callback == null) {
            return;
        }
        if (listeners == null) {
            // A copy-on-write set lets the main-thread handler iterate while listeners are added
            // or removed. Adding the same callback twice has no effect.
            listeners = new CopyOnWriteArraySet();
        }
        listeners.add(callback);
    }

    public void addCallback(ClassCallback callback) {
        addListener(callback);
    }

    public void register(ClassCallback callback) {
        addListener(callback);
    }

    public void registerCallback(ClassCallback callback) {
        addListener(callback);
    }

    public void registerListener(ClassCallback callback) {
        addListener(callback);
    }

    public void removeCallback(ClassCallback callback) {
        removeListener(callback);
    }

    public void unregister(ClassCallback callback) {
        removeListener(callback);
    }

    public void unregisterCallback(ClassCallback callback) {
        removeListener(callback);
    }

    public void unregisterListener(ClassCallback callback) {
        removeListener(callback);
    }

    /**
     Clears the send queue and deletes its stored records from the database.
     */
    public void reloadSendQueue() {
        sendQueue.reload();
    }

    public void requestImmediateSync() {
        // A zero nextSyncTime makes the sync due on the next pass.
        nextSyncTime = 0;
        wakeUp();
    }

    /**
     Remove a listener for callbacks.
     */
    public void removeListener(ClassCallback callback) {
        if (listeners == null || callback == null) {
            return;
        }
        listeners.remove(callback);
    }

    /**
     The URL of the key: a system property of the same name overrides communication.properties
     (that is how a local server started at any time takes the app's requests).
     */
    private String getUrl(String key) {
        return System.getProperty(key, (String) properties.get(key));
    }

    /**
     Returns the AUTH url of the current server environment.
     */
    public String getAuthUrl() {
        try {
            String environment = AppPreferences.getInstance().getString("APP_SERVER_ENVIRONMENT", "PROD");
            // The key is the environment name plus a suffix, for example PROD_AUTH_URL. The result
            // is null if the key is absent.
            return getUrl(environment + "_AUTH_URL");
        } catch (Exception e) {
            FileLogger.error("CommunicationService", "Error while getting the AUTH url.", e);
            return null;
        }
    }

    /**
     Returns the FLEET WEB url of the current server environment.
     */
    public String getFleetWebUrl() {
        try {
            String environment = AppPreferences.getInstance().getString("APP_SERVER_ENVIRONMENT", "PROD");
            return getUrl(environment + "_FLEET_WEB_URL");
        } catch (Exception e) {
            FileLogger.error("CommunicationService", "Error while getting the FLEET WEB url.", e);
            return null;
        }
    }

    /**
     Returns the FLEET WS url of the current server environment.
     */
    public String getFleetWsUrl() {
        try {
            String environment = AppPreferences.getInstance().getString("APP_SERVER_ENVIRONMENT", "PROD");
            return getUrl(environment + "_FLEET_WS_URL");
        } catch (Exception e) {
            FileLogger.error("CommunicationService", "Error while getting the FLEET WS url.", e);
            return null;
        }
    }

    /**
     The fleet web service is the server of the versioned (v1/v3) requests; their paths carry the
     version.
     */
    public String getServerUrl() {
        return getFleetWsUrl();
    }

    public String getV1ServerUrl() {
        return getFleetWsUrl();
    }

    public String getV3ServerUrl() {
        return getFleetWsUrl();
    }

    /**
     Returns the Equipment WS url of the current server environment.
     */
    public String getEquipmentWsUrl() {
        try {
            String environment = AppPreferences.getInstance().getString("APP_SERVER_ENVIRONMENT", "PROD");
            return getUrl(environment + "_EQUIPMENT_WS_URL");
        } catch (Exception e) {
            FileLogger.error("CommunicationService", "Error while getting the Equipment WS url.", e);
            return null;
        }
    }

    /**
     Returns the equipment live socket url of the current server environment.
     */
    public String getEquipmentLiveUrl() {
        try {
            String environment = AppPreferences.getInstance().getString("APP_SERVER_ENVIRONMENT", "PROD");
            return getUrl(environment + "_EQUIPMENT_LIVE_URL");
        } catch (Exception e) {
            FileLogger.error("CommunicationService", "Error while getting the Equipment live url.", e);
            return null;
        }
    }

    /**
     Returns the SSO token url (SsoLoginHandler) of the current server environment.
     */
    public String getSsoUrl() {
        try {
            String environment = AppPreferences.getInstance().getString("APP_SERVER_ENVIRONMENT", "PROD");
            return getUrl(environment + "_SSO_URL");
        } catch (Exception e) {
            FileLogger.error("CommunicationService", "Error while getting the SSO url.", e);
            return null;
        }
    }

    /**
     Used to get current size of the queue.
     */
    public int getGetDataQueueSize() {
        return getQueue.size();
    }

    /**
     Returns the send data queue.
     */
    public SendDataQueue getSendQueue() {
        return sendQueue;
    }

    /**
     Used to get current size of the queue.
     */
    public int getSendQueueSize() {
        return sendQueue.size();
    }

    public int getPendingRequestCount() {
        return getSendQueueSize();
    }

    /**
     This is where the processing of the tasks takes place while the service is running.

     With a network, the priority queue is processed first, then the send data queue, then the
     sync tasks are enqueued if a sync is due, and finally the get data queue is processed once
     the send data queue is empty. The thread then waits if there is no more work to do.
     Without a network, only the priority and get data queues are processed.
     */
    @Override
    public void run() {
        boolean isRunningSendData = false;

        while (running && !stopRequested) {
            try {
                isRunningSendData = false;
                // Without a network, canPerformSync is always false. If both queues are empty, the
                // throw happens only when stored send data is ready, so the error is counted and
                // the catch block sleeps with backoff.
                if (!NetworkUtils.isNetworkAvailable()) {
                    // The network is not available at this moment. Only the priority and get data
                    // queues are processed; their tasks report the missing network themselves.
                    if (getQueue.isEmpty() && priorityQueue.isEmpty()) {
                        if (canPerformSendData() || canPerformSync()) {
                            isRunningSendData = true;
                            throw new CommunicationException(-101, config.getNoNetworkMessage());
                        }
                        continue;
                    }
                    if (!priorityQueue.isEmpty()) {
                        priorityQueue.processAll();
                    }
                    if (!getQueue.isEmpty()) {
                        getQueue.processAll();
                    }
                    continue;
                }
                priorityQueue.processAll();
                if (canPerformSendData()) {
                    isRunningSendData = true;
                    sendQueue.processAll();
                    isRunningSendData = false;
                }
                if (canPerformSync()) {
                    FileLogger.info("CommunicationService", "Can perform sync.");
                    // nextSyncTime is set before enqueueing, so sync tasks are not enqueued again
                    // within the interval. A failure resets it through the handler or the catch
                    // block.
                    nextSyncTime = System.currentTimeMillis() + config.getSyncIntervalMillis();
                    for (Object taskObject : config.getSyncTasks()) {
                        Class taskClass = (Class) taskObject;
                        if (taskClass == null) {
                            continue;
                        }
                        try {
                            // A sync task class needs a constructor taking a CommunicationHandler.
                            // Otherwise it is logged and skipped.
                            Constructor taskConstructor = taskClass.getDeclaredConstructor(CommunicationHandler.class);
                            CommunicationTask task = (CommunicationTask) taskConstructor.newInstance(createSyncHandler(taskClass));
                            enqueue(task);
                        } catch (NoSuchMethodException e) {
                            FileLogger.error("CommunicationService", "Invalid sync comm task class : " + taskClass.getName(), e);
                        } catch (Exception e) {
                            FileLogger.error("CommunicationService", "Exception during sync task " + taskClass.getName(), e);
                        }

                    }
                }
                FileLogger.info("CommunicationService", "Get Data queue size : " + getQueue.size() +
                        " Send data queue size : " + sendQueue.size() + " Priority queue size : " + priorityQueue.size());
                // The get data queue runs only after the send queue is empty.
                if (!getQueue.isEmpty() && sendQueue.isEmpty()) {
                    // Can perform data queue
                    FileLogger.info("CommunicationService", "Can perform data queue.");
                    getQueue.processAll();
                }
                errorCount = 0;
                // This is the inverse of the work check in waitForWork, so the thread sleeps only
                // when nothing can run.
                if (!canPerformSendData() && !canPerformSync() && priorityQueue.isEmpty() && (getQueue.isEmpty() || !sendQueue.isEmpty())) {
                    // Only wait if there is no work to do.
                    waitForWork();
                }
            } catch (Exception e) {
                handleError(e);
                FileLogger.debug("CommunicationService", "exception isProcessingSend " + isRunningSendData);
                FileLogger.debug("CommunicationService", "exception priority queue size " + priorityQueue.size());
                // After an error, the thread sleeps only if no priority task is pending. A zero
                // nextSyncTime makes waitForWork sleep the full backoff period and makes sync due
                // on wake.
                if (priorityQueue.isEmpty() && (isRunningSendData || getQueue.isEmpty())) {
                    nextSyncTime = 0;
                    waitForWork();
                }
            }
        }
    }

    /**
     This method is responsible for checking if the get data queue has tasks of the given type.

     @return boolean true if tasks of the given type exist.
     */
    public boolean hasGetDataOfType(Class cls) {
        if (getQueue == null || getQueue.isEmpty()) {
            return false;
        }
        return getQueue.containsType(cls);
    }

    /**
     This method is responsible for checking if the send data queue has tasks of the given type.

     @return boolean true if tasks of the given type exist.
     */
    public boolean hasSendDataOfType(Class cls) {
        if (sendQueue == null || sendQueue.isEmpty()) {
            return false;
        }
        return sendQueue.containsType(cls);
    }

    /**
     Returns service running status.

     @return boolean true if service is running.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     This method is used to send a new task to the server.

     @param task {@link CommunicationTask} object containing all the information required to
     communicate with the server.
     */
    public void enqueue(CommunicationTask task) {
        if (task.isSingleInstance() && (hasGetDataOfType(task.getClass()) || hasSendDataOfType(task.getClass()))) {
            return;
        }
        // Any task that is neither a SendDataRequest nor a PriorityRequest goes to the get data
        // queue. wakeUp ends the worker's wait so that the new task is processed.
        if (task instanceof SendDataRequest) {
            sendQueue.add((SendDataRequest) task);
        } else if (task instanceof PriorityRequest) {
            priorityQueue.add((PriorityRequest) task);
        } else {
            getQueue.add(task);
        }
        wakeUp();
    }

    public void addTask(CommunicationTask task) {
        enqueue(task);
    }

    public void execute(CommunicationTask task) {
        enqueue(task);
    }

    public void submit(CommunicationTask task) {
        enqueue(task);
    }

    /**
     Creates the queues and starts the service thread.
     */
    public synchronized void startService() {
        FileLogger.debug("CommunicationService", "startService initiated.");
        // A second call while running returns early, because starting the same Thread twice
        // throws.
        if (running) {
            FileLogger.debug("CommunicationService", "Service is already running lets return.");
            return;
        }

        FileLogger.debug("CommunicationService", "Service is not running, lets START.");
        running = true;

        // The get and priority queues share static lists, so their pending tasks carry over. The
        // send queue constructor reloads the stored requests from the database.
        sendQueue = new SendDataQueue();
        getQueue = new GetDataQueue();
        priorityQueue = new PriorityDataQueue();
        this.start();
        FileLogger.debug("CommunicationService", "Service started.");
    }

}
