/*
 * A named option with a default value and a strategy for writing the option and a chosen value
 * into a cache-key digest. Equality and hash depend only on the key string, so options with the
 * same key are interchangeable as map keys.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

public final class Option {
    /**
     * Shared no-op updater used by the two shorter factories, so those options add nothing to a
     * disk cache key.
     */
    private static final CacheKeyUpdater EMPTY_UPDATER = new CacheKeyUpdater() {

        @Override // com.bumptech.glide.load.Option.CacheKeyUpdater
        public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
        }
    };
    /**
     * Filled lazily from key by getKeyBytes; volatile so other threads see the published array,
     * and a race only encodes the same key twice.
     */
    private volatile byte[] keyBytes;
    private final String key;
    private final Object value;
    private final CacheKeyUpdater updater;

    public interface CacheKeyUpdater {
        void update(byte[] bArr, Object obj, MessageDigest messageDigest);
    }

    public static Option of(String key) {
        return new Option(key, null, getEmptyUpdater());
    }

    public static Option of(String key, Object defaultValue) {
        return new Option(key, defaultValue, getEmptyUpdater());
    }

    public static Option of(String key, Object defaultValue, CacheKeyUpdater updater) {
        return new Option(key, defaultValue, updater);
    }

    private Option(String key, Object value, CacheKeyUpdater updater) {
        // The key and updater pass through Preconditions checks, while the value is not checked
        // and may be null.
        this.key = Preconditions.checkNotEmpty(key);
        this.value = value;
        this.updater = (CacheKeyUpdater) Preconditions.checkNotNull(updater);
    }

    private static CacheKeyUpdater getEmptyUpdater() {
        return EMPTY_UPDATER;
    }

    public Object getValue() {
        return this.value;
    }

    private byte[] getKeyBytes() {
        if (this.keyBytes == null) {
            this.keyBytes = this.key.getBytes(Key.CHARSET);
        }
        return this.keyBytes;
    }

    /**
     * Same key means equal, even when the defaults or updaters differ.
     */
    public boolean equals(Object o) {
        if (o instanceof Option) {
            return this.key.equals(((Option) o).key);
        }
        return false;
    }

    /**
     * Passes the encoded key bytes and the given value, not this option's default; Options
     * supplies the value it holds for this option.
     */
    public void update(Object value, MessageDigest messageDigest) {
        this.updater.update(getKeyBytes(), value, messageDigest);
    }

    public int hashCode() {
        return this.key.hashCode();
    }

    public String toString() {
        return "Option{key='" + this.key + '\'' + '}';
    }
}
