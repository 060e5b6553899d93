/*
 * Parses an eight-field comma-separated payload in fixed order: a flag, a count, three doubles and
 * three longs. Fewer than eight fields throws ArrayIndexOutOfBoundsException. A malformed number
 * throws NumberFormatException.
 */
package app.telematics;

import java.io.Serializable;

import app.binary.BleUtils;
import app.bluetooth.parser.BtMessage;

public class ParsedStatus implements Serializable {

    private final int count;

    private final boolean flag;

    private final long timeA;
    private final long timeB;
    private final long timeC;

    private final double valueA, valueB, valueC;

    public ParsedStatus(BtMessage message) {
        String[] values = new String(message.getData()).split(",");
        this.flag = BleUtils.parseBoolean(values[0]);
        this.count = Integer.parseInt(values[1]);
        this.valueA = Double.parseDouble(values[2]);
        this.valueB = Double.parseDouble(values[3]);
        this.valueC = Double.parseDouble(values[4]);
        this.timeA = Long.parseLong(values[5]);
        this.timeB = Long.parseLong(values[6]);
        this.timeC = Long.parseLong(values[7]);
    }
}
