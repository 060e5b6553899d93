/*
 * Decodes a fuel payload: event type, previous and current fuel level, then a long cumulative
 * consumption value.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.FuelEvent;

public class FuelEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		ByteReader reader = new ByteReader(buf);
		
		FuelEvent result = new FuelEvent();
		result.setEventType(BTEventId.FUEL);
		
		result.setFuelEventType(reader.readUnsignedByte());
		result.setPrevFuelLevel(reader.readUnsignedByte());
		result.setCurrentFuelLevel(reader.readUnsignedByte());

		double cumuertd = reader.readLong();
		// The raw count is divided by 1000 in floating point, so 12345 becomes 12.345.
		cumuertd /= 1000;
		
		result.setCumulativeFuelConsumed(cumuertd);
		
		return result;
	}

}
