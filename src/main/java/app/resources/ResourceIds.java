/*
 * Holds two fixed integer ids; the private constructor prevents any instances.
 */
package app.resources;

public final class ResourceIds {

    public static final int PRIMARY_ID;

    public static final int SECONDARY_ID;

    static {
        PRIMARY_ID = 2131298282;
        SECONDARY_ID = 2131298927;
    }

    private ResourceIds() {
    }
}
