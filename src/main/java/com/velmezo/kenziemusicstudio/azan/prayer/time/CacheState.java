package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.Context;

/**
 * State of one URL in the audio cache. The download states come from FileDownloader through
 * AudioCacheService; PLAYING, PAUSED, STOPPED and STREAMING mirror playback. It travels by name in
 * the STATUS extra of STATUS_CHANGE.
 */
public enum CacheState {
    NONE(0),
    READY(0),
    QUEUED(R.string.cache_state_queued),
    DOWNLOADING(R.string.cache_state_downloading),
    DOWNLOADED(R.string.cache_state_downloaded),
    CANCELLED(R.string.cache_state_cancelled),
    ERROR(R.string.cache_state_error),
    PLAYING(R.string.cache_state_playing),
    PAUSED(R.string.cache_state_paused),
    STOPPED(0),
    STREAMING(R.string.cache_state_streaming);

    private final int label;

    CacheState(int label) {
        this.label = label;
    }

    /**
     * The status text shown for this state. NONE, READY and STOPPED have none, so they give "".
     */
    String getLabel(Context context) {
        return label != 0 ? context.getString(label) : "";
    }
}
