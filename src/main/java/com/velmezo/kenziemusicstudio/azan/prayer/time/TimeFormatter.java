package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Formats playback times for the time labels.
 */
final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/** Milliseconds as "m:ss", or "h:mm:ss" from an hour on; 0 gives "0:00". */
	static String format(final int millis)
	{
		final int seconds = millis / 1000;
		if (seconds >= 3600)
		{
			return String.format(java.util.Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
