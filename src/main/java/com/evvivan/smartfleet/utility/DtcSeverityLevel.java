/*
 * Grades DTC severity in three levels carrying an id, a title and a text color resource. They use
 * the same three color resources as the report importance levels.
 */
package com.evvivan.smartfleet.utility;

import com.evvivan.smartfleet.R;

public enum DtcSeverityLevel {


    /**
     * Each title is looked up once, at class initialization, through the application context. The
     * stored String therefore keeps the language that was active at that moment.
     */
    EASY(1, app.BaseApplication.getAppContext().getString(R.string.ss_dtc_severity_level_easy), R.color.text_color_yellow),
    MODERATE(2, app.BaseApplication.getAppContext().getString(R.string.ss_dtc_severity_level_moderate), R.color.text_color_orange),
    HARD(3, app.BaseApplication.getAppContext().getString(R.string.ss_dtc_severity_level_hard), R.color.btn_color_ripple_red);

    private final int id;
    private final String title;
    private final int textColorResId;

    DtcSeverityLevel(int id, String title, int colorResId) {
        this.id = id;
        this.title = title;
        this.textColorResId = colorResId;
    }

    /**
     * Reverse of getId: 1 gives EASY, 2 gives MODERATE, 3 gives HARD, and every other value gives
     * null.
     */
    public static DtcSeverityLevel fromId(int id) {
        switch (id) {
            case 1:
                return EASY;
            case 2:
                return MODERATE;
            case 3:
                return HARD;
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
     * Looks up the color int at each call instead of caching it, so only the resource id is kept
     * in the constant.
     */
    public int getTextColor() {
        return androidx.core.content.ContextCompat.getColor(app.BaseApplication.getAppContext(),
                textColorResId);
    }

}
