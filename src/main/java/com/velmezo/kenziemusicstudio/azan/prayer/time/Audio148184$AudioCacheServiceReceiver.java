package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** A broadcast receiver for the audio cache service. */
public class Audio148184$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * Never assigned in this class. onReceive ignores every broadcast, so this reference goes
     * unused.
     */
    Audio148184 activity;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Cache events don't change the activity.
    }
}
