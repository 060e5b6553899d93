/*
 * Maps a camera reply whose data object holds an array of file entries, each a name and a size,
 * under the key file.
 */
package com.evvivan.smartfleet.camera.safetyCam.data;

import com.google.gson.annotations.SerializedName;

public class FileArrayResponse extends BaseResponse
{
	@SerializedName("data")
	private FileArrayData data;

	private class FileArrayData
	{
		@SerializedName("file")
		FileEntry[] files;
	}
}
