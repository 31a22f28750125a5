/*
 * Runs in the background to bring the cache service's per-item flags and states into line with the
 * playlist, storage, the network and the player service. The player field must be set before
 * execute, because doInBackground reads it without a check. The Boolean result tells onPostExecute
 * whether to refresh the list; it does so only if the result is true and the task was not
 * cancelled.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask2 extends AsyncTask {
    Audio148184 player;

    CacheSyncTask2() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        // With no playlist or no cache service there is nothing to reconcile, so the result is
        // false.
        if (this.player.playlist == null || this.player.cacheService == null) {
            changed = false;
            return new Boolean(changed);
        }
        boolean storageReady = ConnectivityUtils.isExternalStorageAvailable();
        boolean networkAvailable = ConnectivityUtils.isConnected();
        // When a player service exists, the full pass below runs. Without one, only the
        // cached-file check in the second loop is made.
        if (this.player.audioService != null) {
            boolean samePlaylist = this.player.playlist.matches(this.player.audioService.getPlaylist());
            // The service's current item is used only when the service plays this same playlist;
            // otherwise AudioItem.empty() is compared instead.
            AudioItem currentItem = samePlaylist ? this.player.audioService.getCurrentItem() : AudioItem.empty();
            int count = this.player.playlist.size();
            boolean itemsChanged = false;
            int i = 0;
            // isCancelled is checked before each item, so a cancelled task stops early and returns
            // whatever it has found so far.
            while (i < count && !isCancelled()) {
                AudioItem item = this.player.playlist.getItem(i);
                if (item != null) {
                    String id = item.getCacheId();
                    boolean isCurrent = item.isSameAs(currentItem);
                    if (this.player.cacheService.contains(id)) {
                        CacheItem cacheItem = this.player.cacheService.getItem(id);
                        // The cached flag survives only when storage is ready and hasCachedFile
                        // finds the file for this id; otherwise it is cleared.
                        if (cacheItem.isCached() && !(storageReady && Audio148184.hasCachedFile(this.player, id))) {
                            this.player.cacheService.setCached(id, false);
                            itemsChanged = true;
                        }
                        CacheState state = cacheItem.getState();
                        // A QUEUED item is downloaded only when the network is up, the item is
                        // cacheable and no downloaded file is mapped for its id.
                        if (networkAvailable && state == CacheState.QUEUED) {
                            if (item.isCacheable() && AudioCacheMap.downloadedFile(item.getCacheId()) == null) {
                                this.player.cacheService.download(item.getCacheId(), false, false);
                            }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                            this.player.cacheService.setState(id, CacheState.STOPPED);
                            itemsChanged = true;
                        }
                    }
                    // The current track's state follows the service: STREAMING or PLAYING while
                    // playing, and PAUSED when paused. Each of these writes counts as a change
                    // even if the state was already set, so the list refreshes on every pass while
                    // a track plays or is paused.
                    if (samePlaylist && isCurrent) {
                        if (this.player.audioService.isPlaying()) {
                            if (this.player.audioService.isStreaming()) {
                                this.player.cacheService.setState(id, CacheState.STREAMING);
                                itemsChanged = true;
                            } else {
                                this.player.cacheService.setState(id, CacheState.PLAYING);
                                itemsChanged = true;
                            }
                        } else if (this.player.audioService.isPaused()) {
                            this.player.cacheService.setState(id, CacheState.PAUSED);
                            itemsChanged = true;
                        }
                    }
                }
                i++;
            }
            changed = itemsChanged;
            return new Boolean(changed);
        }
        int count = this.player.playlist.size();
        changed = false;
        int i = 0;
        while (i < count && !isCancelled()) {
            AudioItem item = this.player.playlist.getItem(i);
            if (item != null) {
                String id = item.getCacheId();
                if (this.player.cacheService.contains(id) && this.player.cacheService.getItem(id).isCached() && !(storageReady && Audio148184.hasCachedFile(this.player, id))) {
                    this.player.cacheService.setCached(id, false);
                    changed = true;
                }
            }
            i++;
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean changed = (Boolean) obj;
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter baseAdapter = (BaseAdapter) this.player.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
