package viewmodel;

import app.timezone.TimeZoneViewModel;

import com.evvivan.smartfleet.dbobjects.UserInfo;

/**
 * The user create flow's shared state: the user record the pages fill in, and the flags the
 * pages read. The edit flow's twin is UserEditViewModel.
 */
public class UserFormViewModel extends TimeZoneViewModel {
    private boolean assetsEnabled;
    private boolean usernameVisible;
    private boolean nameEditing;

    public UserInfo getUser() {
        return getRecord();
    }

    public void setUser(UserInfo user) {
        setRecord(user);
    }

    /** The stored (cached) name of a time zone id, or null. */
    public String getTimezoneName(String tzId) {
        return lookupTimeZoneName(tzId);
    }

    /** The system display name of a time zone id. */
    public String getTimezoneLabel(String tzId) {
        return getTimeZoneDisplayName(tzId);
    }

    public void setAssetsEnabled(boolean assetsEnabled) {
        this.assetsEnabled = assetsEnabled;
    }

    /** The user type (admin or asset worker) is offered only when assets are enabled. */
    public boolean isUserTypeEditable() {
        return assetsEnabled;
    }

    public void setUsernameVisible(boolean usernameVisible) {
        this.usernameVisible = usernameVisible;
    }

    /** Without a visible username, the email is used as the username. */
    public boolean isUsernameEditable() {
        return usernameVisible;
    }

    public boolean isNameEditing() {
        return nameEditing;
    }

    public void setNameEditing(boolean nameEditing) {
        this.nameEditing = nameEditing;
    }
}
