/*
 * Describes a device fault through numeric id, group, type and recovery action codes plus a list
 * of extra fault information. Setters fill the fields, and toString prints them before the
 * inherited text, showing the list through the list's own toString.
 */
package events;

import java.util.List;

public class HealthEvent extends EventInfo
{

	private int faultRecoveryAction;
	private int faultId;
	private int faultGroup;
	private List faultInformation;
	private int faultType;

	public void setFaultGroup(int faultGroup)
	{
		this.faultGroup = faultGroup;
	}

	public void setFaultId(int faultId)
	{
		this.faultId = faultId;
	}

	public void setFaultInformation(List faultInformation)
	{
		// The list is kept by reference, so later changes the caller makes to it show up in
		// toString.
		this.faultInformation = faultInformation;
	}

	public void setFaultRecoveryAction(int faultRecoveryAction)
	{
		this.faultRecoveryAction = faultRecoveryAction;
	}

	public void setFaultType(int faultType)
	{
		this.faultType = faultType;
	}

	@Override
	public String toString()
	{
		return "HealthEvent{" + "faultId=" + faultId + ", faultGroup=" + faultGroup + ", faultRecoveryAction=" + faultRecoveryAction + ", faultType=" + faultType + ", faultInformation=" + faultInformation + "} " +
			   super.toString();
	}
}
