/*
 * Decodes a MIL payload: status, DTC count, then three distances and three times read in a fixed
 * order.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.MilEvent;

public class MilEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {

		final ByteReader reader = new ByteReader(buf);

		final MilEvent result = new MilEvent();
		result.setEventType(BTEventId.MIL);

		result.setMilStatus(reader.readUnsignedByte());
		result.setDtcCount(reader.readUnsignedByte());

		result.setMilDistance(reader.readUnsignedShort());
		result.setCodeClearDistance(reader.readUnsignedShort());
		// Trip distance is read as a double with no scaling, unlike the division by 10 applied to
		// trip distance in GpsEventParser.
		result.setTripDistance(reader.readUnsignedShortAsDouble());

		result.setMilTime(reader.readUnsignedShort());
		result.setCodeClearTime(reader.readUnsignedShort());
		result.setDeviceTripTime(reader.readUnsignedShortAsDouble());

		return result;
	}
}
