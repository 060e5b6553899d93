/*
 * Decodes a trip end summary into counts, durations, speeds, scaled distance and fuel, cumulative
 * times, critical speed figures and consumed air, read in that order.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.TripEndEvent;

public class TripEndEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		ByteReader reader = new ByteReader(buf);
		
		TripEndEvent result = new TripEndEvent();
		result.setEventType(eventId);
		
		// counts
		result.setHardAccelerationCount(reader.readUnsignedShort());
		result.setHardBreakingCount(reader.readUnsignedShort());
		result.setOverSpeedingCount(reader.readUnsignedShort());
		result.setOverSpeedingDuration(reader.readUnsignedShort());
		
		// time
		result.setTripDuration(reader.readUnsignedShort());
		result.setTripIdleTime(reader.readUnsignedShort());
		
		// speed
		result.setMaxSpeed(reader.readUnsignedByte());
		result.setAverageSpeed(reader.readUnsignedByte());
		
		double distance = reader.readUnsignedShortAsDouble();
		// Distance is divided by 10 and fuel by 1000 as doubles, so a raw 1234 gives 123.4 and a
		// raw 2500 gives 2.5.
		distance /= 10;
		result.setDistanceTravelled(distance);
		double fuelUsed = reader.readUnsignedShortAsDouble();
		fuelUsed /= 1000;
		result.setFuelConsumed(fuelUsed);
		
		// time
		result.setCumulativeRunningTime(reader.readInt());
		result.setCumulativeIdleTime(reader.readInt());
		
		// critical event
		result.setCriticalSpeedEventCounts(reader.readUnsignedShort());
		result.setCriticalSpeedDuration(reader.readUnsignedShort());

		// The division is done on the long returned by readLong, so any remainder is dropped:
		// 12345 gives 123.
		result.setConsumedAir(reader.readLong() / 100);
		
		return result;
	}

}
