/*
 * Decodes a GPS outage payload: last known location, time and odometer, then the outage type and
 * duration.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.GpsOutageEvent;

public class GpsOutageEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		ByteReader reader = new ByteReader(buf);
		
		GpsOutageEvent result = new GpsOutageEvent();
		result.setEventType(eventId);
		
		result.setLastLocation(reader.readLocation());
		result.setEventTime(reader.readDate());
		result.setEventOdometer(reader.readInt());
		
		// Type and duration come after the location, time and odometer. Each is a single unsigned
		// byte, so neither can exceed 255.
		result.setOutageEventType(reader.readUnsignedByte());
		result.setOutageDuration(reader.readUnsignedByte());

		return result;
	}

}
