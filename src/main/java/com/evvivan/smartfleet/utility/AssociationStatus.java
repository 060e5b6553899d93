/*
 * Lists three association states as plain constants, without ids or conversion helpers.
 */
package com.evvivan.smartfleet.utility;

public enum AssociationStatus {
    ASSOCIATED, UNASSOCIATED, UNCATEGORIZED;
}
