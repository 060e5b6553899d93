package com.evvivan.framework.util;

/**
 String checks of the framework.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return StringUtils2.isEmpty(value);
    }

    public static boolean isNullOrEmpty(CharSequence value) {
        return StringUtils2.isEmpty(value);
    }

    /**
     Compares two strings ignoring case; a null is less than any string when nullIsLess is true.
     */
    public static int compareIgnoreCase(String first, String second, boolean nullIsLess) {
        if (first == second) {
            return 0;
        }
        if (first == null) {
            return nullIsLess ? -1 : 1;
        }
        if (second == null) {
            return nullIsLess ? 1 : -1;
        }
        return first.compareToIgnoreCase(second);
    }
}
