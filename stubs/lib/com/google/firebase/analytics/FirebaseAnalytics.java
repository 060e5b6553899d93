/* Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served by the registry): keeps the logged events,
 * user id and properties in memory; only the members the app calls. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final List<Bundle> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();
    private String userId;
    private boolean collectionEnabled = true;

    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";
        public static final String SHARE = "share";
        public static final String LOGIN = "login";
        public static final String SELECT_CONTENT = "select_content";
        private Event() { }
    }

    public static final class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_ID = "item_id";
        public static final String CONTENT_TYPE = "content_type";
        public static final String METHOD = "method";
        private Param() { }
    }

    private FirebaseAnalytics() { }

    /**
     * The context is ignored in this stub.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Events stay in memory, with the name under "_event", and no name or parameter is checked,
     * whereas Firebase Analytics drops invalid events and uploads the rest.
     */
    public synchronized void logEvent(String name, Bundle params) {
        if (!collectionEnabled) return;
        Bundle event = params == null ? new Bundle() : new Bundle(params);
        event.putString("_event", name);
        events.add(event);
    }

    public synchronized List<Bundle> getLoggedEvents() { return new ArrayList<>(events); }
    public synchronized void setUserId(String id) { userId = id; }
    public synchronized String getUserId() { return userId; }
    public synchronized void setUserProperty(String name, String value) { if (value == null) userProperties.remove(name); else userProperties.put(name, value); }
    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }
}
