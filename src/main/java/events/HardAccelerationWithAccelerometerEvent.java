/*
 * Stores the initial speed, final speed and peak acceleration of a hard acceleration, like
 * HardAccelerationEvent, but as a separate type whose toString label tells the two apart.
 */
package events;

public class HardAccelerationWithAccelerometerEvent extends EventInfo
{
	private int initialSpeed;
	private int finalSpeed;
	private int maxAcceleration;

	public void setInitialSpeed(int initialSpeed)
	{
		this.initialSpeed = initialSpeed;
	}

	public void setFinalSpeed(int finalSpeed)
	{
		this.finalSpeed = finalSpeed;
	}

	public void setMaxAcceleration(int maxAcceleration)
	{
		this.maxAcceleration = maxAcceleration;
	}

	@Override
	public String toString()
	{
		return "HardAccelerationWithAccelerometer{" + "initialSpeed=" + initialSpeed + ", finalSpeed=" + finalSpeed + ", maxAcceleration=" + maxAcceleration + "} " + super.toString();
	}
}
