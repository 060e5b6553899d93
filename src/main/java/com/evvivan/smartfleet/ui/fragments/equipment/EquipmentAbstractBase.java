/*
 * Declares an empty abstract class that has no fields or methods.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

public abstract class EquipmentAbstractBase {
}
