package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up and the options every screen's menu shares. A screen is known by its index in
 * R.array.activity_000_classes, -1 for a screen not listed there.
 */
final class ActionBarHelper
{
	private ActionBarHelper()
	{
	}

	/** The index of the activity's class in R.array.activity_000_classes, -1 if it is not there. */
	static int getThemeIndex(final Activity activity)
	{
		final String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
		for (int i = 0; i < classes.length; i++)
		{
			if ((activity.getPackageName() + "." + classes[i]).equals(activity.getClass().getName()))
			{
				return i;
			}
		}
		return -1;
	}

	/** The title of the screen at the index, null when there is none. */
	static String getActivityTitle(final Activity activity, final int index)
	{
		final String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classes.length)
		{
			return null;
		}
		try
		{
			return activity.getPackageManager().getActivityInfo(new ComponentName(activity.getPackageName(),
					activity.getPackageName() + "." + classes[index]), 0).loadLabel(activity.getPackageManager()).toString();
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	/** The title of the screen at the index, or the app's name; never empty. */
	static String getAppName(final Activity activity, final int index)
	{
		final String title = getActivityTitle(activity, index);
		return title != null && title.length() > 0 ? title : activity.getString(R.string.app_name);
	}

	static void setupActionBar(final ActionBar actionBar, final boolean homeAsUp, final String title)
	{
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setTitle(title);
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

	/** The screens share the app's theme, so no screen's bar needs a style of its own. */
	static void applyTheme(final Activity activity, final ActionBar actionBar, final int index)
	{
	}

	/** Adds the options every screen offers (About). */
	static void addMenuItems(final MenuInflater inflater, final Menu menu, final boolean displayLogo)
	{
		inflater.inflate(R.menu.common_options_menu, menu);
	}

	/**
	 * Handles the shared options: About opens dialog 0, which every screen builds with
	 * AboutDialogFactory, and the home button closes the screen. False for any other item.
	 */
	static boolean handleMenuItem(final Activity activity, final MenuItem item)
	{
		if (item.getItemId() == R.id.about)
		{
			activity.showDialog(0);
			return true;
		}
		if (item.getItemId() == android.R.id.home)
		{
			activity.finish();
			return true;
		}
		return false;
	}
}
