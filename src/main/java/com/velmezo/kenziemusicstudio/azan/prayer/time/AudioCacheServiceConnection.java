package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {

    final Podcast23005 podcast;

    AudioCacheServiceConnection(Podcast23005 podcast) {
        this.podcast = podcast;
    }

    /**
     * The rows read their cache states from the service from now on. The podcast's cache file is
     * loaded unless the service holds it already (the episode screen shares it), and its LOADED
     * broadcast starts the refresh of those states. A cache of another file is saved first.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        podcast.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        podcast.audioCacheBound = true;

        PodcastListAdapter adapter = (PodcastListAdapter) podcast.getListAdapter();
        if (adapter != null) {
            adapter.setCacheStore(podcast.audioCacheService);
        }
        podcast.audioCacheService.switchCache("Podcast23005_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        podcast.audioCacheBound = false;
        podcast.audioCacheService = null;
    }
}
