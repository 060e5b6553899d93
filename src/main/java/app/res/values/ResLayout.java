package app.res.values;

import com.evvivan.smartfleet.R;

/**
 * Layouts of the bottom sheet picker.
 */
public final class ResLayout {
    public static final int bottomSheetPicker = R.layout.bottom_sheet_picker;
    public static final int pickerItem = R.layout.bottom_sheet_picker_item;

    private ResLayout() {
    }
}
