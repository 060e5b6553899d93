/*
 * Enumerates command identifiers and converts a numeric id back to its constant using nested
 * switches grouped by range: 256–262, 300–303, 310–311 and 320–322. Any other id, including -1,
 * yields UNKNOWN, so the conversion never returns null.
 */
package app.telematics2;

public enum ObdCommand {
   /**
    * -1 lies outside every switched range and falls to the final default, so
    * idToEnum(getCommandId()) round-trips for every constant.
    */
   UNKNOWN(-1),
   SUPPORTED_PIDS(256),
   MIL_INFO(257),
   CURRENT_DTC(258),
   PENDING_DTC(259),
   VIN(260),
   ODOMETER(261),
   BATTERY_VOLTAGE(262),
   HEALTH_CHECK(300),
   DEVICE_INFO(301),
   DEVICE_TIME(302),
   TRIP_INFO(303),
   GPS_BASIC(310),
   GPS_ADVANCED(311),
   ACCELEROMETER_STATUS(320),
   NORMALIZED_ACCELEROMETER_DATA(321),
   SENSOR_ACCELEROMETER_DATA(322);

   private final int commandId;

   private ObdCommand(int commandId) {
      this.commandId = commandId;
   }

   public static final ObdCommand idToEnum(int id) {
      ObdCommand command;
      // Each switch's default hands off to the next range. For example, 311 misses the first two
      // switches and returns GPS_ADVANCED from the third.
      switch(id) {
      case 256:
         command = SUPPORTED_PIDS;
         return command;
      case 257:
         command = MIL_INFO;
         return command;
      case 258:
         command = CURRENT_DTC;
         return command;
      case 259:
         command = PENDING_DTC;
         return command;
      case 260:
         command = VIN;
         return command;
      case 261:
         command = ODOMETER;
         return command;
      case 262:
         command = BATTERY_VOLTAGE;
         return command;
      default:
         switch(id) {
         case 300:
            command = HEALTH_CHECK;
            return command;
         case 301:
            command = DEVICE_INFO;
            return command;
         case 302:
            command = DEVICE_TIME;
            return command;
         case 303:
            command = TRIP_INFO;
            return command;
         default:
            switch(id) {
            case 310:
               command = GPS_BASIC;
               return command;
            case 311:
               command = GPS_ADVANCED;
               return command;
            default:
               // The last range assigns its result and breaks, so that the unmatched default
               // shares the single return after it.
               switch(id) {
               case 320:
                  command = ACCELEROMETER_STATUS;
                  break;
               case 321:
                  command = NORMALIZED_ACCELEROMETER_DATA;
                  break;
               case 322:
                  command = SENSOR_ACCELEROMETER_DATA;
                  break;
               default:
                  command = UNKNOWN;
               }

               return command;
            }
         }
      }
   }

   public final int getCommandId() {
      return this.commandId;
   }
}
