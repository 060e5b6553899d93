/*
 * Holds one fixed integer string resource identifier; the private constructor blocks
 * instantiation.
 */
package app.res.strings;

public final class StringResIds {
    public static final int stringResource = 2131886261;

    private StringResIds() {
    }
}
