package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receive events from the set ringtone service.
 */
public class Audio148184$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio148184 activity;

	/**
	 * Constructor.
	 *
	 * @param act The parent activity class.
	 */
	public Audio148184$SetRingtoneReceiver(Audio148184 act)
	{
		super();
		activity = act;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Registered in onStart for RINGTONE_SET and ERROR and unregistered in onStop; neither
		// result updates the activity.
		String action = intent.getAction();
		// Neither result changes the activity.
		if (!"com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.ERROR".equals(action);
		}
	}
}
