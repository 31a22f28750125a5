package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task over and over on the main thread, every half second, between start and stop; the
 * screens use it to blink the time label while paused.
 */
final class LoadingIndicator implements Runnable
{
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	LoadingIndicator(final Runnable task)
	{
		this.task = task;
	}

	void start()
	{
		if (!this.running)
		{
			this.running = true;
			this.handler.postDelayed(this, INTERVAL_MILLIS);
		}
	}

	void stop()
	{
		this.running = false;
		this.handler.removeCallbacks(this);
	}

	@Override
	public void run()
	{
		if (this.running)
		{
			this.task.run();
			this.handler.postDelayed(this, INTERVAL_MILLIS);
		}
	}
}
