/*
 * Receives broadcasts for the audio list screen and takes no action on any of them.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio148177$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio148177 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// cache service events are not handled
	}
}
