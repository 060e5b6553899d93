/*
 * Serializable value that holds a numeric error code and a reason text, exposes the code, and
 * prints both fields in toString.
 */
package app.telematics2;

import java.io.Serializable;

public class BTNrcError implements Serializable {
   private int errorCode;
   private String reason;

   public BTNrcError(int errorCode, String reason) {
      this.errorCode = errorCode;
      this.reason = reason;
   }

   public int getErrorCode() {
      return this.errorCode;
   }

   @Override
   public String toString() {
      return "BTNrcError [errorCode=" + this.errorCode + ", reason=" + this.reason + ']';
   }
}
