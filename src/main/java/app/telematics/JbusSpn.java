package app.telematics;

import java.io.Serializable;

/**
 * One parameter of a JBUS trip data event: the catalogue entry for a (protocol, parameter id)
 * pair, with the value read for it. find gives a new entry each time, so values never mix between
 * events. The category is the vehicle protocol id the event names (app.telematics2.VehicleProtocol):
 * 1 to 7 OBD-II, 8 J1939, 9 J1708; parameter 0xFFFE is the speed the device reports for any
 * protocol.
 */
public class JbusSpn implements Serializable {

    public enum Type {
        ASCII,
        INT
    }

    public static final int DEVICE_SPEED = 0xFFFE;

    private final int category;
    private final int spnId;
    private final int length;
    private final Type type;
    private final double scale;
    private Object value;

    private JbusSpn(int category, int spnId, int length, Type type, double scale) {
        this.category = category;
        this.spnId = spnId;
        this.length = length;
        this.type = type;
        this.scale = scale;
    }

    /**
     * Returns null for a parameter the catalogue does not hold for that protocol.
     */
    public static JbusSpn find(int protocolId, int spnId) {
        if (spnId == DEVICE_SPEED) {
            return new JbusSpn(protocolId, spnId, 1, Type.INT, 1);
        }
        if (protocolId >= 1 && protocolId <= 7) {
            switch (spnId) {
                case 0x0C: // engine speed, rpm
                    return new JbusSpn(protocolId, spnId, 2, Type.INT, 0.25);
                case 0x0D: // vehicle speed, km/h
                    return new JbusSpn(protocolId, spnId, 1, Type.INT, 1);
                default:
                    return null;
            }
        }
        if (protocolId == 8) {
            switch (spnId) {
                case 84: // wheel-based vehicle speed, km/h
                    return new JbusSpn(protocolId, spnId, 2, Type.INT, 1 / 256.0);
                case 190: // engine speed, rpm
                    return new JbusSpn(protocolId, spnId, 2, Type.INT, 0.125);
                case 237: // VIN
                    return new JbusSpn(protocolId, spnId, 17, Type.ASCII, 1);
                case 245: // total vehicle distance, km
                    return new JbusSpn(protocolId, spnId, 4, Type.INT, 0.125);
                default:
                    return null;
            }
        }
        if (protocolId == 9) {
            switch (spnId) {
                case 84: // road speed, km/h
                    return new JbusSpn(protocolId, spnId, 1, Type.INT, 0.805);
                case 190: // engine speed, rpm
                    return new JbusSpn(protocolId, spnId, 2, Type.INT, 0.25);
                case 245: // total vehicle distance, km
                    return new JbusSpn(protocolId, spnId, 4, Type.INT, 0.161);
                default:
                    return null;
            }
        }
        return null;
    }

    public int getCategory() {
        return category;
    }

    public int getSpnId() {
        return spnId;
    }

    public int getLength() {
        return length;
    }

    public Type getType() {
        return type;
    }

    public double getScale() {
        return scale;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "JbusSpn{category=" + category + ", spnId=" + spnId + ", value=" + value + '}';
    }
}
