package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Copies FileDownloader progress into the cache store and re-broadcasts it under this service's
 * own actions. URLs that the store does not contain are ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && service.cacheStore.contains(fromUri)) {
                String toPath = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TO_PATH");
                service.cacheStore.setState(fromUri, CacheState.DOWNLOADING);
                service.broadcastDownloading(fromUri, toPath);
            }
        }

        // This is a separate if rather than an else-if, but an intent has exactly one action, so
        // only one branch can run.
        if("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && service.cacheStore.contains(fromUri)) {
                String toPath = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TO_PATH");
                // Once marked cached, a later download() without overwrite finds the entry and
                // skips the network while the file still exists.
                service.cacheStore.setCached(fromUri, true);
                service.cacheStore.setState(fromUri, CacheState.DOWNLOADED);

                boolean autoplay = intent.getBooleanExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUri, toPath, autoplay);
            }
        } else if("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && service.cacheStore.contains(fromUri)) {
                // A cancelled download only updates its state, and no broadcast is sent to clients
                // for it.
                service.cacheStore.setState(fromUri, CacheState.CANCELLED);
            }
        } else if("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && service.cacheStore.contains(fromUri)) {
                service.cacheStore.setState(fromUri, CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.ERROR_MESSAGE");
                // Without a message, a generic error carrying an empty FILE is sent.
                if(errorMessage != null && errorMessage.length() > 0) {
                    service.broadcastErrorMessage(fromUri, errorMessage);
                } else {
                    service.broadcastError();
                }
            }
        }
    }

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService audiocacheservice) {
        super();
        service = audiocacheservice;
    }
}
