/*
 * Maps Option keys to chosen values, falling back to each option's default on lookup, and acts as
 * a cache Key by writing its set entries into a digest. Because Option equality uses only the key
 * string, setting an option replaces any entry with the same key.
 */
package com.bumptech.glide.load;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

public final class Options implements Key {
    private final ArrayMap values = new CachedHashCodeArrayMap();

    private static void update(Option option, Object value, MessageDigest messageDigest) {
        option.update(value, messageDigest);
    }

    public Object get(Option option) {
        // The containsKey check lets an explicitly stored null override a non-null default.
        return this.values.containsKey(option) ? this.values.get(option) : option.getValue();
    }

    public void putAll(Options options) {
        // Entries from the other Options replace entries here that have the same key.
        this.values.putAll((SimpleArrayMap) options.values);
    }

    public Options remove(Option option) {
        this.values.remove(option);
        return this;
    }

    public Options set(Option option, Object value) {
        this.values.put(option, value);
        return this;
    }

    public boolean equals(Object o) {
        if (o instanceof Options) {
            return this.values.equals(((Options) o).values);
        }
        return false;
    }

    public int hashCode() {
        return this.values.hashCode();
    }

    public String toString() {
        return "Options{values=" + this.values + '}';
    }

    @Override // com.bumptech.glide.load.Key
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Only explicitly set entries are written, in the map's index order; options left at their
        // defaults add nothing to the digest.
        for (int i = 0; i < this.values.size(); i++) {
            update((Option) this.values.keyAt(i), this.values.valueAt(i), messageDigest);
        }
    }
}
