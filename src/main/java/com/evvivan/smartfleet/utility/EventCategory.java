/*
 * Lists event filter categories, each pairing a label string resource with a numeric category id.
 * The id lookup never returns null, and the label is resolved only when a constant is turned into
 * text.
 */
package com.evvivan.smartfleet.utility;

import app.BaseApplication;

import com.evvivan.smartfleet.R;

public enum EventCategory {

    BATTERY(R.string.lm_filter_event_category_battery, 1),
    DEVICE_EXCEPTION(R.string.lm_filter_event_category_dvc_exceptions, 2),
    DIAGNOSTIC_EVENT(R.string.lm_filter_event_category_diagnostics, 3),
    DRIVING_VIOLATION(R.string.lm_filter_event_category_driving_violation, 4),
    FUEL(R.string.lm_filter_event_category_fuel, 5),
    GEO_FENCE(R.string.lm_filter_event_category_fence, 6),
    IMPACT(R.string.lm_filter_event_category_impact, 7),
    MOBILE_USAGE(R.string.lm_filter_event_category_mobile_usage, 8),
    PAIRING(R.string.lm_filter_event_category_pairing, 9),
    TRIP(R.string.lm_filter_event_category_trip, 10),
    OTHERS(R.string.lm_filter_event_category_other, 11);

    /**
     * String resource for the display label; only toString reads it.
     */
    private final int textResId;
    /**
     * Numeric id, running 1 to 11 in declaration order, used by fromCategoryId and getCategoryId.
     */
    private final int categoryId;

    EventCategory(int textResId, int categoryId) {
        this.textResId = textResId;
        this.categoryId = categoryId;
    }

    /**
     * Ids 1 to 10 map to their own categories. An id of 11, 0, a negative value or anything else
     * falls to OTHERS, so every id yields a category.
     */
    public static EventCategory fromCategoryId(int cid) {
        switch (cid) {
            case 1:
                return BATTERY;
            case 2:
                return DEVICE_EXCEPTION;
            case 3:
                return DIAGNOSTIC_EVENT;
            case 4:
                return DRIVING_VIOLATION;
            case 5:
                return FUEL;
            case 6:
                return GEO_FENCE;
            case 7:
                return IMPACT;
            case 8:
                return MOBILE_USAGE;
            case 9:
                return PAIRING;
            case 10:
                return TRIP;
            default:
                return OTHERS;
        }
    }

    public int getCategoryId() {
        return categoryId;
    }

    /**
     * Returns the localized label, resolved on each call, instead of the constant name. For TRIP,
     * name() gives "TRIP" while toString() gives the translated trip label.
     */
    @Override
    public String toString() {
        return BaseApplication.getAppContext().getString(textResId);
    }
}
