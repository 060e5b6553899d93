/*
 * Holds the options for a group channel change-log request: an optional list of custom types and
 * whether empty and frozen channels are included, with both flags true and no custom types by
 * default.
 */
package com.sendbird.android;

import java.util.List;

public class GroupChannelChangeLogsParams {
    protected List customTypes;
    protected boolean includeEmpty;
    protected boolean includeFrozen;

    static GroupChannelChangeLogsParams newInstance() {
        return new GroupChannelChangeLogsParams();
    }

    public GroupChannelChangeLogsParams() {
        this(null, true, true);
    }

    public GroupChannelChangeLogsParams(List customTypes, boolean includeEmpty, boolean includeFrozen) {
        this.customTypes = customTypes;
        this.includeEmpty = includeEmpty;
        this.includeFrozen = includeFrozen;
    }

    /**
     * Copies the three values from a ChangeLogsParams.
     */
    public static GroupChannelChangeLogsParams from(ChangeLogsParams changeLogsParams) {
        return new GroupChannelChangeLogsParams(changeLogsParams.getCustomTypes(), changeLogsParams.isIncludeEmpty(), changeLogsParams.isIncludeFrozen());
    }

    /**
     * The new object shares the same customTypes list reference, so changes to that list show in
     * both.
     */
    @Override
    public GroupChannelChangeLogsParams clone() {
        return new GroupChannelChangeLogsParams(customTypes, includeEmpty, includeFrozen);
    }

    public List getCustomTypes() {
        return customTypes;
    }

    public boolean isIncludeEmpty() {
        return includeEmpty;
    }

    public boolean isIncludeFrozen() {
        return includeFrozen;
    }

    @Override
    public String toString() {
        return "GroupChannelChangeLogsParams{" +
                "customTypes=" + customTypes +
                ", includeEmpty=" + includeEmpty +
                ", includeFrozen=" + includeFrozen +
                '}';
    }
}
