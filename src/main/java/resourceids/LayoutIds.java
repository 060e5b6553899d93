package resourceids;

/**
 * Generated resource identifier constant.
 */
public final class LayoutIds {
    public static final int LAYOUT_ID = 2130968785;

    /**
     * The private constructor keeps this constant holder from being instantiated.
     */
    private LayoutIds() {}
}
