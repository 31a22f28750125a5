package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection implements ServiceConnection {

    final Podcast23005_Episode episode;

    CacheConnection(Podcast23005_Episode podcast23005_episode) {
        this.episode = podcast23005_episode;
    }

    /**
     * The podcast's cache file is the one onStop saves and the LOADED handling waits for. It is
     * switched to rather than loaded, so a cache already loaded keeps the changes not yet saved.
     * The episode is then loaded again for its cache state, position and menu items.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        episode.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        episode.cacheServiceBound = true;
        episode.audioCacheService.switchCache("Podcast23005_cache.dat");
        episode.loadTrack(episode.trackIndex);
        episode.syncProgress();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        episode.cacheServiceBound = false;
        episode.audioCacheService = null;
    }
}
