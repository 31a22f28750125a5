package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Passes every state change of the service's store on to the screens as a STATUS_CHANGE broadcast.
 */
class ServiceCacheListener implements CacheListener {

    final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStateChanged(String url, CacheState state) {
        service.broadcastStatusChange(url, state);
    }
}
