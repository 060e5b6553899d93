package com.evvivan.framework.util;

/**
 * Look of a header message.
 */
public enum HeaderStyle {
    DEFAULT
}
