/*
 * A single shared BaseItem with null key, name, location and node, default bounds, and marked set
 * to false.
 */
package app.model;

import kotlin.collections.CollectionsKt;

final class EmptyItem extends BaseItem {

    public static final EmptyItem INSTANCE = new EmptyItem();

    private EmptyItem() {
        super(null, null, null, null, AssetFormViewModel.getDefaultBounds(), CollectionsKt.l(), CollectionsKt.l(), false, null);
    }
}
