/*
 * Gson-mapped envelope that the camera response classes extend. Request type, timestamp, numeric
 * status, error text and event memory come from the annotated JSON keys, and subclasses add their
 * own data payload.
 */
package com.evvivan.smartfleet.camera.safetyCam.data;

import com.google.gson.annotations.SerializedName;

public class BaseResponse
{
	@SerializedName("ReqType")
	private String reqType;

	@SerializedName("Timestamp")
	private long timestamp;

	@SerializedName("status")
	private int status;

	@SerializedName("err")
	private String err;

	@SerializedName("EventMem")
	private long eventMem;

	public String getReqType()
	{
		return reqType;
	}

	public int getStatus()
	{
		return status;
	}

	public void setReqType(final String reqType)
	{
		this.reqType = reqType;
	}

	public void setStatus(final int status)
	{
		this.status = status;
	}
}
