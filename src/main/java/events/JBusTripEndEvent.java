/*
 * Holds three flags for a JBus trip end: whether the odometer is a cumulative distance, whether
 * the unit is miles, and the stored GPS flag. All three start false, and toString prints them with
 * the inherited text.
 */
package events;

public class JBusTripEndEvent extends EventInfo
{
	private boolean isOdoCumulativeDistance = false;

	private boolean isUnitMiles = false;

	private boolean isStoredGps = false;

	public void setOdoCumulativeDistance(boolean odoCumulativeDistance)
	{
		isOdoCumulativeDistance = odoCumulativeDistance;
	}

	public void setStoredGps(boolean storedGps)
	{
		isStoredGps = storedGps;
	}

	public void setUnitMiles(boolean unitMiles)
	{
		isUnitMiles = unitMiles;
	}

	@Override
	public String toString()
	{
		return "JBusTripEndEvent{" + "isOdoCumulativeDistance=" + isOdoCumulativeDistance + ", isStoredGps=" + isStoredGps + ", isUnitMiles=" + isUnitMiles + "} " + super.toString();
	}
}
