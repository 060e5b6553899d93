/*
 * Holds one fixed integer view resource identifier; the private constructor blocks instantiation.
 */
package app.res.values;

public final class ViewResIds {
    public static final int viewResource = 2131166071;

    private ViewResIds() {
    }
}
