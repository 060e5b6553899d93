/*
 * Gson shape for the firmware details in a device-info reply: file name, size and version string.
 */
package com.evvivan.smartfleet.camera.safetyCam.data;

import com.google.gson.annotations.SerializedName;

public class FirmwareInfo
{
	@SerializedName("name")
	String name;

	@SerializedName("size")
	long size;

	@SerializedName("version")
	String version;
}
