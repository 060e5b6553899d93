/*
 * Decodes a hard acceleration payload into initial speed, final speed and maximum acceleration,
 * each read as one unsigned byte.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.HardAccelerationEvent;

public class HardAccelerationEventParser extends EventParser {

	@Override
	public EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		final ByteReader reader = new ByteReader(buf);
		
		final HardAccelerationEvent result = new HardAccelerationEvent();
		result.setEventType(BTEventId.HARD_ACCELERATION);
		
		result.setInitialSpeed(reader.readUnsignedByte());
		
		result.setFinalSpeed(reader.readUnsignedByte());
		
		result.setMaxAcceleration(reader.readUnsignedByte());
		
		return result;
	}

}
