/*
 * Gson shape describing an available update: download path and name for the config file, and
 * download path, version and release time for the firmware. The release time is read but has no
 * getter.
 */
package com.evvivan.smartfleet.camera.safetyCam.data;

import com.google.gson.annotations.SerializedName;

public class FirmwareUpdateInfo
{
	@SerializedName("cfgDownloadPath")
	private String cfgDownloadPath;

	@SerializedName("cfgName")
	private String cfgName;

	@SerializedName("fwDownloadPath")
	private String fwDownloadPath;

	@SerializedName("fwReleaseDate")
	private long fwReleaseDate;

	@SerializedName("fwVersion")
	private String fwVersion;

	public String getCfgDownloadPath()
	{
		return cfgDownloadPath;
	}

	public String getCfgName()
	{
		return cfgName;
	}

	public String getFwDownloadPath()
	{
		return fwDownloadPath;
	}

	public String getFwVersion()
	{
		return fwVersion;
	}
}
