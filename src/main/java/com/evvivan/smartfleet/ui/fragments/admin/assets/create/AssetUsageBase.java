/*
 * Empty abstract base type with no members or behavior of its own.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.create;

public abstract class AssetUsageBase {
}
