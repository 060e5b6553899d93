/*
 * Gathers a MIL status report: the status code, DTC count, MIL distance and time, code-clear
 * distance and time, and trip distance and device trip time. Setters fill each field, and toString
 * lists them before the inherited EventInfo text.
 */
package events;

public class MilEvent extends EventInfo
{
	private int milStatus;
	private int dtcCount;
	private int milDistance;
	private int codeClearDistance;
	/**
	 * Trip distance and device trip time are doubles while the other distances and times are ints,
	 * so only these two keep fractional values.
	 */
	private double tripDistance;
	private int milTime;
	private int codeClearTime;
	private double deviceTripTime;

	public void setCodeClearDistance(int codeClearDistance)
	{
		this.codeClearDistance = codeClearDistance;
	}

	public void setCodeClearTime(int codeClearTime)
	{
		this.codeClearTime = codeClearTime;
	}

	public void setDeviceTripTime(double deviceTripTime)
	{
		this.deviceTripTime = deviceTripTime;
	}

	public void setDtcCount(int dtcCount)
	{
		this.dtcCount = dtcCount;
	}

	public void setMilDistance(int milDistance)
	{
		this.milDistance = milDistance;
	}

	public void setMilStatus(int milStatus)
	{
		this.milStatus = milStatus;
	}

	public void setMilTime(int milTime)
	{
		this.milTime = milTime;
	}

	public void setTripDistance(double tripDistance)
	{
		this.tripDistance = tripDistance;
	}

	@Override
	public String toString()
	{
		return "MILEvent{" + "milStatus=" + milStatus + ", dtcCount=" + dtcCount + ", milDistance=" + milDistance + ", codeClearDistance=" + codeClearDistance + ", tripDistance=" + tripDistance + ", milTime=" +
			   milTime + ", codeClearTime=" + codeClearTime + ", deviceTripTime=" + deviceTripTime + "} " + super.toString();
	}
}
