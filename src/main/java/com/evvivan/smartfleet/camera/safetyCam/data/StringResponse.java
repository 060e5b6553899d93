/*
 * Maps a camera reply whose data member is a single string, exposed through getData.
 */
package com.evvivan.smartfleet.camera.safetyCam.data;

import com.google.gson.annotations.SerializedName;

public class StringResponse extends BaseResponse
{
	@SerializedName("data")
	private String data;

	public String getData()
	{
		return data;
	}
}
