/*
 * Decodes an OBD message payload into a PID, a data type, a data size and that many raw data
 * bytes.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.ObdMessage;

public class ObdEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		final ByteReader reader = new ByteReader(buf);
		
		final ObdMessage result = new ObdMessage();
		result.setEventType(eventId);
		
		result.setPid(reader.readUnsignedShort());
		
		result.setDataType((short)reader.readUnsignedByte());
		
		result.setDataSize((short)reader.readUnsignedByte());
		
		// The size byte read just before decides how many bytes readBytes takes, so the data field
		// has a variable length.
		result.setData(reader.readBytes(result.getDataSize()));
		
		return result;
	}

}
