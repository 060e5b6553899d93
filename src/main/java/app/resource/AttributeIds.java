/*
 * Holds one resource attribute identifier as a constant, in a class that cannot be instantiated
 * from outside.
 */
package app.resource;

public final class AttributeIds {
   public static final int attributeId = 2130969786;

   private AttributeIds() {
   }
}
