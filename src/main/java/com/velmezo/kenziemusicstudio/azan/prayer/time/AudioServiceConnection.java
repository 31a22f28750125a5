/*
 * Links an Audio148191 screen to the bound AudioService. On connect it stores the service, sets
 * serviceBound, refreshes the seek bar and mode indicators, and reconciles the screen's playlist
 * with the one the service holds. On disconnect it only clears serviceBound.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Audio148191 audioPlayer;

    AudioServiceConnection(Audio148191 player) {
        audioPlayer = player;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        audioPlayer.audioService = ((AudioService) ((ServiceBinder) iBinder).getService());
        audioPlayer.serviceBound = true;
        audioPlayer.updateSeekBar();
        if (audioPlayer.audioService.getState() == PlayerState.Paused) {
            Audio148191.startLoadingIndicator(audioPlayer);
        }
        // A service with no playlist, or an empty one, is handed the screen's playlist. If the
        // service's playlist matches, the screen adopts the service's instance and points its list
        // adapter at it. A non-matching playlist is left alone on both sides.
        if (audioPlayer.playlist != null && audioPlayer.audioService != null) {
            Playlist servicePlaylist = audioPlayer.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioPlayer.audioService.setPlaylist(audioPlayer.playlist);
                audioPlayer.audioService.setPlayerType(0);
                audioPlayer.audioService.setPlaylistKey(Audio148191.getPlaylistKey());
            } else if (audioPlayer.playlist.matches(servicePlaylist)) {
                audioPlayer.playlist = servicePlaylist;
                audioPlayer.audioService.setPlayerType(0);
                audioPlayer.audioService.setPlaylistKey(Audio148191.getPlaylistKey());
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) audioPlayer.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            if (audioPlayer.needsListRefresh) {
                Audio148191.refreshPlaylistState(audioPlayer);
                Audio148191.updatePlaylistView(audioPlayer);
            }
        }
        Audio148191.updateModeIndicators(audioPlayer);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        audioPlayer.serviceBound = false;
    }
}
