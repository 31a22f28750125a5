package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.Context;
import android.text.format.Formatter;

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

	/** "x of y" download text: the format gets the bytes read and the total as short sizes. */
	static String formatDownloadProgress(final Context context, final long bytes, final long total, final String format)
	{
		return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, total));
	}

	/** Download text for an unknown total: the format gets the bytes read as a short size. */
	static String formatDownloaded(final Context context, final long bytes, final String format)
	{
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/** Whole kilobytes, so that a file's size fits a progress bar's int range. */
	static int toKilobytes(final long bytes)
	{
		return (int) (bytes / 1024);
	}
}
