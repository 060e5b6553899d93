/*
 * Maps code 1 to START_OF_TIMEFENCE, and any other int, including 0 or a negative value, to
 * END_OF_TIMEFENCE.
 */
package app.telematics2;

public enum TimefenceEventType {
   START_OF_TIMEFENCE,
   END_OF_TIMEFENCE;

   public static final TimefenceEventType valueOf(int timeEventType) {
      return timeEventType == 1 ? START_OF_TIMEFENCE : END_OF_TIMEFENCE;
   }
}
