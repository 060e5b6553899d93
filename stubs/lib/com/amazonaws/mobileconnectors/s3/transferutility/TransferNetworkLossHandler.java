/* Stand-in for the AWS Android SDK S3 module (com.amazonaws:aws-android-sdk-s3, not served by the registry): objects kept in memory per client; only the members the app calls. */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Registered by the app for connectivity broadcasts; the in-memory uploads need no pause or resume. */
public class TransferNetworkLossHandler extends BroadcastReceiver {
    private static TransferNetworkLossHandler instance;
    private final Context context;

    private TransferNetworkLossHandler(Context context) { this.context = context; }

    public static synchronized TransferNetworkLossHandler getInstance(Context context) {
        if (instance == null) instance = new TransferNetworkLossHandler(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) { }
}
