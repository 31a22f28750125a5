package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results for service.savingFile. After success, cancel or error alike,
 * any waiting switch goes on with loadCache, so a failed save never leaves the switch stuck.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
     final AudioCacheService service;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String cacheFile = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
            if(cacheFile != null && cacheFile.equals(service.savingFile)) {
                service.broadcastSaved(cacheFile);
                service.saving = false;
                service.savingFile = "";

                if(service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    // loadCache clears pendingFile only when it starts the load. This also clears
                    // it when that load was skipped because the same file is already loading.
                    service.pendingFile = "";
                }
            }
        } else if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String cacheFile = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
            if(cacheFile != null && cacheFile.equals(service.savingFile)) {
                service.broadcastCancelled(cacheFile);
                service.saving = false;
                service.savingFile = "";

                if(service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String cacheFile = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
            if(cacheFile != null && cacheFile.equals(service.savingFile)) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";

                if(service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService audiocacheservice) {
        super();
        service = audiocacheservice;
    }
}
