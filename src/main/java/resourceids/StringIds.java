/*
 * Holds two integer resource identifier constants; the class cannot be instantiated.
 */
package resourceids;

/**
 * Generated resource identifier constants.
 */
public final class StringIds {
    public static final int STRING_ID_A = 2131099759;
    public static final int STRING_ID_B = 2131099760;

    private StringIds() {}
}
