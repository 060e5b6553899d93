/*
 * Plain holder for one vehicle's voltage summary, filled by the selection fragment's loader.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.batteryHealth;

public class BatteryHealthVinData
{
	String vin;
	double avgVoltage;
	double lastVoltage;
	long lastTime;
	String vehicleName;
}
