/*
 * Decodes a connect/disconnect payload into an event type, time and zone offset, two version
 * strings read with length 10, a flag byte and the odometer, read in that order.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.ByteReader;
import app.telematics2.BTEventId;
import events.ConnectionEvent;
import events.EventInfo;

public class ConnectDisconnectEventParser extends EventParser {

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		
		ByteReader reader = new ByteReader(buf);
		
		ConnectionEvent result = new ConnectionEvent();
		result.setEventType(eventId);
		
		result.setConnectEventType(reader.readUnsignedByte());
		
		result.setEventTime(reader.readDate());
		result.setEventTimeZoneOffset(reader.readScaledByte());
		
		result.setFirmwareVersion(reader.readString(10));
		
		result.setConfigVersion(reader.readString(10));
		
		int eventBitMap = reader.readUnsignedByte();
		// Bit 0 of the flag byte marks the vehicle odometer as present and bit 1 marks key-on at
		// disconnect; the other bits are ignored.
		result.setVehicleOdometerFlag(reader.getBit(0, eventBitMap) == 1);
		result.setKeyOnDisconnect(reader.getBit(1, eventBitMap) == 1);
		
		result.setOdometer(reader.readInt());
		
		return result;
	}

}
