/*
 * Ranks DTC report importance in three levels, each with an id, a localized title and a text color
 * resource.
 */
package com.evvivan.smartfleet.utility;

import com.evvivan.smartfleet.R;

public enum DtcReportImportance {

    /**
     * Titles are read from string resources once, when the enum class initializes. The application
     * context must already exist by then, and a later locale change does not update the stored
     * titles.
     */
    LOW(1, app.BaseApplication.getAppContext().getString(R.string.ss_dtc_rep_imp_low), R.color.text_color_yellow),
    MEDIUM(2, app.BaseApplication.getAppContext().getString(R.string.ss_dtc_rep_imp_med), R.color.text_color_orange),
    HIGH(3, app.BaseApplication.getAppContext().getString(R.string.ss_dtc_rep_imp_high), R.color.btn_color_ripple_red);

    private final int id;
    private final String title;
    private final int textColorResId;

    DtcReportImportance(int id, String title, int colorResId) {
        this.id = id;
        this.title = title;
        this.textColorResId = colorResId;
    }

    /**
     * Ids 1 to 3 map to LOW, MEDIUM and HIGH; any other id returns null.
     */
    public static DtcReportImportance fromId(int id) {
        switch (id) {
            case 1:
                return LOW;
            case 2:
                return MEDIUM;
            case 3:
                return HIGH;
            default:
                return null;
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Converts the stored color resource to a color int on each call, using the application
     * context.
     */
    public int getTextColor() {
        return androidx.core.content.ContextCompat.getColor(app.BaseApplication.getAppContext(),
                textColorResId);
    }
}
