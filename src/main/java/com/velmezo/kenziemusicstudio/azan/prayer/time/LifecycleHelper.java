package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.Activity;

/**
 * Hooks every screen calls from its lifecycle methods.
 */
final class LifecycleHelper
{
	private LifecycleHelper()
	{
	}

	static void onStop(final Activity activity)
	{
	}
}
