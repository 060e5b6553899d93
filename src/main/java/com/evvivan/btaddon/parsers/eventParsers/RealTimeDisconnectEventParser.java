/*
 * Decodes a real-time disconnect payload: VIN, flag byte, calculated and vehicle odometers, and a
 * signed distance from the last known location.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.RealTimeDisconnectEvent;

public class RealTimeDisconnectEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {

		ByteReader reader = new ByteReader(buf);

		RealTimeDisconnectEvent result = new RealTimeDisconnectEvent();
		result.setEventType(eventId);
		result.setVin(reader.readString(18));
		byte eventBtMap = (byte) reader.readUnsignedByte();
		// Bit 0 marks a vehicle odometer value as available and bit 1 means key on. 0x03 sets
		// both, while 0x02 sets only key on.
		result.setVehicleOdometerValueAvailable((eventBtMap & (0x00000001)) != 0);
		result.setKeyOn((eventBtMap & (0x00000002)) != 0);

		result.setCalculatedOdometer(reader.readInt());
		result.setVehicleOdometer(reader.readInt());

		result.setDistanceFromLastKnownLocation(reader.readSignedShort());
		
		return result;
	}

}
