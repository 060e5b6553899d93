package com.evvivan.framework.util;

/**
 * Kind of a header message.
 */
public enum HeaderType {
    ERROR
}
