/*
 * Maps numeric accelerometer event codes to constants through a lookup map. The map is built once,
 * when the enum class initializes, from every constant's code.
 */
package app.telematics2;

import java.util.HashMap;
import java.util.Map;

public enum AccelerometerEventType {
   IMPACT_EVENT(0),
   HARD_ACCELERATION(1),
   HARD_BREAKING(16),
   HARD_TURN(34);

   private int eventType;
   private static final Map lookup;

   static {
      Map temp = (Map)(new HashMap());
      AccelerometerEventType[] types = values();
      int i = 0;

      for(int count = types.length; i < count; ++i) {
         AccelerometerEventType type = types[i];
         temp.put(type.getType(), type);
      }

      lookup = temp;
   }

   private AccelerometerEventType(int eventType) {
      this.eventType = eventType;
   }

   public static final AccelerometerEventType getAccelerometerEventType(int accelerometerEventType) {
      // Codes with no constant, such as 2, return null, so callers must handle a missing type.
      Object type = lookup.get(accelerometerEventType);
      return (AccelerometerEventType)type;
   }

   public final int getType() {
      return this.eventType;
   }
}
