package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * The listener of a freshly loaded map: the same broadcasts, reached through the loader receiver's
 * service.
 */
final class LoaderCacheListener extends ServiceCacheListener {

    LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
