/*
 * Decodes a time fence payload into a type code, mapped through TimefenceEventType.valueOf, and a
 * signed distance travelled.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import app.telematics2.TimefenceEventType;
import events.EventInfo;
import events.TimeFenceEvent;

public class TimeFenceEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		ByteReader reader = new ByteReader(buf);
		
		TimeFenceEvent result = new TimeFenceEvent();
		// The type is fixed to TIME_FENCE regardless of the id passed in.
		result.setEventType(BTEventId.TIME_FENCE);
		
		result.setTimeFenceEventType(TimefenceEventType.valueOf(reader.readUnsignedByte()));
		
		result.setDistanceTravelled(reader.readSignedShort());

		return result;
	}

}
