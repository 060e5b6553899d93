/*
 * Decodes a pending DTC payload into a count and that many header records.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.PendingDtcEvent;
import java.util.ArrayList;
import java.util.List;

public class PendingDtcEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		ByteReader reader = new ByteReader(buf);
		PendingDtcEvent result = new PendingDtcEvent();
		result.setEventType(eventId);
		
		result.setDtcCount(reader.readUnsignedByte());
		int size = result.getDtcCount();
		
		List headerInfoList = new ArrayList();
		// Unlike DtcEventParser, there is no MIL byte before the count and no byte is skipped
		// after each record. A count of 0 gives an empty list.
		while(size > 0) {
			headerInfoList.add(reader.readHeaderInfo());
			--size;
		}
		result.setDtcRecords(headerInfoList);
		
		return result;
	}

}
