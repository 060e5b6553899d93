/*
 * Trip states keyed by a Byte value, with a static map built from all constants at class
 * initialization that turns a Byte back into its state.
 */
package app.telematics2;

import java.util.HashMap;
import java.util.Map;

public enum TripState {
   IGNITION_OFF(Byte.valueOf("0")),
   ACTIVE(Byte.valueOf("1")),
   IDLING(Byte.valueOf("2"));

   private final Byte value;
   private static final Map lookup;

   static {
      Map temp = (Map)(new HashMap());
      TripState[] states = values();
      int i = 0;

      for(int count = states.length; i < count; ++i) {
         TripState state = states[i];
         temp.put(state.getValue(), state);
      }

      lookup = temp;
   }

   private TripState(Byte value) {
      this.value = value;
   }

   public static final TripState getTripState(Byte tripState) {
      // The lookup uses Byte equality, so 0, 1 or 2 each find a state, while any other value or
      // null returns null.
      Object state = lookup.get(tripState);
      return (TripState)state;
   }

   public final Byte getValue() {
      return this.value;
   }
}
