/*
 * Binds an Audio148191 screen to its AudioCacheService. On connect it stores the service, sets
 * cacheBound and loads the screen's cache file. On disconnect it clears cacheBound and lets the
 * screen handle the loss.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final Audio148191 audioPlayer;

    CacheServiceConnection3(Audio148191 player) {
        audioPlayer = player;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        audioPlayer.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        audioPlayer.cacheBound = true;
        // The cache file is loaded on every connect, right after the service is stored.
        audioPlayer.audioCacheService.loadCache("Audio148191_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        audioPlayer.cacheBound = false;
        Audio148191.handleCacheServiceDisconnected(audioPlayer);
    }
}
