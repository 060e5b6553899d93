/*
 * Gson shape for one camera file listing entry, read from the fSHA, fname and fsize keys. Only the
 * name and size have getters.
 */
package com.evvivan.smartfleet.camera.safetyCam.data;

import com.google.gson.annotations.SerializedName;

public class FileInfo
{
	@SerializedName("fSHA")
	private String sha;

	@SerializedName("fname")
	private String name;

	@SerializedName("fsize")
	private long size;

	public String getName()
	{
		return name;
	}

	public long getSize()
	{
		return size;
	}
}
