/*
 * Decodes an accelerometer-confirmed hard acceleration payload into initial speed, final speed and
 * maximum acceleration, each read as an int.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.HardAccelerationWithAccelerometerEvent;

public class HardAccelerationAccelerometerConfirmEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		final ByteReader reader = new ByteReader(buf);
		
		final HardAccelerationWithAccelerometerEvent result = new HardAccelerationWithAccelerometerEvent();
		// HardAccelerationEventParser reads these three fields as unsigned bytes, but this parser
		// reads ints. The type is fixed whatever id is passed in.
		result.setEventType(BTEventId.HARD_ACCELERATION_ACCELEROMETER_CONFIRM);
		
		result.setInitialSpeed(reader.readInt());
		
		result.setFinalSpeed(reader.readInt());
		
		result.setMaxAcceleration(reader.readInt());
		
		return result;
	}

}
