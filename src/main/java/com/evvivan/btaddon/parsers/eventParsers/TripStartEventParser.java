/*
 * Decodes a trip start payload: a VIN and an IMEI, each read with length 18, then the trip number
 * and the MIL status.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.TripStartEvent;

public class TripStartEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		ByteReader reader = new ByteReader(buf);
		
		TripStartEvent result = new TripStartEvent();
		result.setEventType(eventId);
		
		result.setVin(reader.readString(18));
		
		result.setImei(reader.readString(18));
		
		// This trip number is set through its own setter, separate from the header trip number
		// that applyHeader sets afterwards.
		result.setEventTripNumber(reader.readUnsignedShort());
		
		result.setMilStatus(reader.readUnsignedByte());
		
		return result;
	}

}
