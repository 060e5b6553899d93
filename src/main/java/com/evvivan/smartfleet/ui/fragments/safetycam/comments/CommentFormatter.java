/*
 * Static helpers for drawing comment cells. One tints a drawable background. One turns a name into
 * a stable colour by hashing it onto the HSV hue wheel. One builds one or two uppercase initials.
 * One renders a timestamp as a relative-time phrase taken from string resources through the
 * application context. The methods share no state and can be called in any order.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.comments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;

import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CommentFormatter {

	public static void tintDrawable(Drawable drawable, int color) {
		// Mutating first keeps the new colour from spreading to other drawables that share the
		// same constant state; drawable types other than the three handled here are left
		// untouched.
		drawable.mutate();
		if (drawable instanceof ShapeDrawable) {
			((ShapeDrawable) drawable).getPaint().setColor(color);
		} else if (drawable instanceof GradientDrawable) {
			((GradientDrawable) drawable).setColor(color);
		} else if (drawable instanceof ColorDrawable) {
			((ColorDrawable) drawable).setColor(color);
		}
	}

	public static int colorForName(String username, int saturation, int value) {
		int hash = 0;
		for (int i = 0; i < username.length(); i++) {
			// (hash << 5) - hash is hash * 31, so this is a 31-based string hash that wraps on int
			// overflow; for "ab" it gives 97 and then 97 * 31 + 98 = 3105.
			hash = username.charAt(i) + ((hash << 5) - hash);
		}
		// The remainder lies in -359..359, so Math.abs keeps the hue in 0..359 (3105 gives 225),
		// while saturation and value are percentages scaled to 0..1, so 40 becomes 0.4.
		float[] hsv = new float[] {Math.abs(hash % 360), saturation / 100f, value / 100f};
		return Color.HSVToColor(hsv);
	}

	public static String initials(String name) {
		// Handle empty input
		if (AppUtils.isNullOrEmpty(name)) {
			return "";
		}

		// Splitting on single spaces keeps the first letter of the first and last words only, so
		// "Ada Byron King" yields "AK" and a single word yields one letter.
		String[] names = name.split(" ");
		String initials = "" + names[0].charAt(0);

		if (names.length > 1) {
			// Append the first letter of the last word
			initials = initials + names[names.length - 1].charAt(0);
		}

		return initials.toUpperCase(Locale.US);
	}

	public static String relativeTime(long timestamp) {
		// Past timestamps give a positive difference and future ones a negative one; every unit
		// below is taken as a magnitude and the future flag only picks which string resource to
		// format.
		long difference = System.currentTimeMillis() - timestamp;

		long days = Math.abs(TimeUnit.MILLISECONDS.toDays(difference));
		long hour = Math.abs(TimeUnit.MILLISECONDS.toHours(difference));
		long minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(difference));
		long seconds = Math.abs(TimeUnit.MILLISECONDS.toSeconds(difference));

		boolean future = difference < 0;

		// Years use 365-day blocks and months use 30-day blocks only above 30 days, so 400 days
		// gives 1 year, 45 days gives 1 month and exactly 30 days falls through to the day branch.
		if (days >= 365) {
			long years = days / 365;
			return String.format(
					future
							? BaseApplication.getAppContext().getString(R.string.relative_time_year_future)
							: BaseApplication.getAppContext().getString(R.string.relative_time_year_past), years);
		} else if (days > 30) {
			long months = days / 30;
			return String.format(
					future
							? BaseApplication.getAppContext().getString(R.string.relative_time_month_future)
							: BaseApplication.getAppContext().getString(R.string.relative_time_month_past), months);
		} else if (days >= 1) {
			return String.format(
					future
							? BaseApplication.getAppContext().getString(R.string.relative_time_day_future)
							: BaseApplication.getAppContext().getString(R.string.relative_time_day_past), days);
		} else if (hour >= 24) {
			long hours = hour / 24;
			return String.format(
					future
							? BaseApplication.getAppContext().getString(R.string.relative_time_day_future)
							: BaseApplication.getAppContext().getString(R.string.relative_time_day_past), hours);
		} else if (hour > 1) {
			return String.format(
					future
							? BaseApplication.getAppContext().getString(R.string.relative_time_hour_future)
							: BaseApplication.getAppContext().getString(R.string.relative_time_hour_past), hour);
		} else if (minutes >= 60) {
			long hours = minutes / 60;
			return String.format(
					future
							? BaseApplication.getAppContext().getString(R.string.relative_time_hour_future)
							: BaseApplication.getAppContext().getString(R.string.relative_time_hour_past), hours);
		} else if (minutes > 1) {
			return String.format(
					future
							? BaseApplication.getAppContext().getString(R.string.relative_time_minute_future)
							: BaseApplication.getAppContext().getString(R.string.relative_time_minute_past), minutes);
		} else if (seconds >= 60) {
			long minute = seconds / 60;
			return String.format(
					future
							? BaseApplication.getAppContext().getString(R.string.relative_time_minute_future)
							: BaseApplication.getAppContext().getString(R.string.relative_time_minute_past), minute);
		} else if (seconds > 20) {
			return BaseApplication.getAppContext().getString(R.string.relative_time_seconds_ago);
		} else {
			return BaseApplication.getAppContext().getString(R.string.relative_time_now);
		}
	}
}
