/*
 * Holds one decoded frame from the device: channel, request/response type, command id, length
 * field and payload bytes, plus a flag saying whether the length came from a raw byte instead of
 * decimal text. DanlawParser.parseMessage fills it through the setters, and the channel handlers
 * read it back.
 */
package app.bluetooth.parser;

import java.util.Arrays;

public class BtMessage {
	private int channel;
	private int requestResponseType;
	private int messageLength;
	private int commandId;

	/**
	 * Payload after the length field's comma, without the closing ']'; stored by reference as
	 * passed in, and left null when the frame ends after the command id.
	 */
	private byte[] data;

	private boolean binaryData;
	
	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public void setBinaryData(boolean binaryData) {
		this.binaryData = binaryData;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getCommandId() {
		return commandId;
	}

	public void setCommandId(int commandId) {
		this.commandId = commandId;
	}

	public void setMessageLength(int messageLength) {
		this.messageLength = messageLength;
	}

	public byte[] getData() {
		return data;
	}

	public int getMessageLength() {
		return messageLength;
	}

	public void setRequestResponseType(int val){
		this.requestResponseType = val;
	}

	public int getRequestResponseType(){
		return this.requestResponseType;
	}

	public boolean isBinaryData() {
		return binaryData;
	}

	@Override
	public String toString() {
		return "BTMessage [channel=" + channel + ", requestResponseType="
				+ requestResponseType + ", commandId=" + commandId
				+ ", messageLength=" + messageLength + ", isBinaryData="
				+ binaryData + ", data=" + Arrays.toString(data) + "]";
	}

}
