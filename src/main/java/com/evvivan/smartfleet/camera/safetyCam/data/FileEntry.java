/*
 * Package-private Gson shape for one camera file, holding its name and size from the reply.
 */
package com.evvivan.smartfleet.camera.safetyCam.data;

import com.google.gson.annotations.SerializedName;

class FileEntry
{
	@SerializedName("name")
	String name;

	@SerializedName("size")
	long size;
}
