package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Run once the podcast's cache file has loaded: brings each episode's entry in line with the disk
 * and the player. An entry marked cached whose file is gone becomes uncached and READY, and a
 * playing, streaming or paused state kept from an earlier session becomes STOPPED unless the
 * player holds that episode now. The rows are redrawn when something changed.
 */
final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

    final Podcast23005 podcast;

    CacheRefreshTask(Podcast23005 podcast) {
        this.podcast = podcast;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Playlist playlist = podcast.playlist;
        AudioCacheService cache = podcast.audioCacheService;
        boolean changed = false;

        if (playlist != null && cache != null) {
            AudioItem playing = podcast.isPlayingThisPlaylist() ?
                                podcast.audioService.getCurrentItem() : null;

            // Stops early on cancel; changes already made stay in the cache service.
            for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
                String uri = playlist.getUri(i);

                if (cache.isCached(uri) && !podcast.isDownloaded(uri)) {
                    cache.setCached(uri, false);
                    cache.setState(uri, CacheState.READY);
                    changed = true;
                }

                CacheState state = cache.getState(uri);
                if ((state == CacheState.PLAYING || state == CacheState.STREAMING ||
                     state == CacheState.PAUSED) && !playlist.getItem(i).isSameAs(playing)) {
                    cache.setState(uri, CacheState.STOPPED);
                    changed = true;
                }
            }
        }

        return changed;
    }

    @Override
    protected void onPostExecute(Boolean changed) {
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
