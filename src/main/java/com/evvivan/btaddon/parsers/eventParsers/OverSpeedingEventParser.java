/*
 * Decodes an over-speeding payload: start location, time and odometer, then duration, peak and
 * average speed, distance and a type byte.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.OverSpeedEvent;

public class OverSpeedingEventParser extends EventParser {

	@Override
	public EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {

		ByteReader reader = new ByteReader(buf);

		OverSpeedEvent result = new OverSpeedEvent();
		result.setEventType(BTEventId.OVER_SPEEDING);

		result.setStartLocation(reader.readLocation());

		result.setStartTime(reader.readDate());

		result.setStartOdometer(reader.readInt());

		result.setOverSpeedingDuration(reader.readUnsignedShort());

		result.setPeakSpeed(reader.readUnsignedByte());

		result.setAverageSpeed(reader.readUnsignedByte());

		double distance = reader.readUnsignedShortAsDouble();
		// The raw distance is divided by 10, so 57 becomes 5.7.
		distance /= 10.0;

		result.setDistance(distance);

		result.setOverSpeedType((byte) reader.readUnsignedByte());

		return result;
	}

}
