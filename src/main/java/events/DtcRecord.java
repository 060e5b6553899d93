/*
 * Represents one diagnostic record, a message with a numeric type. It is serializable so it can
 * travel inside a serialized event, and its toString gives its printed form inside a list.
 */
package events;

import java.io.Serializable;

public class DtcRecord implements Serializable {
    private String dtcMessage;
    private int dtcType;

    public void setDtcMessage(String dTCMessage) {
        this.dtcMessage = dTCMessage;
    }

    public void setDtcType(int dTCType) {
        this.dtcType = dTCType;
    }

    public String toString() {
        return "DTCRecord{dtcMessage='" + this.dtcMessage + "', dtcType=" + this.dtcType + "}";
    }
}
