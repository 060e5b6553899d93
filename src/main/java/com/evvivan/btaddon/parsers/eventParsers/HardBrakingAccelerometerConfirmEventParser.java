/*
 * Decodes an accelerometer-confirmed hard braking payload into initial speed, final speed and
 * maximum braking, each read as an int.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.HardBrakingWithAccelerometerEvent;

public class HardBrakingAccelerometerConfirmEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		final ByteReader reader = new ByteReader(buf);
		
		final HardBrakingWithAccelerometerEvent result = new HardBrakingWithAccelerometerEvent();
		// The type is fixed to HARD_BRAKING_ACCELEROMETER_CONFIRM. All three values are ints,
		// unlike the byte-sized ones in HardBrakingEventParser.
		result.setEventType(BTEventId.HARD_BRAKING_ACCELEROMETER_CONFIRM);
		
		result.setInitialSpeed(reader.readInt());
		
		result.setFinalSpeed(reader.readInt());
		
		result.setMaxBraking(reader.readInt());
		
		return result;
	}

}
