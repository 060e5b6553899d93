/*
 * Maps a UserInfo to its full name, for APIs that take a Function from user to text.
 */
package viewmodel;

import com.evvivan.smartfleet.dbobjects.UserInfo;

import java.util.function.Function;

/**
 * A user's display name (UserInfo.getFullName).
 */
public class UserNameMapper implements Function<UserInfo, String> {
    @Override
    public String apply(UserInfo user) {
        return user.getFullName();
    }
}
