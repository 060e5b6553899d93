package com.evvivan.sendbird.utils;

import com.sendbird.android.User;

import java.util.Comparator;

/**
 * Orders by getNickname(), ignoring case. Both getNickname() values must be non-null.
 */
public class UserNameComparator implements Comparator<User> {
    @Override
    public int compare(User user1, User user2) {
        return user1.getNickname().toLowerCase()
                .compareTo(user2.getNickname().toLowerCase());
    }
}
