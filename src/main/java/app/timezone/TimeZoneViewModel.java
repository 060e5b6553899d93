/*
 * Holds the UserInfo record for a screen and turns time zone ids into names, either from the
 * stored TimeZoneInfo table or from Java's TimeZone data.
 */
package app.timezone;

import androidx.lifecycle.ViewModel;
import com.evvivan.smartfleet.dbobjects.TimeZoneInfo;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.TimeZone;

import java.util.List;
import java.util.Locale;

import database.DatabaseManager;

public class TimeZoneViewModel extends ViewModel {

    protected UserInfo record;
    public String lookupTimeZoneName(String tzId) {
        // Single quotes are doubled to keep the id inside the SQL string literal, and a null id
        // becomes the text "null". Returns the first matching row's name, or null when nothing
        // matches.
        List zones = DatabaseManager.getInstance().query(TimeZoneInfo.class, "JAVA_TZ_ID='" + String.valueOf(tzId).replace("'", "''") + "'");
        if (zones.size() == 0) {
            return null;
        } else {
            return ((TimeZoneInfo) zones.get(0)).getName();
        }
    }

    public UserInfo getRecord() {
        return record;
    }

    public String getTimeZoneDisplayName(String id) {
        if (!AppUtils.isBlankString(id)) {
            Locale locale = Locale.US;
            return TimeZone.getTimeZone(id).getDisplayName(locale);
        } else {
            return null;
        }
    }

    public void setRecord(UserInfo record) {
        this.record = record;
    }
}
