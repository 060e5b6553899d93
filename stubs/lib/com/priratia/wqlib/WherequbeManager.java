/*
 * Stand-in for the Priratia (Whereqube) vendor library's device manager, which no registry serves.
 * It keeps the observers and data listeners the app registers. No Priratia device can be reached
 * here: a connect attempt reports an error and a drop to the observers, so the app's handler
 * takes its connection-failed path.
 */
package com.priratia.wqlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WherequbeManager {

    private static final WherequbeManager INSTANCE = new WherequbeManager();

    private final CopyOnWriteArrayList<AbstractWherequbeStateObserver> observers = new CopyOnWriteArrayList<>();
    private final Map<Integer, ContextListener> listeners = new ConcurrentHashMap<>();
    private Context context;

    private WherequbeManager() {
    }

    public static WherequbeManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isReady() {
        return context != null;
    }

    public void connect(final String address) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AbstractWherequbeStateObserver observer : observers) {
                    observer.onError(new OperationResult(2, "Device " + address + " not reachable"));
                    observer.onDisconnected();
                }
            }
        });
    }

    public void disconnect() {
    }

    public void subscribe(int type, ContextListener listener) {
        listeners.put(type, listener);
    }

    public void release(Context context) {
        listeners.clear();
    }

    void register(AbstractWherequbeStateObserver observer) {
        observers.addIfAbsent(observer);
    }

    void unregister(AbstractWherequbeStateObserver observer) {
        observers.remove(observer);
    }
}
