/* Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by the registry): documents kept in memory per FirebaseApp, snapshots delivered to listeners; only the members the app calls. */
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {
    private final LocalCacheSettings cacheSettings;

    private FirebaseFirestoreSettings(Builder b) { cacheSettings = b.cacheSettings; }
    public LocalCacheSettings getCacheSettings() { return cacheSettings; }

    public static final class Builder {
        private LocalCacheSettings cacheSettings;
        public Builder setLocalCacheSettings(LocalCacheSettings settings) { cacheSettings = settings; return this; }
        public FirebaseFirestoreSettings build() { return new FirebaseFirestoreSettings(this); }
    }
}
