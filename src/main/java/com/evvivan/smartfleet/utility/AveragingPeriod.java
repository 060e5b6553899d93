/*
 * Holds three averaging periods, with lengths 7, 30 and 90, and localized labels; valueOf(int)
 * turns a length back into a constant.
 */
package com.evvivan.smartfleet.utility;

import com.evvivan.smartfleet.R;
import app.BaseApplication;

public enum AveragingPeriod {

    WEEKELY(R.string.weekly,7),
    MONTHLY(R.string.monthly,30),
    QUARTERLY(R.string.quarterly,90);

    private final int textResId;
    private final int avgPeriod;

    AveragingPeriod(int textResId, int avgPeriod) {
        this.textResId = textResId;
        this.avgPeriod = avgPeriod;
    }

    public int avgPeriod(){
        return avgPeriod;
    }

    @Override
    public String toString() {
        // Looks up the label from the application context each time it is called, so the context
        // must exist by then.
        return BaseApplication.getAppContext().getString(textResId);
    }

    /**
     * Overloads the built-in valueOf(String). Any length other than 30 or 90, including 7, 0 or a
     * negative value, falls back to WEEKELY.
     */
    public static AveragingPeriod valueOf(int period){
        switch (period){

            case 30:
                return AveragingPeriod.MONTHLY;
            case 90:
                return AveragingPeriod.QUARTERLY;
        }
        return AveragingPeriod.WEEKELY;
    }
}
