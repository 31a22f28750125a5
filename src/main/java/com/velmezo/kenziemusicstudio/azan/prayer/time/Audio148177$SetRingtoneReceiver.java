/*
 * Receives the ringtone service's success and error broadcasts for the audio list screen, which
 * registers it in onStart and unregisters it in onStop, and takes no action on either result.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio148177$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio148177 activity;
	
	public Audio148177$SetRingtoneReceiver(Audio148177 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		
		// neither result needs handling here
		if ("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
