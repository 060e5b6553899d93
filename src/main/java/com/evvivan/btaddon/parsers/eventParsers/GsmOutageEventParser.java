/*
 * Decodes a GSM outage payload into the starting location, time and odometer, followed by the
 * outage distance and duration.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.GsmOutageEvent;

public class GsmOutageEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		ByteReader reader = new ByteReader(buf);
		
		GsmOutageEvent result = new GsmOutageEvent();
		result.setEventType(eventId);
		
		result.setStartLocation(reader.readLocation());
		result.setStartTime(reader.readDate());
		result.setStartOdometer(reader.readInt());
		
		// Distance and duration are each read as one unsigned byte, which limits both to the range
		// 0..255.
		result.setOutageDistance(reader.readUnsignedByte());
		result.setOutageDuration(reader.readUnsignedByte());
		
		return result;
	}

}
