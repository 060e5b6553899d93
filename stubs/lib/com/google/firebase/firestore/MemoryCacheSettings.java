/* Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by the registry): documents kept in memory per FirebaseApp, snapshots delivered to listeners; only the members the app calls. */
package com.google.firebase.firestore;

public final class MemoryCacheSettings implements LocalCacheSettings {
    private final MemoryGarbageCollectorSettings gcSettings;

    private MemoryCacheSettings(MemoryGarbageCollectorSettings gc) { gcSettings = gc; }
    public MemoryGarbageCollectorSettings getGarbageCollectorSettings() { return gcSettings; }
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private MemoryGarbageCollectorSettings gc = MemoryLruGcSettings.newBuilder().build();
        public Builder setGcSettings(MemoryGarbageCollectorSettings settings) { gc = settings; return this; }
        public MemoryCacheSettings build() { return new MemoryCacheSettings(gc); }
    }
}
