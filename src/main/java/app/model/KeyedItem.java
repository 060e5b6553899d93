/*
 * A BaseItem that adds a value and an item list. It passes null for name, location and node and
 * false for marked. getItems returns the list given here.
 */
package app.model;

import sizes.Bounds;

import java.util.Collection;
import java.util.List;

public final class KeyedItem extends BaseItem {

    private final List items;

    private final Object value;

    public KeyedItem(Object key, Object value, Bounds bounds, Collection data, List items, Collection children) {
        super(key, null, null, null, bounds, data, children, false, null);
        this.items = items;
        this.value = value;
    }

    public final Object getValue() {
        return this.value;
    }

    @Override
    public List getItems() {
        return this.items;
    }
}
