package com.evvivan.smartfleet.communication.commTasks.trackee;

import com.evvivan.smartfleet.dbobjects.ExtensionInfo;

import java.util.function.Function;

/**
 * Sort key of an asset extension list: the extension's name.
 */
public class ExtensionSortKey implements Function<ExtensionInfo, String> {
    @Override
    public String apply(ExtensionInfo extension) {
        return extension.getExtensionName();
    }
}
