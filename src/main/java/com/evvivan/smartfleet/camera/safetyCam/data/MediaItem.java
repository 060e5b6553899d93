/*
 * Plain holder that pairs a media Uri and display name with its camera file info. It inherits the
 * response envelope fields, but its own fields carry no Gson key annotations.
 */
package com.evvivan.smartfleet.camera.safetyCam.data;

import android.net.Uri;

public class MediaItem extends BaseResponse
{
	private Uri      uri;
	private String   name;
	private FileInfo file;

	public FileInfo getFile()
	{
		return file;
	}

	public String getName()
	{
		return name;
	}

	public Uri getUri()
	{
		return uri;
	}

	public void setFile(final FileInfo file)
	{
		this.file = file;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public void setUri(final Uri uri)
	{
		this.uri = uri;
	}
}
