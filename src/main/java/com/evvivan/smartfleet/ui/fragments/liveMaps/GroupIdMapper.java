package com.evvivan.smartfleet.ui.fragments.liveMaps;

import com.evvivan.smartfleet.dbobjects.GroupInfo;

import java.util.function.Function;

/**
 * Maps a stored group to its id.
 */
class GroupIdMapper implements Function<GroupInfo, String> {
    @Override
    public String apply(GroupInfo group) {
        return group.groupId;
    }
}
