/*
 * Follows the same connect and disconnect flow as CacheServiceConnection, but for Audio148184,
 * which keeps the service in a field named cacheService.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {

    final Audio148184 activity;

    CacheServiceConnection2(Audio148184 audio148184) {
        this.activity = audio148184;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        // Loads Audio148184's own cache file, separate from Audio148177's. cacheServiceBound
        // follows this connection and is cleared on disconnect.
        activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.cacheServiceBound = true;
        activity.cacheService.loadCache("Audio148184_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // The flag is cleared before the activity's handler runs, so the handler already sees the
        // connection as gone.
        activity.cacheServiceBound = false;
        activity.handleCacheServiceDisconnected();
    }
}
