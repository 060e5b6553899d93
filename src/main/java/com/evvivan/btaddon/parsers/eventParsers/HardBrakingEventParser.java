/*
 * Decodes a hard braking payload into initial speed, final speed and maximum braking, each read as
 * one unsigned byte.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.HardBrakingEvent;

public class HardBrakingEventParser extends EventParser {

	@Override
	public EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		final ByteReader reader = new ByteReader(buf);
		
		final HardBrakingEvent result = new HardBrakingEvent();
		result.setEventType(BTEventId.HARD_BRAKING);
		
		result.setInitialSpeed(reader.readUnsignedByte());
		
		result.setFinalSpeed(reader.readUnsignedByte());
		
		result.setMaxBreaking(reader.readUnsignedByte());
		
		return result;
	}

}
