/*
 * Maps a camera reply whose data object lists file entries, each a name and a size, under the JSON
 * key file.
 */
package com.evvivan.smartfleet.camera.safetyCam.data;

import com.google.gson.annotations.SerializedName;

public class FileEntriesResponse extends BaseResponse
{
	@SerializedName("data")
	private FileEntriesData data;

	private class FileEntriesData
	{
		@SerializedName("file")
		FileEntry[] files;
	}
}
