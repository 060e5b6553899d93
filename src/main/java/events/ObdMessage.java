/*
 * Carries one OBD reading as a PID, a data type, a declared size and the raw bytes.
 */
package events;

import java.util.Arrays;

public class ObdMessage extends EventInfo
{
	private int pid;

	private int dataType;

	private int dataSize;

	private byte[] data;

	public int getDataSize()
	{
		return dataSize;
	}

	/**
	 * Keeps the array by reference; toString prints its elements through Arrays.toString, or null
	 * when unset.
	 */
	public void setData(byte[] data)
	{
		this.data = data;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public void setPid(int pid)
	{
		this.pid = pid;
	}

	@Override
	public String toString()
	{
		return "OBDMessage{" + "PID=" + pid + ", dataType=" + dataType + ", dataSize=" + dataSize + ", data=" + Arrays.toString(data) + "} " + super.toString();
	}
}
