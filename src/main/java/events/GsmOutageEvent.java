/*
 * Carries the details of a GSM outage: where and when it began, the odometer reading at its start,
 * and how far and how long it lasted. Values are set one by one through setters and are read back
 * only through toString, which appends the inherited description.
 */
package events;

import java.util.Date;

import nordeno.LatLong;

public class GsmOutageEvent extends EventInfo
{
	private LatLong startLocation;
	private Date startTime;
	private int startOdometer;
	private int outageDistance;
	private int outageDuration;

	public void setStartLocation(LatLong startLocation)
	{
		this.startLocation = startLocation;
	}

	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}

	public void setStartOdometer(int startOdometer)
	{
		this.startOdometer = startOdometer;
	}

	public void setOutageDistance(int outageDistance)
	{
		this.outageDistance = outageDistance;
	}

	public void setOutageDuration(int outageDuration)
	{
		this.outageDuration = outageDuration;
	}

	@Override
	public String toString()
	{
		return "GSMOutageEvent{" + "startLocation=" + startLocation + ", startTime=" + startTime + ", startOdometer=" + startOdometer + ", outageDistance=" + outageDistance + ", outageDuration=" + outageDuration + "} " +
			   super.toString();
	}
}
