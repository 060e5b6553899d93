/*
 * Decodes a VIN change payload into the old VIN and then the new VIN, each read with length 18.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.VinChangeEvent;

public class VinChangeEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		ByteReader reader = new ByteReader(buf);
		
		VinChangeEvent result = new VinChangeEvent();
		// The type is fixed to VIN_CHANGE regardless of the id passed in.
		result.setEventType(BTEventId.VIN_CHANGE);
		
		result.setOldVin(reader.readString(18));
		result.setNewVin(reader.readString(18));
		
		return result;
	}

}
