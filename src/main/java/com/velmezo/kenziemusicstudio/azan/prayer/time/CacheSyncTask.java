/*
 * Reconciles each playlist entry's record in AudioCacheService with storage, network and the
 * player, on a background thread. It clears cached flags whose files can't be confirmed,
 * re-requests queued remote downloads, and moves PLAYING, STREAMING and PAUSED states to match the
 * audio service. doInBackground returns whether any record changed, and onPostExecute then tells
 * the list adapter to redraw. The activity field has no constructor and must be assigned before
 * execute.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Assigned by the caller; if it is still null, doInBackground throws NullPointerException.
     */
    Audio148177 activity;

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean changed;

        // Without a playlist or a cache service there is nothing to reconcile, so the result is
        // false and the adapter is left alone.
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Both checks are taken once per pass, so a storage or network change during the loop
            // is seen only by the next run.
            boolean storageReady = ConnectivityUtils.isExternalStorageAvailable();
            boolean networkAvailable = ConnectivityUtils.isConnected();

            // With a bound player the full state sync runs; without one, only the cached flags are
            // checked.
            if (activity.audioService != null) {
                // When the player holds another playlist, playingItem is AudioItem.empty().
                // activeTrack only matters together with activePlaylist, in both tests below.
                boolean activePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem playingItem = (activePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                changed = false;

                // isCancelled is checked before each item, so a cancel stops the loop between
                // items, and AsyncTask then skips onPostExecute.
                for (int i = 0; i < size && !this.isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);

                    // Null entries are skipped and never count as a change.
                    if (item != null) {
                        String cacheId = item.getCacheId();
                        boolean activeTrack = item.isSameAs(playingItem);

                        if (activity.audioCacheService.contains(cacheId)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(cacheId);

                            // The cached flag is kept only while storage is ready and
                            // isTrackCached(cacheId) holds.
                            if (cacheItem.isCached() && !(storageReady && activity.isTrackCached(cacheId))) {
                                activity.audioCacheService.setCached(cacheId, false);
                                changed = true;
                            }

                            CacheState cacheState = cacheItem.getState();

                            if (networkAvailable && cacheState == CacheState.QUEUED) {
                                // Remote items whose file is not there are requested again; this
                                // alone leaves changed as it is.
                                if (item.isRemote() && AudioCacheMap.downloadedFile(item.getCacheId()) == null) {
                                    activity.audioCacheService.download(item.getCacheId(), false, false);
                                }
                            }
                            // marks tracks that are no longer current as stopped
                            else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                    && (!activePlaylist || !activeTrack)) {
                                // Example: a track left PLAYING after the player moved to another
                                // playlist has activePlaylist false, so it becomes STOPPED here. A
                                // QUEUED record never matches this branch.
                                activity.audioCacheService.setState(cacheId, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // updates state of actively playing item
                        if (activePlaylist && activeTrack) {
                            // A playing track becomes STREAMING or PLAYING and a paused one
                            // becomes PAUSED; any other player state leaves the record as it is.
                            // changed is set even when the state was already the same, so the list
                            // is redrawn on every pass while a track plays.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(cacheId, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setState(cacheId, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(cacheId, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player only the cached flag is re-checked; states such as PLAYING are
                // left untouched.
                int size = activity.playlist.size();
                changed = false;

                for (int i = 0; i < size && !this.isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item != null) {
                        String cacheId = item.getCacheId();

                        // Applies the same cached-flag rule as the branch above, with the three
                        // conditions joined in one test.
                        if (activity.audioCacheService.contains(cacheId)
                                && activity.audioCacheService.getItem(cacheId).isCached()
                                && !(storageReady && activity.isTrackCached(cacheId))) {
                            activity.audioCacheService.setCached(cacheId, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }

        return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Boolean changed) {
        if (!this.isCancelled() && changed.booleanValue()) {
            // The cast to BaseAdapter is needed because notifyDataSetChanged is declared there,
            // not on ListAdapter.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A cancel undoes nothing: changes already made to the cache service stay, and the list is not
     * refreshed.
     */
    @Override
    protected void onCancelled() {
    }
}
