package app.res.values;

import com.evvivan.smartfleet.R;

/**
 * Strings of the bottom sheet picker.
 */
public final class ResString {
    public static final int searchHint = R.string.bsp_search_hint;

    private ResString() {
    }
}
