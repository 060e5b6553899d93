/*
 * Decodes a JBUS ECU connection message into an ECU id read with length 4, an event time and a
 * transmission flag. parse passes this message whole, with no header.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EcuStatusEvent;
import events.EventInfo;

public class JbusEcuConnectionEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		ByteReader reader = new ByteReader(buf);
		
		EcuStatusEvent result = new EcuStatusEvent();
		
		result.setEventType(eventId);
		result.setEcuId(reader.readString(4));
		result.setEventTime(reader.readDate());
		
		// A status byte of 0 means data transmission stopped, and any other value means it did
		// not.
		result.setDataTransmissionStopped(reader.readUnsignedByte() == 0);
		
		return result;
	}

}
