/*
 * Constant holder for two integer resource identifiers; it cannot be instantiated.
 */
package app.resids;

/**
 * Raw resource identifiers.
 */
public final class DimenIds {

    public static final int spacingSmall = 2131165273;
    public static final int spacingLarge = 2131165274;

    private DimenIds() { }
}
