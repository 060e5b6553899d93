package com.evvivan.sendbird.utils;

import com.sendbird.android.User;

import java.util.Comparator;

/**
 * Orders by d(), ignoring case. Both d() values must be non-null.
 */
public class UserNameComparator implements Comparator<User> {
    @Override
    public int compare(User user1, User user2) {
        return user1.d().toLowerCase()
                .compareTo(user2.d().toLowerCase());
    }
}
