/*
 * Holds a JBus trip start's VIN and start counter, set through setters; toString reports the VIN
 * and the inherited fields.
 */
package events;

public class JBusTripStartEvent extends EventInfo
{
	private String vin;

	private int startCounter;

	public void setStartCounter(int startCounter)
	{
		this.startCounter = startCounter;
	}

	public void setVin(String vin)
	{
		this.vin = vin;
	}

	@Override
	public String toString()
	{
		return "JBusTripStartEvent{" + "vin='" + vin + '\'' + "} " + super.toString();
	}
}
