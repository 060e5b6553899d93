/*
 * Lists violation periods, each with a numeric id and a string resource; fromViolationPeriodId
 * turns a stored id back into a period and toString gives its localized label.
 */
package com.evvivan.smartfleet.utility;

import androidx.annotation.NonNull;

import com.evvivan.smartfleet.R;

import app.BaseApplication;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum ViolationPeriod {
    CURRENT_WEEK(0, R.string.violation_this_week),
    LAST_WEEK(1, R.string.violation_last_week),
    CURRENT_MONTH(2, R.string.violation_this_month),
    LAST_MONTH(3, R.string.violation_last_month),
    CURRENT_QUARTER(4, R.string.violation_this_quarter),
    CUSTOM(5, R.string.violation_custom);

    @Getter
    private final int violationPeriodId;

    @Getter
    private final int textResId;

    public static ViolationPeriod fromViolationPeriodId(int violationPeriodId) {
        switch (violationPeriodId) {
            case 1:
                return LAST_WEEK;
            case 2:
                return CURRENT_MONTH;
            case 3:
                return LAST_MONTH;
            case 4:
                return CURRENT_QUARTER;
            case 5:
                return CUSTOM;
        }
        // Id 0 has no case and arrives here, as does any unknown id such as -1 or 9, so the lookup
        // never returns null and falls back to CURRENT_WEEK.
        return CURRENT_WEEK;
    }

    @NonNull
    @Override
    public String toString() {
        return BaseApplication.getAppContext().getString(textResId);
    }
}
