/*
 * Receives the cache service's broadcasts for the player screen; it keeps a reference to that
 * screen but acts on nothing it receives.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio148191$AudioCacheServiceReceiver

    extends BroadcastReceiver {

    Audio148191 activity;
    
	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here.
	}
}
