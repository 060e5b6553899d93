package com.evvivan.smartfleet.camera.safetyCam;

import android.net.Uri;

import com.evvivan.smartfleet.camera.safetyCam.data.FileInfo;

/**
 * One file fetched from the camera with a FILE_TRANSFER request: the camera file, the local path it
 * is written to (below Android Q) and the MediaStore Uri it is written to (from Android Q).
 */
public class FileTransfer
{
	private FileInfo file;

	private String name;

	private Uri uri;

	public FileInfo getFile()
	{
		return file;
	}

	public void setFile(final FileInfo file)
	{
		this.file = file;
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public Uri getUri()
	{
		return uri;
	}

	public void setUri(final Uri uri)
	{
		this.uri = uri;
	}
}
