package com.evvivan.framework.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.BaseApplication;

import java.io.Closeable;

/**
 Connectivity checks and stream helpers of the communication framework, and the version of the
 service a request talks to.
 */
public final class NetworkUtils {

    /**
     The API version of a request. ResponseParser compares ordinals, so the order matters.
     */
    public enum ServiceType {
        v1, v2, v3, v4
    }

    private NetworkUtils() {
    }

    /**
     Returns true if the device has a connected network.
     */
    public static boolean isNetworkAvailable() {
        Context context = BaseApplication.getAppContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isConnected() {
        return isNetworkAvailable();
    }

    public static boolean isOnline() {
        return isNetworkAvailable();
    }

    public static boolean isDataConnected() {
        return isNetworkAvailable();
    }

    /**
     Closes the stream, ignoring a null stream and any error while closing.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // Nothing to do: the stream is no longer used.
        }
    }

    public static void closeQuietly(Closeable closeable) {
        close(closeable);
    }
}
