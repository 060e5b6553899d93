/*
 * Holds a geofence event's fence type and name, filled through setters, and prints them ahead of
 * whatever EventInfo's own toString reports.
 */
package events;

import app.telematics2.GeoFenceType;

public class GeoFenceEvent extends EventInfo
{
	private GeoFenceType geoFenceType;

	private String fenceName;

	public void setFenceName(String fenceName)
	{
		this.fenceName = fenceName;
	}

	public void setGeoFenceType(GeoFenceType geoFenceType)
	{
		this.geoFenceType = geoFenceType;
	}

	@Override
	public String toString()
	{
		return "GeoFenceEvent{" + "geoFenceType=" + geoFenceType + ", fenceName='" + fenceName + '\'' + "} " + super.toString();
	}
}
