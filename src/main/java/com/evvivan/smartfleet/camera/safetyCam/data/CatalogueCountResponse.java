/*
 * Maps a camera reply whose data object carries a catalogue count, on top of the shared envelope
 * fields.
 */
package com.evvivan.smartfleet.camera.safetyCam.data;

import com.google.gson.annotations.SerializedName;

public class CatalogueCountResponse extends BaseResponse
{
	@SerializedName("data")
	private CatalogueData data;

	private class CatalogueData
	{
		@SerializedName("catalogueCount")
		int catalogueCount;
	}
}
