/*
 * Wraps a private store object whose clear call runs under this instance's monitor.
 */
package app.cache;

import androidx.collection.a0_2;

import kotlin.Unit;

public final class SynchronizedStore {
    private final a0_2 store = new a0_2(0, 1, null);

    public final void clear() {
        synchronized(this) {
            store.i();
            Unit unit = Unit.INSTANCE;
        }
    }
}
