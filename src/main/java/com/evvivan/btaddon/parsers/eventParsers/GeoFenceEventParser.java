/*
 * Decodes a geofence payload into a fence type code, mapped through GeoFenceType.valueOf, and a
 * fence name read with length 20.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import app.telematics2.GeoFenceType;
import events.EventInfo;
import events.GeoFenceEvent;

public class GeoFenceEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		ByteReader reader = new ByteReader(buf);
		
		GeoFenceEvent result = new GeoFenceEvent();
		// The type is fixed to GEO_FENCE regardless of the id passed in.
		result.setEventType(BTEventId.GEO_FENCE);
		
		result.setGeoFenceType(GeoFenceType.valueOf(reader.readUnsignedByte()));
		
		result.setFenceName(reader.readString(20));

		return result;
	}
}
