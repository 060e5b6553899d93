/*
 * A command response that collects PidValue entries in a list created on demand. The pid id given
 * to the constructor is stored as the base class's command id.
 */
package nordeno;

import java.util.ArrayList;

public class PidCommandResponse extends CommandResponseBase {

	/**
	 * Stays null until the first addValue, so getValues returns null rather than an empty list
	 * when no value was added.
	 */
	private ArrayList values = null;

	public PidCommandResponse(int channelType, int pidId, boolean successResponse) {
		super(channelType, pidId, successResponse);
	}

	public void addValue(PidValue pidVal) {
		if(values == null) {
			values = new ArrayList();
		}

		values.add(pidVal);
	}

	public ArrayList getValues() {
		return values;
	}

	@Override
	public String toString() {
		// Prints only the values, not the inherited channel, command or error fields.
		return "PIDCommandResponse [values=" + values + "]";
	}
}
