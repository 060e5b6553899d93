/*
 * Decodes the payload of the accelerometer events into an AccelerometerEvent: a type code, then a
 * trigger value and a maximum value, read in that order.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.AccelerometerEventType;
import app.telematics2.BTEventId;
import events.AccelerometerEvent;
import events.EventInfo;

public class AccelerometerEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, final byte[] buf, int protocolId) {
		
		final ByteReader reader = new ByteReader(buf);
		
		final AccelerometerEvent result = new AccelerometerEvent();
		// The incoming id is kept rather than a fixed one, because this one parser is registered
		// for the impact, X, Y and Z accelerometer ids.
		result.setEventType(eventId);
		
		result.setAccelerometerEventType(AccelerometerEventType.getAccelerometerEventType(reader.readUnsignedByte()));
		
		result.setTriggerValue((short)reader.readSignedShort());
		
		result.setMaxValue((short)reader.readSignedShort());
		
		return result;
	}

}
