/*
 * Enumerates event identifiers and resolves a numeric id to its constant through a static map that
 * is filled from all constants when the enum class initializes. The ids are not contiguous: 23–31,
 * 33–39, 45–49, 52 and 54–59 have no constant.
 */
package app.telematics2;

import java.util.HashMap;
import java.util.Map;

public enum BTEventId {
   UNKNOWN(0),
   GPS_MESSAGE(1),
   OBD_MESSAGE(2),
   OVER_SPEEDING(3),
   HARD_BRAKING(4),
   HARD_ACCELERATION(5),
   IDLING(6),
   OBD_EVENT(7),
   TRIP_START(8),
   TRIP_END(9),
   ACCELEROMETER_IMPACT(10),
   ACCELEROMETER_X(11),
   GSM_OUTAGE(12),
   GPS_OUTAGE(13),
   CONNECT_DISCONNECT(14),
   HEALTH(15),
   VEHICLE_MOMENT(16),
   VIN_CHANGE(17),
   DTC(18),
   FUEL(19),
   HARD_BRAKING_ACCELEROMETER_CONFIRM(20),
   HARD_ACCELERATION_ACCELEROMETER_CONFIRM(21),
   OVER_SPEED_START(22),
   DRIVE_COST(32),
   FIRST_PLUGIN(40),
   GEO_FENCE(41),
   TIME_FENCE(42),
   ACCELEROMETER_Y(43),
   ACCELEROMETER_Z(44),
   MIL(50),
   PENDING_DTC(51),
   REAL_TIME_DISCONNECT(53),
   JBUS_ECU_CONNECTION(60),
   JBUS_TRIP_START(61),
   JBUS_TRIP_DATA(62),
   JBUS_TRIP_END(63);

   private final int eventId;
   private static final Map<Integer, BTEventId> lookup;

   static {
      Map<Integer, BTEventId> temp = new HashMap<>();
      BTEventId[] events = values();
      int i = 0;

      for(int count = events.length; i < count; ++i) {
         BTEventId btEvent = events[i];
         // Every id is distinct, so no constant overwrites another in the map.
         temp.put(btEvent.getEventId(), btEvent);
      }

      lookup = temp;
   }

   private BTEventId(int eventId) {
      this.eventId = eventId;
   }

   public static final BTEventId getBTEventId(int id) {
       // Unmatched ids such as 52 or 100 return null rather than UNKNOWN, which is returned only
       // for id 0.
       return lookup.get(id);
   }

   public final int getEventId() {
      return this.eventId;
   }
}
