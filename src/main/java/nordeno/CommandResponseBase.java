/*
 * A serializable result of a command sent on a channel. Channel type and command id are fixed at
 * construction. The success flag and the NRC error can change later, and the error is translated
 * from a raw code through BleUtils.
 */
package nordeno;

import java.io.Serializable;

import app.telematics2.BTNrcError;
import app.binary.BleUtils;

public class CommandResponseBase implements Serializable {

	/**
	 * Stays null until updateNrcCode is called.
	 */
	private BTNrcError nrcCode;
	private final int channelType;
	private final int commandId;
	private boolean successResponse;

	public CommandResponseBase(int channelType, int commandId, boolean successResponse) {
		this.channelType = channelType;
		this.commandId = commandId;
		this.successResponse = successResponse;
	}

	public int getChannelType() {
		return channelType;
	}

	public int getCommandId() {
		return commandId;
	}

	public BTNrcError getNrcCode() {
		return nrcCode;
	}

	public boolean isSuccessResponse() {
		return successResponse;
	}

	public void updateNrcCode(int nrc) {
		// The raw code is translated together with this response's channel type, and only the
		// translated error is kept.
		this.nrcCode = BleUtils.getNrcError(channelType, nrc);
	}

	public void setSuccessResponse(boolean successResponse) {
		this.successResponse = successResponse;
	}

	@Override
	public String toString() {
		return "CommandResponseBase [channelType=" + channelType + ", commandId=" + commandId + ", isSuccessResponse=" + successResponse + ", nrcCode=" + nrcCode + "]";
	}
}
