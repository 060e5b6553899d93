/*
 * Holds drawable resource identifiers, two as fixed integers and one read from the generated R
 * class; the private constructor blocks instantiation.
 */
package app.res.values;

public final class DrawableResIds {
    public static final int drawableResourceA = 2131230979;
    public static final int drawableResourceB = 2131231327;
    public static final int disabledItemBackground = com.evvivan.smartfleet.R.drawable.bsp_disabled_item_background;

    private DrawableResIds() {
    }
}
