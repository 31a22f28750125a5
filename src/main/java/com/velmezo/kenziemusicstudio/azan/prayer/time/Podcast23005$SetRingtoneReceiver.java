/*
 * Receives the set-ringtone service's success and error broadcasts for the list screen, which
 * registers it in onStart and unregisters it in onStop.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23005$SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Activity reference kept from the constructor; onReceive does not read it.
     */
    final Podcast23005 podcast;

    public Podcast23005$SetRingtoneReceiver(Podcast23005 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Neither result is acted on here.
        if (!"com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.ERROR".equals(action);
        }
    }
}
