/*
 * Lists three map icon display styles, without ids or extra data.
 */
package com.evvivan.smartfleet.utility;

public enum MapIconStyle {

    ICON_WITH_LABEL,
    LEGACY,
    ICON_ONLY

}
