/*
 * Two fence directions. valueOf maps code 1 to ENTRY and every other int to EXIT.
 */
package app.telematics2;

public enum GeoFenceType {
   ENTRY,
   EXIT;

   public static final GeoFenceType valueOf(int geoFenceType) {
      return geoFenceType == 1 ? ENTRY : EXIT;
   }
}
