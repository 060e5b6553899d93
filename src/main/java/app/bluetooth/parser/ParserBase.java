/*
 * Base for a parser thread: create returns a DanlawParser for the DANLAW device type and null for
 * any other, and shutdown stops processing, sets running to true as the stop flag and wakes a
 * thread waiting on this object's monitor.
 */
package app.bluetooth.parser;

import android.content.Context;

import com.evvivan.btaddon.DeviceType;

import app.bluetooth.handlers.AbstractBluetoothHandler;
import app.bluetooth.handlers.DanlawBleHandler;
import app.binary.BleLog;

abstract class ParserBase extends Thread {

	protected boolean running;
	protected Context context;

	protected ParserBase(Context ctx) {
		this.context = ctx;
	}

	public static ParserBase create(DeviceType deviceType, Context ctx,
			AbstractBluetoothHandler handler) {
		ParserBase parser = null;
		if (deviceType == DeviceType.DANLAW) {
			parser = new DanlawParser(ctx, (DanlawBleHandler) handler);
		}
		return parser;
	}

	public abstract void stopProcessing();

	public void shutdown() {
		BleLog.debug("ParserBase", "Cleanup called.");
		stopProcessing();
		running = true;
		wake();
	}

	public void wake() {
		synchronized (this) {
			notifyAll();
		}
	}
}
