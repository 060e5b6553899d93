/*
 * Shares one zero-size LongSparseMap; put on it returns a new map.
 */
package collections.sparse;

public abstract class EmptyLongSparseMaps {
    private static final LongSparseMap EMPTY = new LongSparseMap(0, new long[0], new Object[0]);

    public static final LongSparseMap getEmpty() {
        return EMPTY;
    }
}
