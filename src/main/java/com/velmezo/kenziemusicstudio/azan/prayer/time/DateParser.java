package com.velmezo.kenziemusicstudio.azan.prayer.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates podcast feeds give their episodes, in the RFC 822 form of RSS, such as
 * "Mon, 07 Dec 2026 05:00:00 +0000".
 */
final class DateParser
{
	private DateParser()
	{
	}

	/** The date, or null when the text is not such a date. */
	static Date parse(final String text)
	{
		try
		{
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text);
		}
		catch (final ParseException e)
		{
			return null;
		}
	}
}
