/*
 * Records a hard acceleration as the speed before and after it plus the peak acceleration, all
 * plain ints set through setters and reported by toString together with the inherited fields.
 */
package events;

public class HardAccelerationEvent extends EventInfo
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
		return "HardAccelerationEvent{" + "initialSpeed=" + initialSpeed + ", finalSpeed=" + finalSpeed + ", maxAcceleration=" + maxAcceleration + "} " + super.toString();
	}
}
