/*
 * Gson shape holding a single file name read from the JSON key name.
 */
package com.evvivan.smartfleet.camera.safetyCam.data;

import com.google.gson.annotations.SerializedName;

public class FileName
{
	@SerializedName("name")
	String name;
}
