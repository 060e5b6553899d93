/*
 * Carries one status record that Gson fills from JSON, each field bound to the key in its
 * @SerializedName annotation; the class has no setters, so values arrive only through
 * deserialization.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.annotations.SerializedName;

public class SSDtcStatus implements EscapeObfuscation
{
	@SerializedName("code")
	private String code;

	@SerializedName("description")
	private String description;

	@SerializedName("detailedDescription")
	private String detailedDescription;

	/**
	 * Boxed Long and Integer fields stay null when the JSON omits their key, so callers of the
	 * getters must check for null before unboxing.
	 */
	@SerializedName("dateTime")
	private Long dateTime;

	@SerializedName("severityLevel")
	private Integer severityLevel;

	@SerializedName("repairImportance")
	private Integer repairImportance;

	public String getCode()
	{
		return code;
	}

	public Long getDateTime()
	{
		return dateTime;
	}

	public String getDescription()
	{
		return description;
	}

	public Integer getRepairImportance()
	{
		return repairImportance;
	}

	public Integer getSeverityLevel()
	{
		return severityLevel;
	}
}
