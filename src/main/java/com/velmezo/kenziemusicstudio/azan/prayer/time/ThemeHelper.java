package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.Activity;

/**
 * Called at the end of onCreate. Every screen takes its theme from the manifest, so there is
 * nothing more to apply at run time.
 */
final class ThemeHelper
{
	private ThemeHelper()
	{
	}

	static void apply(final Activity activity)
	{
	}
}
