package com.evvivan.smartfleet.utility;

import android.app.Activity;
import android.os.Bundle;

import app.BaseApplication;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Helper for reporting analytics events and crash reports.
 */
public class AnalyticsUtils {
    private static AnalyticsUtils instance = null;
    private static final Object instanceLock = new Object();

    private FirebaseAnalytics analytics;

    /**
     * The analytics field is only set when not disabled, and every method that uses it checks
     * isDisabled() first. User info is pushed as soon as the singleton is created.
     */
    private AnalyticsUtils() {
        if (isDisabled()) {
            return;
        }
        analytics = FirebaseAnalytics.getInstance(BaseApplication.getAppContext());
        analytics.setAnalyticsCollectionEnabled(true);
        refreshUserInfo();
    }

    public static AnalyticsUtils getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new AnalyticsUtils();
            }
            return instance;
        }
    }

    private boolean isDisabled() {
        // Always false here, so analytics is always created.
        return false;
    }

    /**
     * Reports the event to analytics and exception (if any) to crashlytics
     *
     * @param event     - Analytics event name to be reported
     * @param params    - Additional parameters to be associated with the reported event
     */
    public void logEventAndRecord(String event, Bundle params, Throwable throwable) {
        // A blank event name skips the event, but the throwable is still recorded. params may be
        // null.
        if (isDisabled()) {
            return;
        }
        if (!AppUtils.isBlankString(event)) {
            logEvent(event, params);
        }

        if (throwable != null) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }

    /**
     * Reports the event to analytics and exception (if any) to crashlytics
     *
     * @param event     - Analytics event name to be reported
     * @param data      - Data string associated with the event
     */
    public void logEventData(String event, String data, Throwable throwable) {
        if (isDisabled()) {
            return;
        }
        if (!AppUtils.isBlankString(event)) {
            // Blank data logs the event without parameters instead of an empty "data" value.
            if (!AppUtils.isBlankString(data)) {
                Bundle bundle = new Bundle();
                bundle.putString("data", data);
                logEvent(event, bundle);
            } else {
                logSimpleEvent(event);
            }
        }

        if (throwable != null) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }


    /**
     * Report event to analytics.
     */
    public void logSimpleEvent(String event) {
        if (isDisabled()) {
            return;
        }
        if (!AppUtils.isBlankString(event)) {
            analytics.logEvent(event, null);
        }
    }


    /**
     * Report event to analytics.
     */
    public void logEvent(String event, Bundle bundle) {
        if (isDisabled()) {
            return;
        }
        if (!AppUtils.isBlankString(event)) {
            analytics.logEvent(event, bundle);
        }
    }

    /**
     * Logs a screen view event for analytics.
     *
     * @param activity   the activity showing the screen; nothing is logged if null
     * @param screen     the screen name
     * @param fullScreen the screen class name
     */
    public void logScreenView(Activity activity, String screen, String fullScreen) {
        if (activity == null || isDisabled()) {
            return;
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, fullScreen);
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    public void logShare(String itemName) {
        // A null item name logs nothing.
        if (itemName == null || isDisabled()) {
            return;
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
    }

    /**
     * Any exception while building or logging the event is caught and logged, so reporting never
     * throws to the caller.
     */
    public void logVolleyError(String apiName, VolleyError error) {
        try {
            Bundle params = new Bundle();
            params.putString("API_URL", apiName);
            if (UserManager.getCurrentUser() != null) {
                params.putString("USER_ID", UserManager.getCurrentUser().userId);
            }
            if (error != null) {
                if (error.networkResponse != null) {
                    // ERROR_CODE is the HTTP status when a response exists, 122 for a timeout with
                    // no response, and absent for other errors with no response.
                    params.putInt("ERROR_CODE", error.networkResponse.statusCode);
                } else if (error instanceof TimeoutError) {
                    params.putInt("ERROR_CODE", 122);
                }
                params.putString("ERROR_MSG", error.getMessage());
            } else {
                // A null error is still reported, with code -102 and "Unknown Error".
                params.putInt("ERROR_CODE", -102);
                params.putString("ERROR_MSG", "Unknown Error");
            }
            logEvent("PENTAHO_API_FAILURE", params);
        } catch (Exception e) {
            FileLogger.error("AnalyticsUtils", "logVolleyError", e);
        }
    }

    /**
     * Set user related info in analytics platform.
     */
    public void refreshUserInfo() {
        // Does nothing without a current user. Crashlytics keys are set even when analytics is
        // null. Exceptions are swallowed so a failure never reaches the caller.
        if (UserManager.getCurrentUser() != null) {
            try {
                FirebaseCrashlytics.getInstance().setUserId(UserManager.getCurrentUser().userId);
                FirebaseCrashlytics.getInstance().setCustomKey("customerId", UserManager.getLoginCustomerId(""));
                FirebaseCrashlytics.getInstance().setCustomKey("userId", UserManager.getCurrentUser().userId);
                FirebaseCrashlytics.getInstance().setCustomKey("userName", UserManager.getCurrentUser().userName);
                if (analytics != null) {
                    analytics.setUserId(UserManager.getCurrentUser().userId);
                    analytics.setUserProperty("UserName", UserManager.getUserName(""));
                    analytics.setUserProperty("CustomerId", UserManager.getLoginCustomerId(""));
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    // The callers name the acts above in other ways; these lead to them.

    public void logEvent(String event) {
        logSimpleEvent(event);
    }

    public void trackEvent(String event) {
        logSimpleEvent(event);
    }

    public void logEvent(String event, String data, Throwable throwable) {
        logEventData(event, data, throwable);
    }

    public void logEvent(String event, Bundle params, Throwable throwable) {
        logEventAndRecord(event, params, throwable);
    }

    public void logError(String type, String message, Throwable throwable) {
        logEventData(type, message, throwable);
    }

    public void logError(String apiName, VolleyError error) {
        logVolleyError(apiName, error);
    }

    public void logNetworkError(String apiName, VolleyError error) {
        logVolleyError(apiName, error);
    }

    public void logRequestError(String apiName, VolleyError error) {
        logVolleyError(apiName, error);
    }

    public void reportRequestError(String apiName, VolleyError error) {
        logVolleyError(apiName, error);
    }

    public void registerScreen(Activity activity, String screen, String fullScreen) {
        logScreenView(activity, screen, fullScreen);
    }

    /**
     * A screen view without its activity.
     */
    public void trackScreen(String screen) {
        if (isDisabled()) {
            return;
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    /**
     * Brings the user info of the new session to the analytics platform.
     */
    public void flush() {
        refreshUserInfo();
    }
}
