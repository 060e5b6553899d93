/*
 * Vehicle protocols numbered 0 to 9 in declaration order. An int is resolved to its protocol
 * through a static map that is filled once from every constant.
 */
package app.telematics2;

import java.util.HashMap;
import java.util.Map;

public enum VehicleProtocol {
   NO_PROTOCOL(0),
   J1850VPW(1),
   J1850PWM(2),
   ISO9141(3),
   ISO14230_FIVE_BAUD(4),
   ISO14230_FAST_INIT(5),
   ISO15765_11_BIT_CAN(6),
   ISO15765_29_BIT_CAN(7),
   J1939(8),
   J1708(9);

   private final int value;
   private static final Map lookup;

   static {
      Map temp = (Map)(new HashMap());
      VehicleProtocol[] protocols = values();
      int i = 0;

      for(int count = protocols.length; i < count; ++i) {
         VehicleProtocol p = protocols[i];
         temp.put(p.getValue(), p);
      }

      lookup = temp;
   }

   private VehicleProtocol(int value) {
      this.value = value;
   }

   public static final VehicleProtocol getVehicleProtocol(int value) {
      // Values outside 0..9 return null. NO_PROTOCOL is returned only for 0 and is never a
      // fallback.
      Object protocol = lookup.get(value);
      return (VehicleProtocol)protocol;
   }

   public final int getValue() {
      return this.value;
   }
}
