/* Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served by the registry): documents kept in memory per FirebaseApp, snapshots delivered to listeners; only the members the app calls. */
package com.google.firebase.firestore;

public final class MemoryLruGcSettings implements MemoryGarbageCollectorSettings {
    private final long sizeBytes;

    private MemoryLruGcSettings(long sizeBytes) { this.sizeBytes = sizeBytes; }
    public long getSizeBytes() { return sizeBytes; }
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private long sizeBytes = 100L * 1024 * 1024;
        public Builder setSizeBytes(long size) { sizeBytes = size; return this; }
        public MemoryLruGcSettings build() { return new MemoryLruGcSettings(sizeBytes); }
    }
}
