/*
 * Decodes a health payload: fault group, fault id and recovery action, then a list of header
 * records filling the rest of the buffer.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.HealthEvent;
import java.util.ArrayList;
import java.util.List;

public class HealthEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		ByteReader reader = new ByteReader(buf);
		
		HealthEvent result = new HealthEvent();
		result.setEventType(eventId);
		
		result.setFaultGroup(reader.readUnsignedByte());
		result.setFaultId(reader.readUnsignedByte());
		result.setFaultRecoveryAction(reader.readUnsignedByte());
		
		// header info.
		int size = (buf.length - 3) / 2;
		List headerInfoList = new ArrayList();
		// The record count comes from the remaining length at two bytes per record. A 13-byte
		// buffer gives (13-3)/2 = 5 records, and an odd leftover byte is dropped by the integer
		// division.
		while(size > 0) {
			headerInfoList.add(reader.readHeaderInfo());
			--size;
		}
		result.setFaultInformation(headerInfoList);
		
		return result;
	}

}
