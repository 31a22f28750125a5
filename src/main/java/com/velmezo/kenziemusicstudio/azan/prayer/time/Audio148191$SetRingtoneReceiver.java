/*
 * Receives the ringtone service's result broadcasts for the player screen, which registers it in
 * onStart and unregisters it in onStop; it tells the ringtone-set and error actions apart but
 * takes no action on either.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio148191$SetRingtoneReceiver

	extends BroadcastReceiver {
	
    final Audio148191 activity;
    
    public Audio148191$SetRingtoneReceiver(Audio148191 activity) {
    	
        this.activity = activity;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        
        if ("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.RINGTONE_SET".equals(action)) {

	    } else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.ERROR".equals(action)) {

	    }
	}
}
