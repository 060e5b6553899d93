/* Stand-in for the companion add-on app (packages com.evvivan.smartfleet.addon / .addon.mdm), a host the app talks to by
 * broadcasts: its DataReceiver. Register it for the app's actions (filter()) in a test; it answers as the add-on does and
 * keeps what it was told. */
package com.evvivan.smartfleet.addon.comm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataReceiver extends BroadcastReceiver {
    private static final String APP = "com.evvivan.smartfleet";

    /** Ordinal of the app's TorraVikManager.BlockState reported in DS_STATUS. */
    public int dsStatus;
    public boolean ddStatus;
    public final ArrayList<String> grantedPermissions = new ArrayList<>();
    public final ArrayList<String> deniedPermissions = new ArrayList<>();
    /** Every action received, in order. */
    public final List<String> received = new ArrayList<>();
    /** The last SETUP_SYNC data. */
    public Map<String, String> syncData;
    public boolean locked;
    public boolean blocking;

    public static IntentFilter filter() {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"SETUP_HEALTH_CHECK", "SETUP_HEALTH_RESPONSE", "SETUP_SYNC", "LOG_FILE_REQUEST", "PM_LOCK",
                "DD_SETUP", "DS_BLOCK", "DD_CLEANUP", "DS_UNBLOCK"}) {
            filter.addAction(APP + "." + a);
        }
        return filter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction().substring(APP.length() + 1);
        received.add(action);
        switch (action) {
            case "SETUP_HEALTH_CHECK":
                Bundle state = new Bundle();
                state.putInt("DS_STATUS", dsStatus);
                state.putBoolean("DD_STATUS", ddStatus);
                state.putStringArrayList("GRANTED_PERMISSION", grantedPermissions);
                state.putStringArrayList("DENIED_PERMISSION", deniedPermissions);
                reply(context, "SETUP_HEALTH_RESPONSE", state);
                break;
            case "SETUP_SYNC":
                syncData = (Map<String, String>) intent.getSerializableExtra("SYNC_DATA");
                break;
            case "LOG_FILE_REQUEST":
                Bundle logs = new Bundle();
                logs.putParcelableArrayList("LOG_FILE_URI_LIST", new ArrayList<>());
                reply(context, "LOG_FILE_RESPONSE", logs);
                break;
            case "PM_LOCK":
                locked = true;
                break;
            case "DS_BLOCK":
                blocking = true;
                break;
            case "DS_UNBLOCK":
                blocking = false;
                break;
            default:
                break;
        }
    }

    /** Sends an add-on event to the app (POST_EVENT with its EVENT_DATA JSON, ...). */
    public void reply(Context context, String action, Bundle extras) {
        Intent intent = new Intent(APP + "." + action);
        intent.setComponent(new ComponentName(APP, APP + ".addon.AddOnCommunicator"));
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.sendBroadcast(intent);
    }
}
