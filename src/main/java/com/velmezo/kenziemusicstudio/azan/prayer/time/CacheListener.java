package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Told by a CacheStore whenever the state of a URL changes.
 */
interface CacheListener {
    void onStateChanged(String url, CacheState state);
}
