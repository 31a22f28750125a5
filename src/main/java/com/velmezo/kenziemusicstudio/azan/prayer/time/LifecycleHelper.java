package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

/**
 * Hooks every screen calls from its lifecycle methods. The screens keep all their own state, so
 * only runWhenReady has work to do: it runs a task once the current main-thread work is done.
 */
final class LifecycleHelper
{
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private LifecycleHelper()
	{
	}

	static void onCreate(final Activity activity, final LinearLayout contentLayout)
	{
	}

	static void onStart(final Activity activity)
	{
	}

	static void onResume(final Activity activity)
	{
	}

	static void onPause(final Activity activity)
	{
	}

	static void onStop(final Activity activity)
	{
	}

	static void onDestroy(final Activity activity)
	{
	}

	static void onRestart()
	{
	}

	static void onBackPressed(final Activity activity)
	{
	}

	static void runWhenReady(final Activity activity, final Runnable task)
	{
		handler.post(task);
	}
}
