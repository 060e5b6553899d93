/*
 * Holds one summary row for the admin violation lists: a count of events grouped by vehicle, day
 * or group, plus the labels needed to draw it. The type fixed at construction decides which fields
 * feed getTitle and getSubtitle, and fields the type doesn't use may stay unset.
 */
package com.evvivan.smartfleet.ui.fragments.violation;

import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;

import org.joda.time.DateTime;

public class ViolationListItem
{
	// 1 = vehicle, 2 = date, 3 = group
	final int type;
	String date;
	int eventCount;
	String vehicleId;
	String vehicleName;
	int vehicleCount;
	int violationType;
	String groupId;
	String groupName;

	ViolationListItem(int type)
	{
		this.type = type;
	}

	String getTitle()
	{
		switch (type)
		{
			case 1:
				return vehicleName;

			case 2:
				return getDateLabel();

			case 3:
				return groupName;

			default:
				return null;
		}
	}

	/**
	 * Vehicle items show their group name, while date and group items share a pluralised count
	 * built from vehicleCount; any other type gives null.
	 */
	String getSubtitle()
	{
		switch (type)
		{
			case 1:
				return groupName;

			case 2:

			case 3:
				return BaseApplication.getAppContext().getResources()
					.getQuantityString(R.plurals.violation_vehicle_count, vehicleCount, vehicleCount);
			default:
				return null;
		}
	}

	/**
	 * A blank date gives null; otherwise the date must be parseable by DateTime.parse, and it is
	 * compared with the start of today and of yesterday before falling back to a formatted date.
	 */
	private String getDateLabel()
	{
		if (!AppUtils.isBlankString(date))
		{
			DateTime dt = DateTime.parse(date).withTimeAtStartOfDay();
			if (dt.equals(DateTime.now().withTimeAtStartOfDay()))
			{
				return "Today";
			}
			if (dt.equals(DateTime.now().minusDays(1).withTimeAtStartOfDay()))
			{
				return "Yesterday";
			}
			else
			{
				return AppUtils.formatTimestamp(dt.getMillis(), false, null);
			}
		}
		return null;
	}
}
