/*
 * Maps a camera reply whose data object carries a numeric time value, alongside the envelope
 * fields.
 */
package com.evvivan.smartfleet.camera.safetyCam.data;

import com.google.gson.annotations.SerializedName;

public class TimeResponse extends BaseResponse
{
	@SerializedName("data")
	private TimeData data;

	private class TimeData
	{
		@SerializedName("time")
		long time;
	}
}
