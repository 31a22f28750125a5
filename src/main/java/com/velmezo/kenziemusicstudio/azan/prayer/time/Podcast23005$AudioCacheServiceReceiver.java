/*
 * Reacts to broadcasts from the audio cache service on behalf of the podcast list screen that
 * created it. Status changes, and a finished load of this screen's own cache file, redraw the list
 * adapter. A downloaded or already-cached notice for a URI in the current playlist can start
 * playback of that track when the intent asks for autoplay. Deletions of playlist files and error
 * messages appear as long toasts. The receiver keeps the activity reference for its whole life,
 * and the activity registers it in onStart and unregisters it in onStop.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast23005$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose playlist, services and adapter every branch reads or changes; set once in the
     * constructor.
     */
    final Podcast23005 podcast;

    public Podcast23005$AudioCacheServiceReceiver(Podcast23005 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action string picks the branch; an action not tested below falls through every test
        // and does nothing.
        String action = intent.getAction();
        if ("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // Cast to BaseAdapter so the list redraws row states such as download status; nothing
            // happens before the activity has set an adapter.
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            if (adapter != null ) {
                adapter.notifyDataSetChanged();
            }
        }
        else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                 "com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // The source URI says which track the broadcast is about; a missing or empty extra
            // ends handling here.
            String uri = intent.getStringExtra(
                "com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                int index = -1;
                // The playlist can be null while the activity is still loading or expanding it, in
                // which case index stays -1 and nothing starts.
                if (podcast.playlist != null) {
                    index = podcast.playlist.indexOfUri(uri);
                }
                
                if (index != -1) {
                    // Autoplay is false unless the sender set it; the activity's download-and-play
                    // entry sends true and plain download sends false.
                    boolean autoplay = intent.getBooleanExtra(
                        "com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY",
                        false);
                    if (autoplay) {
                        // When the service is already bound it is given this playlist first, so
                        // the TRACK_INDEX below refers to the same list; when it is not bound, the
                        // start intent alone carries the index and bindAudioService connects
                        // afterwards.
                        if (podcast.audioService != null) {
                            podcast.audioService.setPlaylist(podcast.playlist);
                            podcast.audioService.setPlayerType(2);
                            podcast.audioService.setUserRequested(true);
                        }
                        // Example: a DOWNLOADED intent whose URI matches playlist item 3 starts
                        // AudioService with TRACK_INDEX 3 and PLAYER_TYPE 2.
                        Intent service = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.audio.action.PLAY",
                                                null, podcast, AudioService.class);
                        service.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TRACK_INDEX", index);
                        service.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PLAYER_TYPE", 2);
                        podcast.startService(service);
                        // bindAudioService returns at once if a binding exists or is pending, so
                        // several finished downloads do not stack bindings.
                        podcast.bindAudioService();
                    }
                }
            }
        }
        else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.DELETED".equals(action)) {
            String uri = intent.getStringExtra(
                "com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                int index = -1;
                if (podcast.playlist != null) {
                    index = podcast.playlist.indexOfUri(uri);
                }
                
                // Only files that belong to the current playlist produce a toast; deletions of
                // other URIs pass silently.
                if (index != -1) {
                    Toast.makeText(
                        podcast,
                        R.string.downloaded_file_deleted,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra(
                "com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME");
            // Only the load of this screen's cache file starts a refresh; load broadcasts for
            // other file names are ignored.
            if (filename != null && filename.equals("Podcast23005_cache.dat")) {
                // The task is stored on the activity so that onStop can cancel it.
                podcast.cacheTask = new CacheRefreshTask(podcast);
                if (podcast.cacheTask != null) {
                    podcast.cacheTask.execute(new Void[0]);
                }

                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.CANCELLED".equals(action)) {
            // nothing to do for a cancelled download
        }
        else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra(
                "com.velmezo.kenziemusicstudio.azan.prayer.time.extra.ERROR_MESSAGE");
            // A missing or empty message shows nothing.
            if (errorMessage != null && errorMessage.length() > 0) {
                Toast.makeText(
                    podcast,
                    errorMessage,
                    Toast.LENGTH_LONG).show();
            }
        }
    }
}
