/*
 * Decodes a payload into a JBusTripStartEvent tagged with the given event ID. It reads the event
 * time, scaled time-zone offset, an 18-length VIN string, odometer, protocol byte, trip number and
 * start counter in that order.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import app.telematics2.VehicleProtocol;
import events.EventInfo;
import events.JBusTripStartEvent;

class VehicleEventParser extends EventParser {

    @Override
    protected EventInfo decodePayload(BTEventId eventId, byte[] payload,
            int sequenceNumberToAcknowledge) {
        ByteReader externalizable = new ByteReader(payload);

        JBusTripStartEvent vehicleEvent = new JBusTripStartEvent();

        vehicleEvent.setEventType(eventId);

        vehicleEvent.setEventTime(externalizable.readDate());

        vehicleEvent.setTimeZoneOffset(externalizable.readScaledByte());

        vehicleEvent.setVin(externalizable.readString(18));

        vehicleEvent.setOdometer(externalizable.readInt());

        // The unsigned protocol byte is stored as the VehicleProtocol that getVehicleProtocol maps
        // it to, not as the raw number.
        vehicleEvent.setVehicleProtocolId(VehicleProtocol.getVehicleProtocol(externalizable.readUnsignedByte()));

        vehicleEvent.setTripNumber(externalizable.readUnsignedShort());

        vehicleEvent.setStartCounter(externalizable.readUnsignedByte());

        return vehicleEvent;
    }
}
