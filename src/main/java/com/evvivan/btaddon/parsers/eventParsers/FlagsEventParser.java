/*
 * Decodes a payload into a JBusTripEndEvent tagged with the given event ID. It reads the event
 * time, a scaled time-zone offset, the odometer, the trip number and a flag byte in that order,
 * and the flag byte sets three boolean fields.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.JBusTripEndEvent;

class FlagsEventParser extends EventParser {

    @Override
    protected EventInfo decodePayload(BTEventId eventId, byte[] payload,
            int sequenceNumberToAcknowledge) {
        ByteReader externalizable = new ByteReader(payload);

        JBusTripEndEvent flagsEvent = new JBusTripEndEvent();

        flagsEvent.setEventType(eventId);

        flagsEvent.setEventTime(externalizable.readDate());

        flagsEvent.setTimeZoneOffset(externalizable.readScaledByte());

        flagsEvent.setOdometer(externalizable.readInt());

        flagsEvent.setTripNumber(externalizable.readUnsignedShort());

        // Only the low three bits are kept, and each clear bit sets its flag to true. For a raw
        // byte 0x05, bits 0 and 2 are set, so odoCumulativeDistance and unitMiles become false and
        // storedGps becomes true.
        byte rawFlags = (byte) (externalizable
                .readUnsignedByte() & 0x07);

        // Bit 0
        if ((rawFlags & 0x01) == 0) {
            flagsEvent.setOdoCumulativeDistance(true);
        } else {
            flagsEvent.setOdoCumulativeDistance(false);
        }

        // Bit 1
        if ((rawFlags & 0x02) == 0) {
            flagsEvent.setStoredGps(true);
        } else {
            flagsEvent.setStoredGps(false);
        }

        // Bit 2
        if ((rawFlags & 0x04) == 0) {
            flagsEvent.setUnitMiles(true);
        } else {
            flagsEvent.setUnitMiles(false);
        }

        return flagsEvent;
    }
}
