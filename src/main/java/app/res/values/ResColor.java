package app.res.values;

import com.evvivan.smartfleet.R;

/**
 * Colours of the bottom sheet picker's items.
 */
public final class ResColor {
    public static final int textEnabled = R.color.bsp_text_enabled;
    public static final int textDisabled = R.color.bsp_text_disabled;

    private ResColor() {
    }
}
