/*
 * Connects Audio148177 to the audio service. It stores the service, refreshes the seek bar and the
 * paused view, then reconciles playlists. If the service already holds a matching, non-empty
 * playlist, the activity and its adapter adopt the service's instance; if the service holds none,
 * it receives the activity's. Disconnect only clears serviceBound, and audioService keeps its last
 * value.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {

    final Audio148177 activity;

    PlayerServiceConnection(Audio148177 audio148177) {
        this.activity = audio148177;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();

        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.showPausedState();
        }

        // audioService was just assigned from the binder, so in effect this tests only playlist.
        if (activity.playlist != null && activity.audioService != null) {
            Playlist svcList = activity.audioService.getPlaylist();

            // A non-empty service playlist that does not match is left alone: nothing is replaced
            // and the player type and key are not set.
            if (svcList != null && svcList.size() != 0) {
                if (activity.playlist.matches(svcList)) {
                    // Adopting the service's instance makes the activity, the adapter and the
                    // service share one Playlist object.
                    activity.playlist = svcList;
                    activity.audioService.setPlayerType(0);
                    activity.audioService.setPlaylistKey(Audio148177.getPlaylistKey());

                    PlaylistAdapter ad = (PlaylistAdapter) activity.getListAdapter();

                    if (ad != null) {
                        ad.setPlaylist(svcList);
                    }
                }
            }
            else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.setPlayerType(0);
                activity.audioService.setPlaylistKey(Audio148177.getPlaylistKey());
            }

            // When needsTrackSync is set, the list and cache states are resynced now that the
            // player's state can be read.
            if (activity.needsTrackSync) {
                activity.refreshPlaylistState();
                activity.updatePlaylistCacheStates();
            }
        }

        // Runs whether or not a playlist exists.
        activity.updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
