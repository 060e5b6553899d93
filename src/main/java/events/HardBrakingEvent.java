/*
 * Stores a hard braking event's starting and ending speed and its peak braking value, set through
 * setters; toString prints them followed by the inherited EventInfo text.
 */
package events;

public class HardBrakingEvent extends EventInfo
{
	private int initialSpeed;
	private int finalSpeed;
	private int maxBreaking;

	public void setInitialSpeed(int initialSpeed)
	{
		this.initialSpeed = initialSpeed;
	}

	public void setFinalSpeed(int finalSpeed)
	{
		this.finalSpeed = finalSpeed;
	}

	public void setMaxBreaking(int maxBreaking)
	{
		this.maxBreaking = maxBreaking;
	}

	@Override
	public String toString()
	{
		return "HardBreakingEvent{" + "initialSpeed=" + initialSpeed + ", finalSpeed=" + finalSpeed + ", maxBreaking=" + maxBreaking + "} " + super.toString();
	}
}
