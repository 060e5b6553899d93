package com.evvivan.smartfleet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.handlers.GMapV2Utility;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * For managing the Network connectivity. There may be cases where wifi is connected but the network is not accessible. In these scenarios
 * we have to verify whether network is actually reachable, so on a connectivity change the network is also pinged.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    // There could be multiple Connectivity change listener in the app.
    final private ArrayList listeners;

    /**
     * Last reported reachability, shared by the worker thread and the main thread. It starts as
     * FALSE, so the first real result is compared against "offline".
     */
    private static volatile Boolean lastConnected = Boolean.FALSE;
    /**
     * Forces the first result to be handled even if it equals lastConnected. It is cleared only
     * after a result has been processed.
     */
    private static volatile boolean initialCheck = true;
    private static ConnectivityReceiver instance;
    private boolean registered;

    // Network status checker worker thread, so that the check does not freeze the user interface.
    private final HandlerThread checkerThread;

    // Worker handler operated on the worker background thread.
    private final Handler workerHandler;

    // Main handler operated on the main thread.
    private final Handler mainHandler;

    private ConnectivityReceiver() {
        initialCheck = true;
        listeners = new ArrayList();
        // The thread must be started before getLooper() is called, so the handler on the next line
        // gets a live looper.
        checkerThread = new HandlerThread("ConnectivityChecker");
        checkerThread.start();
        workerHandler = new Handler(checkerThread.getLooper());
        // for forwarding the calls to the listeners.
        mainHandler = new Handler(Looper.getMainLooper());
        // The first check runs before anyone can add a listener. When the link is up, the result
        // arrives later through the worker and main threads, so listeners added right after
        // construction can still receive it.
        checkConnectivity();
    }

    /*
     * To be called to check the network connectivity.
     */
    private void checkConnectivity() {
        final ConnectivityManager cm = (ConnectivityManager) BaseApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        Boolean nconnected = netInfo != null && netInfo.isConnected();

        // Skips the check when the raw link state matches the last handled result. The ping is
        // skipped too, so the worker thread is not queued up on repeated broadcasts.
        if (!initialCheck && nconnected.equals(lastConnected)) {
            return;
        }

        // first check the CONNECTIVITY well and then check real connectivity by pinging.
        if (nconnected && workerHandler != null) {
            // post for performing the network ping test.
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    Boolean connected = null;
                    try {
                        // This blocks for up to 5000 ms on the worker thread. Any failure,
                        // including a failed name lookup, counts as disconnected.
                        InetAddress ipAddr = InetAddress.getByName(GMapV2Utility.getSetting("REACHABILITY_HOST", "www.google.com"));
                        connected = ipAddr.isReachable(5000);
                    } catch (Exception e) {
                        FileLogger.error("", "", e);
                        connected = Boolean.FALSE;
                    }

                    // Checked again after the ping, because an up link can still turn out to be
                    // unreachable.
                    final Boolean result = connected;
                    synchronized (ConnectivityReceiver.class) {
                        if (!initialCheck && result.equals(lastConnected)) {
                            return;
                        }

                        lastConnected = result;
                    }
                    if (result) {
                        CommunicationService.getInstance().wakeUp();
                        // The last action is retried only when the screen is showing the network
                        // error state.
                        if (AppNavigator.getInstance().getCurrentFragment() != null &&
                                AppNavigator.getInstance().getCurrentState() == AppNavigator.NETWORK_ERROR_STATE) {
                            AppNavigator.getInstance().retryLastAction();
                        }
                    } else {
                        AppNavigator.getInstance().showErrorMessage(R.string.no_network_msg, AppNavigator.NETWORK_ERROR_STATE);
                    }

                    initialCheck = false;

                    // forward the call to main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Iterator it = listeners.iterator();
                            while (it.hasNext()) {
                                ConnectivityListener connectivityListener = (ConnectivityListener) it.next();
                                connectivityListener.onConnectivityChanged(result);
                            }
                        }
                    });
                }
            });
        } else {
            // The offline path runs on the calling thread without a ping, and notifies listeners
            // directly.
            synchronized (ConnectivityReceiver.class) {
                initialCheck = false;
                lastConnected = Boolean.FALSE;
            }
            AppNavigator.getInstance().showErrorMessage(R.string.no_network_msg, AppNavigator.NETWORK_ERROR_STATE);
            if (listeners != null) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    ConnectivityListener connectivityListener = (ConnectivityListener) it.next();
                    connectivityListener.onConnectivityChanged(false);
                }
            }
        }
    }

    /**
     * Returns a fresh receiver, with a new worker thread, after unregister() has cleared the
     * instance.
     */
    public static synchronized ConnectivityReceiver getInstance() {
        if (instance == null) {
            instance = new ConnectivityReceiver();
        }

        return instance;
    }

    /**
     * To register the listener to observer the connectivity status.
     *
     * @param listener
     *         The Connectivity Observer.
     */
    public void addListener(ConnectivityListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * This also quits the worker thread and drops pending pings, so the object cannot be reused.
     * Callers should obtain a new one through getInstance().
     */
    public void unregister() {
        if (!registered) {
            return;
        }

        BaseApplication.getAppContext().unregisterReceiver(this);
        // TransferNetworkLossHandler is registered and unregistered together with this receiver,
        // so the two stay in step.
        BaseApplication.getAppContext().unregisterReceiver(TransferNetworkLossHandler.getInstance(BaseApplication.getAppContext()));
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(null);
        }

        if (checkerThread != null) {
            checkerThread.quit();
        }
        instance = null;
        registered = false;
    }

    /**
     * to Unregister the Connectivity Listener if added before.
     *
     * @param listener
     *         The listener to be removed.
     */
    public void removeListener(ConnectivityListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void register() {
        if (registered) {
            return;
        }

        // The receiver is not exported, but system connectivity broadcasts are still delivered.
        BaseApplication.getAppContext().registerReceiver(this, new IntentFilter(android.net.ConnectivityManager
                .CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
        BaseApplication.getAppContext().registerReceiver(
                TransferNetworkLossHandler.getInstance(BaseApplication.getAppContext())
                , new IntentFilter(android.net.ConnectivityManager
                .CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
        // The flag makes register/unregister idempotent. unregisterReceiver throws on a receiver
        // that was never registered.
        registered = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            checkConnectivity();
        }
    }

    public static interface ConnectivityListener {
        public void onConnectivityChanged(boolean connected);
    }
}
