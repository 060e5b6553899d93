/*
 * Gives every selector source the same default view type, zero.
 */
package app.fetch;

public abstract class SelectorHelper {

    public static int defaultViewType(SelectorSource source) {
        return 0;
    }

}
