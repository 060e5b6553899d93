/*
 * Constant holder for one integer string resource identifier; cannot be instantiated.
 */
package app.welrofen;

/**
 * Raw resource identifier.
 */
public final class StringIds {

    public static final int stringResId = 2131952767;

    private StringIds() { }
}
