/*
 * A BaseItem that also keeps a list of entries; it passes its other arguments to BaseItem in
 * BaseItem's order, with a null last argument.
 */
package app.model;

import sizes.Bounds;

import java.util.Collection;
import java.util.List;

public final class ItemWithList extends BaseItem {

    private final List entries;

    public ItemWithList(Object key, String name, Bounds bounds, ItemLocation location, Object node, List entries, Collection data, Collection children, boolean marked) {
        super(key, name, location, node, bounds, data, children, marked, null);
        this.entries = entries;
    }
}
