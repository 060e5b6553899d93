package viewmodel;

import androidx.lifecycle.ViewModel;

import com.evvivan.smartfleet.dbobjects.UserGroup;

/**
 * The group create screen's state: the group being built. The edit flow's twin is GroupEditViewModel.
 */
public class CreateGroupViewModel extends ViewModel {
    private UserGroup group;

    public UserGroup getGroup() {
        return group;
    }

    public void setGroup(UserGroup group) {
        this.group = group;
    }
}
