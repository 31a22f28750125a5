package com.velmezo.kenziemusicstudio.azan.prayer.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds, which are RFC 822 dates such as
 * "Mon, 07 Dec 2026 05:00:00 +0000".
 */
final class DateParser
{
	private DateParser()
	{
	}

	/** The date, or null when the text is not such a date. */
	static Date parse(final String date)
	{
		try
		{
			// A new format each call: SimpleDateFormat is not safe to share between threads.
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(date);
		}
		catch (final ParseException e)
		{
			return null;
		}
	}
}
