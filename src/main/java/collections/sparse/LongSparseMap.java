/*
 * Map from long keys to values, held as parallel arrays sorted by key and searched by binary
 * search. put builds and returns a new map and leaves this one unchanged. replace writes into this
 * map's own values array in place.
 */
package collections.sparse;

public final class LongSparseMap {
    private final long[] keys;
    private final int size;
    private final Object[] values;

    /**
     * Stores the given arrays as they are, without sorting or checking them, so later writes by
     * the caller show through and keys must already be ascending.
     */
    public LongSparseMap(int size, long[] keys, Object[] values) {
        this.size = size;
        this.keys = keys;
        this.values = values;
    }

    // Returns the index of the key, or a negative value when the key is absent.
    private final int indexOf(long target) {
        int s = this.size - 1;
        if (s == -1) {
            return -1;
        }
        if (s == 0) {
            long it = this.keys[0];
            return it == target ? 0 : it > target ? -2 : -1;
        }
        int l = 0;
        int r = s;
        // With two or more keys this returns -(insertion point + 1); keys {10, 20, 30} and target
        // 25 end with l = 2, giving -3.
        while (l <= r) {
            int c = (l + r) >>> 1;
            long diff = Long.compare(this.keys[c], target);
            if (diff < 0) {
                l = c + 1;
            } else {
                if (0 >= diff) {
                    return c;
                }
                r = c - 1;
            }
        }
        return -(l + 1);
    }

    public final Object get(long key) {
        int index = indexOf(key);
        if (index >= 0) {
            return this.values[index];
        }
        // Also null when the key is present but maps to null.
        return null;
    }

    public final LongSparseMap put(long key, Object value) {
        Object[] currentValues = this.values;
        int length = currentValues.length;
        int nonNullCount = 0;
        // Counts non-null slots across the whole values array; null-valued entries are left out of
        // the copy.
        for (int index = 0; index < length; index++) {
            Object element = currentValues[index];
            if (element != null) {
                nonNullCount++;
            }
        }
        int newSize = nonNullCount + 1;
        long[] newKeys = new long[newSize];
        Object[] newValues = new Object[newSize];
        int n = this.size;
        if (newSize > 1) {
            int j = 0;
            int i = 0;
            while (j < newSize && i < n) {
                long oldKey = this.keys[i];
                Object oldValue = this.values[i];
                // The new pair goes right before the first old key greater than it; keys {10, 30}
                // with put(20, c) copy 10, insert 20 at index 1, then the loop below copies 30,
                // giving {10, 20, 30}.
                if (oldKey > key) {
                    newKeys[j] = key;
                    newValues[j] = value;
                    j++;
                    break;
                }
                if (oldValue != null) {
                    newKeys[j] = oldKey;
                    newValues[j] = oldValue;
                    j++;
                }
                i++;
            }
            // No greater key was found, so the new pair takes the last slot.
            if (i == n) {
                newKeys[nonNullCount] = key;
                newValues[nonNullCount] = value;
            } else {
                while (j < newSize) {
                    long oldKey = this.keys[i];
                    Object oldValue = this.values[i];
                    if (oldValue != null) {
                        newKeys[j] = oldKey;
                        newValues[j] = oldValue;
                        j++;
                    }
                    i++;
                }
            }
        } else {
            newKeys[0] = key;
            newValues[0] = value;
        }
        return new LongSparseMap(newSize, newKeys, newValues);
    }

    public final boolean replace(long key, Object value) {
        int index = indexOf(key);
        if (index < 0) {
            return false;
        }
        this.values[index] = value;
        return true;
    }
}
