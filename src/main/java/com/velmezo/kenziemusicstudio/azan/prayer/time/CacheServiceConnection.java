/*
 * Binds Audio148177 to AudioCacheService. On connect it stores the service, sets cacheServiceBound
 * and loads that activity's cache file. On disconnect it clears the flag and hands off to the
 * activity.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {

    final Audio148177 activity;

    CacheServiceConnection(Audio148177 audio148177) {
        this.activity = audio148177;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService; any other type
        // throws ClassCastException before the bound flag is set.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.loadCache("Audio148177_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;
        activity.handleCacheServiceDisconnected();
    }
}
