/*
 * Decodes a DTC payload: a MIL status, a record count, then that many header records, each
 * followed by one byte that is read and discarded.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.DtcEvent;
import events.EventInfo;
import java.util.ArrayList;
import java.util.List;

public class DtcEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {

		ByteReader reader = new ByteReader(buf);
		DtcEvent result = new DtcEvent();
		result.setEventType(eventId);

		result.setMilStatus(reader.readUnsignedByte());
		result.setDtcCount(reader.readUnsignedByte());

		int dtcCount = result.getDtcCount();
		List headerInfoList = new ArrayList();
		// Loops dtcCount times, and a count of zero gives an empty list. For a count of 2 the
		// reads go record, skip byte, record, skip byte.
		while(dtcCount > 0) {
			headerInfoList.add(reader.readHeaderInfo());

			reader.readUnsignedByte(); // byte after each record is skipped

			--dtcCount;
		}
		result.setDtcRecords(headerInfoList);

		return result;
	}
}
