/*
 * Exposes Container's companion default through a static call.
 */
package collections.sparse;

public abstract class SparseDefaults {
    public static final Container getDefault() {
        return Container.Companion.getDefault();
    }
}
