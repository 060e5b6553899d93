/*
 * Holds one integer resource constant, and the private constructor blocks any instance.
 */
package resources;

public final class ResourceIds {
    public static final int resourceId = 2131300238;

    private ResourceIds() {
    }
}
