/*
 * Decodes the first plug-in payload: a VIN read with length 18, two version strings read with
 * length 8, a flag byte and the odometer, in that order.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.EventInfo;
import events.FirstPluginEvent;

public class FirstPluginEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		ByteReader reader = new ByteReader(buf);
		
		FirstPluginEvent result = new FirstPluginEvent();
		result.setEventType(BTEventId.FIRST_PLUGIN);
		
		result.setVin(reader.readString(18));
		
		result.setFirmwareVersion(reader.readString(8));
		result.setCfgVersion(reader.readString(8));
		
		int bitmap = reader.readUnsignedByte();
		// Only bit 0 of the flag byte is used, and any nonzero result counts as the vehicle
		// odometer being present.
		result.setVehicleOdometerFlag(reader.getBit(0, bitmap) != 0);
		
		result.setOdometer(reader.readInt());

		return result;
	}

}
