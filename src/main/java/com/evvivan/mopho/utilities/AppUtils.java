/*
 * Static helpers: a haversine distance in meters between two latitude/longitude points, the
 * current UTC offset in minutes, a broadcast limited to this package, a connectivity check, a
 * blank-string test, and runtime permission checks made against MophoClient.getContext().
 */
package com.evvivan.mopho.utilities;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evvivan.mopho.MophoClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AppUtils
{
		private static final double RADIUS = 6371.009;
		private static final double KM_TO_METER = 1000.0;

	public static double distanceMeters(double LAT1, double LONG1, double LAT2,
										double LONG2)
	{
		double dLat = Math.toRadians(LAT2) - Math.toRadians(LAT1);
		dLat = Math.abs(dLat);
		double dLon = Math.toRadians(LONG2 - LONG1);
		dLon = Math.abs(dLon);
		// Haversine formula; the abs calls above do not change the result, since each difference
		// enters only through a squared sine. Example: (0,0) to (0,1) gives a ≈ 7.6e-5, c ≈
		// 0.017453 rad and d ≈ 111,195 m.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
				   Math.cos(Math.toRadians(LAT1)) * Math.cos(Math.toRadians(LAT2)) *
				   Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = RADIUS * c * KM_TO_METER;

		return d;
	}

	public static int getTimeZoneOffsetMinutes()
	{
		TimeZone tz = TimeZone.getDefault();
		// getOffset at the current instant includes daylight saving; UTC+5:30 gives 19,800,000 ms,
		// then 19,800 s, then 330 minutes.
		int secondsOffset = tz.getOffset(new Date().getTime()) / 1000;
		return secondsOffset / 60;
	}

	/**
	 * Broadcast to self application.
	 */
	public static void broadcastToSelf(Context context, Intent intent)
	{
		// Setting the package limits delivery to receivers in this application.
		intent.setPackage(context.getApplicationContext().getPackageName());
		context.sendBroadcast(intent);
	}

	public static boolean isNetworkAvailable(Context contetx)
	{
		ConnectivityManager connectivityManager =
				(ConnectivityManager) contetx
						.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean result;
		try {
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			result = activeNetworkInfo != null && activeNetworkInfo.isConnected();
			FileLogger.debug("MophoUtils", "Network availability status " + result);
		}
		catch (Exception ex) {
			// Any exception, such as a missing network-state permission or a null
			// ConnectivityManager, is reported as no network.
			FileLogger.error("MophoUtils",
							 "Check network permissions " + ex);
			result = false;
		}
		return result;
	}

	/**
	 * Check if the string is null or empty.
	 *
	 * @param str
	 * 		String to check.
	 * @return true if the string is null or empty.
	 */
	public static boolean isNullOrEmpty(String str)
	{
		return str == null || "".equals(str.trim());
	}

	public static String[] filterUngrantedPermissions(String[] permissions)
	{
		if (permissions == null) {
			return null;
		}
		List<String> ungrantedPermissions = new ArrayList<>();
		// Order is kept. A null or empty entry counts as granted because hasPermissions skips it,
		// so it is dropped.
		for (String permission : permissions) {
			if (!hasPermissions(permission)) {
				ungrantedPermissions.add(permission);
			}
		}
		return ungrantedPermissions.toArray(new String[0]);
	}

	/**
	 * Check if the required permissions are present.
	 */
	public static boolean hasPermissions(String... permissions)
	{

		boolean result = true;
		// Null or empty input counts as all granted; the loop stops at the first permission that
		// is not granted.
		if (permissions == null || permissions.length == 0) {
			return result;
		}

		for (String perm : permissions) {
			if (perm != null && perm.length() != 0) {
				if (ContextCompat.checkSelfPermission(MophoClient.getContext(), perm) !=
						PackageManager.PERMISSION_GRANTED) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
}
