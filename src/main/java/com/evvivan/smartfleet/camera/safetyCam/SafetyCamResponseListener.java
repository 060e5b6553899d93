package com.evvivan.smartfleet.camera.safetyCam;

import com.evvivan.smartfleet.camera.safetyCam.data.BaseResponse;
import com.google.gson.JsonObject;

/**
 * Replies of the SafetyCam to the commands sent through SafetyCamConnectionManager.
 */
public interface SafetyCamResponseListener
{
	/**
	 * @param response the parsed reply (its ReqType names the command), or null when the reply could not be read
	 */
	void onResponseReceived(BaseResponse response);

	void onError(String reqType, JsonObject request, Exception e);

	void onFileError(FileTransfer transfer, Exception e);
}
