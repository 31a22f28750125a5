package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results. Results for any file other than service.loadingFile are
 * treated as stale and dropped.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String cacheFile = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
            if(cacheFile != null && cacheFile.equals(service.loadingFile)) {
                service.loadedCacheFile = cacheFile;
                // The loaded map replaces the store entirely, and the previous map with its
                // listener is discarded.
                service.cacheStore = (AudioCacheMap)intent.getParcelableExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUDIO_CACHE");

                if(cacheFile.equals(service.pendingFile)) {
                    service.pendingFile = "";
                }

                // The new map needs its own listener, because the one set in onCreate belonged to
                // the replaced map.
                service.cacheStore.setListener(new LoaderCacheListener(this));
                service.broadcastLoaded(cacheFile);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String cacheFile = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
            if(cacheFile != null && cacheFile.equals(service.loadingFile)) {
                service.broadcastCancelled(cacheFile);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String cacheFile = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
            if(cacheFile != null && cacheFile.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService audiocacheservice) {
        super();
        service = audiocacheservice;
    }
}
