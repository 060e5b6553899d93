/*
 * Holds one fixed integer attribute resource identifier; the private constructor blocks
 * instantiation.
 */
package app.res.values;

public final class AttrResIds {
    public static final int attrResource = 2130772014;

    private AttrResIds() {
    }
}
