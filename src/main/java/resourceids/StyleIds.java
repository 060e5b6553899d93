package resourceids;

/**
 * Generated resource identifier constant.
 */
public final class StyleIds {
    public static final int STYLE_ID = 2131951907;

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private StyleIds() {}
}
