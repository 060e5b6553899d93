/*
 * Decodes a vehicle movement payload made of one status byte.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.VehicleMovementEvent;

public class VehicleMomentEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		ByteReader reader = new ByteReader(buf);
		
		VehicleMovementEvent result = new VehicleMovementEvent();
		result.setEventType(BTEventId.VEHICLE_MOMENT);
		
		// Only the value 1 means stopped; 0 and every other value give false.
		result.setStopped(reader.readUnsignedByte() == 1);

		return result;
	}

}
