/*
 * Completes the asynchronous playlist work that the list screen starts through its playlist
 * manager service. A load or expand result replaces the activity's playlist with the manager's
 * current one, sets repeat off and the screen's play order, passes it to the audio service,
 * rebinds the list and rebuilds the options menu. A failed load falls back to expanding the
 * playlist from resources, which later returns here as PLAYLIST_EXPANDED. An expansion result or
 * an expansion error stops the refresh spinner.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast23005$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast23005 podcast;

    public Podcast23005$PlaylistManagerReceiver(Podcast23005 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            // Computed before podcast.playlist is replaced, so the match is made against the old
            // playlist; a bound service with no playlist also counts as playing this one.
            boolean playingThisPlaylist =
                podcast.audioService != null &&
                (podcast.audioService.getPlaylist() == null ||
                podcast.audioService.getPlaylist().matches(podcast.playlist));

            RepeatMode repeatMode = RepeatMode.OFF;
            PlayOrder playOrder = podcast.getPlaylistOrder();

            // The manager hands its result over through a static current playlist, not through
            // intent extras; null leaves the screen's playlist as it was.
            Playlist playlist = Podcast23005_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                podcast.playlist = playlist;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setPlayOrder(playOrder);

                // Runs before the adapter update so the service keeps its current track position
                // within the new list.
                podcast.syncServicePlaylist(podcast.playlist);
            
                podcast.updateListAdapter(podcast.getListView());

                // Only a load writes the playlist back; the expand request already asks the
                // manager to save after expanding.
                podcast.savePlaylist();

                // Gives the service the new playlist when it was playing the old one;
                // syncServicePlaylist returns early without doing so when the service's list does
                // not match the new one.
                if (playingThisPlaylist) {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.setPlayerType(2);
                }
                
                podcast.invalidateOptionsMenu();
            }
        }
        else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // Falls back to building the playlist from the bundled resource arrays; the manager
            // answers with PLAYLIST_EXPANDED or ERROR.
            podcast.expandPlaylist();
        }
        else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            boolean playingThisPlaylist =
                podcast.audioService != null &&
                (podcast.audioService.getPlaylist() == null ||
                podcast.audioService.getPlaylist().matches(podcast.playlist));

            RepeatMode repeatMode = RepeatMode.OFF;
            PlayOrder playOrder = podcast.getPlaylistOrder();

            Playlist playlist = Podcast23005_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                podcast.playlist = playlist;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setPlayOrder(playOrder);

                podcast.syncServicePlaylist(podcast.playlist);
            
                podcast.updateListAdapter(podcast.getListView());

                if (playingThisPlaylist) {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.setPlayerType(2);
                }
                
                podcast.invalidateOptionsMenu();
            }

            // Runs even when no playlist came back, so the spinner started by expandPlaylist stops
            // in both cases.
            podcast.hideRefreshProgress();
        }
        else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            // nothing to do once the playlist is saved
        }
        else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            String status =
                intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.STATUS");
            if (status != null) {
                PlaylistStatus playlistStatus;
                try {
                    // valueOf throws on a name that is not a constant; that becomes null so an
                    // unknown status is ignored.
                    playlistStatus = PlaylistStatus.valueOf(status);
                } catch (IllegalArgumentException e) {
                    playlistStatus = null;
                }
                if (playlistStatus != null) {
                    switch (playlistStatus) {
                        // Only an expansion failure needs the spinner hidden; every other status
                        // leaves the screen as it is.
                        case ERROR_EXPANDING:
                            podcast.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
