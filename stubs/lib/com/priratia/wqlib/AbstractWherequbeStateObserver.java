/*
 * Stand-in for the Priratia (Whereqube) vendor library's connection-state observer (see
 * WherequbeManager).
 */
package com.priratia.wqlib;

import android.content.Context;

public abstract class AbstractWherequbeStateObserver {

    public void register(Context context) {
        WherequbeManager.getInstance().register(this);
    }

    public void unregister(Context context) {
        WherequbeManager.getInstance().unregister(this);
    }

    public abstract void onConnected();

    public abstract void onDisconnected();

    public abstract void onDiscovered();

    public abstract void onError(OperationResult result);

    public abstract void onSynced();
}
