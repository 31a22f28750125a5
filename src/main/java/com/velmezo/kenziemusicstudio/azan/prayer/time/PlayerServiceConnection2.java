/*
 * Connects Audio148184 to the audio service, with the same playlist reconciliation as
 * PlayerServiceConnection. If the service already holds a matching, non-empty list, the activity
 * and adapter adopt it; if the service holds none, it receives the activity's playlist. A paused
 * player starts the loading indicator instead of a paused view. Disconnect clears only
 * serviceConnected.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection {

    final Audio148184 activity;

    PlayerServiceConnection2(Audio148184 audio148184) {
        this.activity = audio148184;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        // Only the Paused state triggers startLoadingIndicator here; other states leave the
        // indicator as it is.
        if (activity.audioService.getState() == PlayerState.Paused) {
            Audio148184.startLoadingIndicator(activity);
        }
        // audioService was just set from the binder, so this check hinges on playlist.
        if (activity.playlist != null && activity.audioService != null) {
            Playlist sl = activity.audioService.getPlaylist();
            // A non-empty service list that does not match leaves both sides unchanged, and the
            // player type and key are not set.
            if (sl != null && sl.size() != 0) {
                if (activity.playlist.matches(sl)) {
                    // Both the activity and the adapter now point at the service's own Playlist
                    // object.
                    activity.playlist = sl;
                    activity.audioService.setPlayerType(0);
                    activity.audioService.setPlaylistKey(Audio148184.getPlaylistKey());
                    PlaylistAdapter ad = (PlaylistAdapter) activity.getListAdapter();
                    if (ad != null) {
                        ad.setPlaylist(sl);
                    }
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.setPlayerType(0);
                activity.audioService.setPlaylistKey(Audio148184.getPlaylistKey());
            }
            // pendingListSync triggers a list refresh and a cache-state pass once the player is
            // available.
            if (activity.pendingListSync) {
                Audio148184.refreshListAdapter(activity, activity.getListView());
                activity.updatePlaylistCacheStates();
            }
        }
        Audio148184.updateModeIndicators(activity);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // audioService keeps its last reference after disconnect; only the flag changes.
        activity.serviceConnected = false;
    }
}
