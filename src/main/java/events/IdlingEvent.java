/*
 * Keeps when an idling period started and how long it lasted, set through setters and printed by
 * toString ahead of the inherited EventInfo fields.
 */
package events;

import java.util.Date;

public class IdlingEvent extends EventInfo
{
	private Date idlingStartTime;
	private int idlingDuration;

	public void setIdlingDuration(int idlingDuration)
	{
		this.idlingDuration = idlingDuration;
	}

	public void setIdlingStartTime(Date idlingStartTime)
	{
		this.idlingStartTime = idlingStartTime;
	}

	@Override
	public String toString()
	{
		return "IdlingEvent{" + "idlingStartTime=" + idlingStartTime + ", idlingDuration=" + idlingDuration + "} " + super.toString();
	}
}
