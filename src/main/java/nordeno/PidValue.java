/*
 * A serializable pairing of an ObdPid with its value. The value is held as a plain Object, so it
 * can be of any type.
 */
package nordeno;

import java.io.Serializable;

import app.telematics2.ObdPid;

public class PidValue implements Serializable {

	private ObdPid pid;
	private Object value;

	public PidValue(ObdPid pid, Object value) {
		this.pid = pid;
		this.value = value;
	}

	public ObdPid getPid() {
		return pid;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "PIDValue [pid=" + pid + ", val=" + value + "]";
	}
}
