package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.Activity;

/**
 * Gives a screen's title for its action bar.
 */
final class TitleHelper
{
	/** The screen's title from the manifest; the view name ("list") is the same for every screen. */
	String getTitle(final Activity activity, final String view)
	{
		return activity.getTitle().toString();
	}
}
