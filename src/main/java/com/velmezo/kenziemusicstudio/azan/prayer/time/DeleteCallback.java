package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Outcome of deleteCachedFile's background delete. A deleted file leaves the entry uncached and
 * READY, as deleteCachedFile does for a file already gone, and is announced as DELETED.
 */
final class DeleteCallback {

    private final AudioCacheService service;
    private final String url;
    private final String path;

    DeleteCallback(AudioCacheService service, String url, String path) {
        this.service = service;
        this.url = url;
        this.path = path;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            service.setCached(url, false);
            service.setState(url, CacheState.READY);
            service.broadcastDeleted(url, path);
        } else {
            service.broadcastErrorMessage(url, "could not delete " + path);
        }
    }
}
