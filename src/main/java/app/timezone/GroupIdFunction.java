package app.timezone;

import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.dbobjects.UserInfo;

import java.util.function.Function;

/**
 * The id of a group, whether it comes as a GroupInfo (the group pickers) or as a user's
 * UserInfo.GroupRef.
 */
public class GroupIdFunction implements Function<Object, String> {
    @Override
    public String apply(Object group) {
        if (group instanceof UserInfo.GroupRef) {
            return ((UserInfo.GroupRef) group).getGroupId();
        }
        return ((GroupInfo) group).getGroupId();
    }
}
