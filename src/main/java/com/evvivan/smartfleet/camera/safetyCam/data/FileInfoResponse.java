/*
 * Maps a camera reply whose data member is a JSON array, returned as a list of file info entries.
 */
package com.evvivan.smartfleet.camera.safetyCam.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FileInfoResponse extends BaseResponse
{
	@SerializedName("data")
	private List<FileInfo> files;

	public List getFiles()
	{
		return files;
	}
}
