/*
 * Holds three dimension resource identifiers as constants, in a class that cannot be instantiated
 * from outside.
 */
package app.resource;

public final class DimenIds {
   public static final int dimenSmall = 2131165386;
   public static final int dimenMedium = 2131165387;
   public static final int dimenLarge = 2131165388;

   private DimenIds() {
   }
}
