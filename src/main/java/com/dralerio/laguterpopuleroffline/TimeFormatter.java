package com.dralerio.laguterpopuleroffline;

/**
 * Formats a playback time in milliseconds as "m:ss", e.g. 61000 gives "1:01".
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	public static String format(int milliseconds)
	{
		// Fractions of a second are dropped, and minutes never roll into hours: 3600000 gives
		// "60:00".
		int seconds = milliseconds / 1000;
		int remainder = seconds % 60;

		return((seconds / 60) + (remainder < 10 ? ":0" : ":") + remainder);
	}
}
