package app.bluetooth.parser;

import android.content.Context;

import com.evvivan.btaddon.DeviceType;

import app.bluetooth.handlers.AbstractBluetoothHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ParserManager {

	private ParserBase parser;

	/**
	 * Raw frames as byte[]. The Bluetooth callback thread adds them and the parser thread's run
	 * loop reads and removes them, so the list is synchronized. Null before start and after reset.
	 */
	static List messageQueue;

	private static ParserManager instance;

	private ParserManager() {
	}

	public static synchronized ParserManager getInstance() {
		if (instance == null) {
			instance = new ParserManager();
		}
		return instance;
	}

	/**
	 * shutdown makes the parser thread leave its loop. Clearing instance makes the next
	 * getInstance build a fresh manager.
	 */
	public void reset() {
		if (parser != null) {
			parser.shutdown();
		}
		messageQueue = null;
		instance = null;
	}

	public void start(DeviceType deviceType, Context context,
			AbstractBluetoothHandler handler) {
		// The queue must exist before the thread starts, because run reads it.
		messageQueue = Collections.synchronizedList(new ArrayList());

		parser = ParserBase.create(deviceType, context, handler);

		if (parser != null) {
			parser.start();
		}
	}

	public void enqueue(byte[] data) {
		if (parser == null) {
			return;
		}
		// wake releases the parser thread from wait().
		messageQueue.add(data);
		parser.wake();
	}

	public void halt() {
		if (parser != null) {
			// Only closes the command processor. The thread keeps running.
			parser.stopProcessing();
		}
	}
}
