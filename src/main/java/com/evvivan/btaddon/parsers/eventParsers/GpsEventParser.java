/*
 * Decodes a GPS payload into a GpsEvent: speed, course, satellites, a flag byte, dilution,
 * altitude, device speeds, trip distance and idle time, read in a fixed order.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import app.telematics2.TriggerReason;
import events.EventInfo;
import events.GpsEvent;

public class GpsEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {

		final ByteReader reader = new ByteReader(buf);

		final GpsEvent result = new GpsEvent();
		result.setEventType(eventId);

		result.setSpeed(reader.readUnsignedByte());

		result.setCourse(reader.readSignedShort());

		result.setSatelliteCount(reader.readUnsignedByte());

		int bitmap = reader.readUnsignedByte();
		// The high four bits of the flag byte give the trigger reason and bit 2 gives the odometer
		// flag. For 0x54 the reason is 5 and the flag is set.
		result.setTriggerReason(TriggerReason.valueOf((bitmap >>> 4)));
		result.setVehicleOdometerFlag(((bitmap >> 2) & 0x01) == 1);

		result.setDilution(reader.readUnsignedByte());

		result.setAltitude(reader.readSignedShort());

		result.setDeviceSpeed(reader.readUnsignedByte());

		result.setDeviceMaxSpeed(reader.readUnsignedByte());

		result.setDeviceAvgSpeed(reader.readUnsignedByte());

		double distance = reader.readUnsignedShortAsDouble();
		// The raw value is divided by 10, so 253 becomes 25.3.
		distance /= 10.0;
		result.setTripDistance(distance);

		result.setTripIdlingTime(reader.readUnsignedShort());

		return result;
	}

}
