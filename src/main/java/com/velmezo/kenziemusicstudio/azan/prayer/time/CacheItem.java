package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * One entry of an AudioCacheMap. progress is the playback position in ms, -1 when none is kept.
 */
final class CacheItem {

    private static final CacheItem EMPTY = new CacheItem();

    CacheState state = CacheState.NONE;
    boolean cached;
    int progress = -1;
    String filePath = "";

    /** The item given for a URL that has no entry; it is never stored in a map. */
    static CacheItem empty() {
        return EMPTY;
    }

    boolean isCached() {
        return cached;
    }

    CacheState getState() {
        return state;
    }
}
