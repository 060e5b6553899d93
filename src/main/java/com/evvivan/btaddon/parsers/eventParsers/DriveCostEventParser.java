/*
 * Decodes a drive cost payload into two integers: the distance covered, then the time elapsed.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.DriveCostEvent;
import events.EventInfo;

public class DriveCostEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		ByteReader reader = new ByteReader(buf);
		
		DriveCostEvent result = new DriveCostEvent();
		// The type is fixed to DRIVE_COST whatever id is passed in.
		result.setEventType(BTEventId.DRIVE_COST);
		
		result.setDistanceCovered(reader.readInt());
		result.setTimeElapsed(reader.readInt());

		return result;
	}

}
