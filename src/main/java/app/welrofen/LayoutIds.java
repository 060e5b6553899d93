/*
 * Constant holder for one integer theme attribute identifier; cannot be instantiated.
 */
package app.welrofen;

/**
 * Raw resource identifier.
 */
public final class LayoutIds {

    public static final int themeAttrId = 2130968977;

    private LayoutIds() { }
}
