package com.velmezo.kenziemusicstudio.azan.prayer.time;

import com.actionbarsherlock.app.ActionBar;

/**
 * Action bar set-up shared by the screens.
 */
final class ActionBarHelper
{
	private ActionBarHelper()
	{
	}

	static void setDisplayOptions(final ActionBar actionBar, final boolean showTitle, final boolean useLogo)
	{
		actionBar.setDisplayShowTitleEnabled(showTitle);
		actionBar.setDisplayUseLogoEnabled(useLogo);
	}

	static void setTitle(final ActionBar actionBar, final String title)
	{
		actionBar.setTitle(title);
	}
}
