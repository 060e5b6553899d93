/*
 * Holds the initial speed, final speed and peak braking of a hard braking event under its own type
 * and toString label, separate from HardBrakingEvent though the fields match.
 */
package events;

public class HardBrakingWithAccelerometerEvent extends EventInfo
{
	private int initialSpeed;
	private int finalSpeed;
	private int maxBraking;

	public void setInitialSpeed(int initialSpeed)
	{
		this.initialSpeed = initialSpeed;
	}

	public void setFinalSpeed(int finalSpeed)
	{
		this.finalSpeed = finalSpeed;
	}

	public void setMaxBraking(int maxBraking)
	{
		this.maxBraking = maxBraking;
	}

	@Override
	public String toString()
	{
		return "HardBrakingWithAccelerometer{" + "initialSpeed=" + initialSpeed + ", finalSpeed=" + finalSpeed + ", maxBraking=" + maxBraking + "} " + super.toString();
	}
}
