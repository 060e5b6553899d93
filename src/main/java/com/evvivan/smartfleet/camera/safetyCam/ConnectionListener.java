package com.evvivan.smartfleet.camera.safetyCam;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * Wi-Fi scan and connection events of the SafetyCam, from SafetyCamConnectionManager.
 */
public interface ConnectionListener
{
	void onScanStarted();

	void onScanResults(List<ScanResult> results);

	void onScanFailed();

	void onConnected(WifiInfo connectedWifi);

	void onDisconnected(WifiInfo connectedWifi);

	void onConnectionError(String message);
}
