/*
 * Decodes an idling payload into the idling start time and an unsigned short duration.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.IdlingEvent;

public class IdlingEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		final ByteReader reader = new ByteReader(buf);
		
		final IdlingEvent result = new IdlingEvent();
		// Keeps the passed-in id as the event type rather than fixing it.
		result.setEventType(eventId);
		
		result.setIdlingStartTime(reader.readDate());
		
		result.setIdlingDuration(reader.readUnsignedShort());
		
		return result;
	}

}
