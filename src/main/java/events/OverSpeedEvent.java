/*
 * Records an overspeed episode: start location, time and odometer, duration, peak and average
 * speed, distance and a type code. Every value comes in through a setter and goes out only through
 * toString, which adds the inherited EventInfo description.
 */
package events;

import java.util.Date;

import nordeno.LatLong;

public class OverSpeedEvent extends EventInfo
{
	private LatLong startLocation;

	/**
	 * The type defaults to 1 until setOverSpeedType replaces it, and toString prints it as a
	 * number through the int cast.
	 */
	private byte overSpeedType = 1;
	private Date startTime;

	private int startOdometer;

	private int overSpeedingDuration;

	private int peakSpeed;

	private int averageSpeed;

	/**
	 * Distance is a double while the speeds and duration are ints.
	 */
	private double distance;

	public void setAverageSpeed(int averageSpeed)
	{
		this.averageSpeed = averageSpeed;
	}

	public void setDistance(double distance)
	{
		this.distance = distance;
	}

	public void setOverSpeedType(byte overSpeedType)
	{
		this.overSpeedType = overSpeedType;
	}

	public void setOverSpeedingDuration(int overSpeedingDuration)
	{
		this.overSpeedingDuration = overSpeedingDuration;
	}

	public void setPeakSpeed(int peakSpeed)
	{
		this.peakSpeed = peakSpeed;
	}

	public void setStartLocation(LatLong startLocation)
	{
		this.startLocation = startLocation;
	}

	public void setStartOdometer(int startOdometer)
	{
		this.startOdometer = startOdometer;
	}

	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}

	@Override
	public String toString()
	{
		return "OverSpeedEvent{" + "startLocation=" + startLocation + ", startTime=" + startTime + ", startOdometer=" + startOdometer + ", overSpeedingDuration=" + overSpeedingDuration + ", peakSpeed=" +
			   peakSpeed + ", averageSpeed=" + averageSpeed + ", distance=" + distance + ", overSpeedType=" + (int) overSpeedType + "} " + super.toString();
	}
}
