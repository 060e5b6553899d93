/* Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not served by the registry): keeps the log lines,
 * recorded exceptions and keys in memory; only the members the app calls. */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Logs, exceptions and keys are kept in memory without limit and are never sent, whereas
 * Crashlytics caps logs and keys and uploads them with its reports.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();
    private final Map<String, String> keys = new HashMap<>();
    private String userId = "";
    private boolean collectionEnabled = true;

    public static FirebaseCrashlytics getInstance() { return INSTANCE; }

    public synchronized void log(String message) { if (collectionEnabled) logs.add(message); }
    public synchronized void recordException(Throwable throwable) { if (throwable != null && collectionEnabled) exceptions.add(throwable); }
    public synchronized void setUserId(String identifier) { userId = identifier == null ? "" : identifier; }
    public synchronized void setCustomKey(String key, String value) { keys.put(key, value); }
    public synchronized void setCustomKey(String key, boolean value) { keys.put(key, String.valueOf(value)); }
    public synchronized void setCustomKey(String key, int value) { keys.put(key, String.valueOf(value)); }
    public synchronized void setCustomKey(String key, long value) { keys.put(key, String.valueOf(value)); }
    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }
    public synchronized List<String> getLogs() { return new ArrayList<>(logs); }
    public synchronized List<Throwable> getRecordedExceptions() { return new ArrayList<>(exceptions); }
}
