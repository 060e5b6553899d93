/*
 * Carries one JBus trip data sample: a protocol id, a parameter list with its count, and GPS data
 * with position, accuracy, time, course, satellite count and hdop. Getters expose the protocol id,
 * count and list so callers can read the parameter data back. The count is set on its own and is
 * not derived from the list's size.
 */
package events;

import java.util.Date;
import java.util.List;

public class JBusTripDataEvent extends EventInfo
{
	private int protocolId;
	private int spnCount;
	private List spnList;
	
	/**
	 * The GPS values are boxed types, so each stays null until its setter runs, and toString then
	 * prints "null" for it rather than a zero.
	 */
	private Double latitude;
	private Double longitude;
	private Double gpsAccuracy;
	private Date gpsFixTime;
	private Double cog;
	private Integer satelliteCount;
	private Double hdop;

	public int getProtocolId()
	{
		return protocolId;
	}

	public int getSpnCount()
	{
		return spnCount;
	}

	public List getSpnList()
	{
		return spnList;
	}

	public void setCog(double cog)
	{
		this.cog = cog;
	}

	public void setGpsAccuracy(double gpsAccuracy)
	{
		this.gpsAccuracy = gpsAccuracy;
	}

	public void setGpsFixTime(Date gpsFixTime)
	{
		this.gpsFixTime = gpsFixTime;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public void setProtocolId(int protocolId)
	{
		this.protocolId = protocolId;
	}

	@Override
	public String toString()
	{
		return "JBusTripDataEvent{" + "protocolId=" + protocolId + ", spnCount=" + spnCount + ", spnList=" + spnList + ", latitude=" + latitude + ", longitude=" + longitude + ", gpsAccuracy=" + gpsAccuracy +
			   ", gpsFixTime=" + gpsFixTime + ", satelliteCount=" + satelliteCount + ", cog=" + cog + ", hdop=" + hdop + "} " + super.toString();
	}

	public void setSatelliteCount(int satelliteCount)
	{
		this.satelliteCount = satelliteCount;
	}

	public void setSpnCount(int spnCount)
	{
		this.spnCount = spnCount;
	}

	public void setSpnList(List spnList)
	{
		this.spnList = spnList;
	}
}
