/*
 * Maps keys to weak references; releaseAll hands each referent, or null if already collected, to
 * c0_2.a and removes its entry.
 */
package app.cache;

import androidx.appcompat.app.c0_2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class WeakReferenceCache {
    private final HashMap<Object, WeakReference<?>> cache = new HashMap<>();

    public final void clear() {
        cache.clear();
    }

    public final void releaseAll(int arg) {
        Iterator<Map.Entry<Object, WeakReference<?>>> iterator = cache.entrySet().iterator();

        while(iterator.hasNext()) {
            c0_2.a(iterator.next().getValue().get());
            // Removing through the iterator keeps the loop free of
            // ConcurrentModificationException.
            iterator.remove();
        }

    }
}
