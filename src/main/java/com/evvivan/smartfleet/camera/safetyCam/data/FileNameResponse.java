/*
 * Maps a camera reply whose data object carries exactly one file name.
 */
package com.evvivan.smartfleet.camera.safetyCam.data;

import com.google.gson.annotations.SerializedName;

public class FileNameResponse extends BaseResponse
{
	@SerializedName("data")
	private FileName file;
}
