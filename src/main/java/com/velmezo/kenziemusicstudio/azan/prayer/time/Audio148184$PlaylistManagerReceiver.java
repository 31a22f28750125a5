/*
 * Handles the playlist manager's broadcasts for the Audio148184 screen. When a saved playlist has
 * loaded or an expansion has finished, it takes the manager's current playlist, applies the repeat
 * mode and play order kept in preferences, hands the playlist to the playback service, and
 * refreshes the list and the mode indicators. A failed load starts an expansion instead, and an
 * expansion error only stops the refresh spinner. The receiver mutates the activity's fields
 * directly.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver for playlist manager events.
 */
public class Audio148184$PlaylistManagerReceiver extends BroadcastReceiver
{

	/**
	 * The owning screen; every branch reads and replaces its playlist and service reference.
	 */
	final Audio148184 activity;

	/**
	 * Constructor.
	 *
	 * @param act The parent activity class.
	 */
	public Audio148184$PlaylistManagerReceiver(Audio148184 act)
	{
		super();
		activity = act;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148184.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// playOnLoad is true when the service is bound and has no playlist or plays the
			// screen's old playlist. It must be worked out before activity.playlist is replaced
			// below, or it would compare against the new list.
			boolean playOnLoad = (activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
							activity.audioService.getPlaylist().matches(activity.playlist)));

			// The modes come from preferences rather than from the loaded list, so the user's
			// latest choice overrides whatever the saved file held.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();

			// If the manager has no current playlist, the screen stays as it is.
			Playlist newPlaylist = Audio148184_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				Audio148184.syncServicePlaylist(activity, activity.playlist);
				Audio148184.refreshListAdapter(activity, activity.getListView());
				Audio148184.updateModeIndicators(activity);

				// Only the load branch saves here; the expansion path asks the manager to save
				// through the SAVE_AFTER_EXPANDING extra instead.
				activity.savePlaylist();

				if (playOnLoad) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(0);
				}

				activity.updateSeekBar();

				// While the service is paused on this list, the indicator is started just as the
				// player receiver does for Paused.
				if (activity.audioService != null && activity.isPlaylistActive() &&
					activity.audioService.getState() == PlayerState.Paused) {
					if (activity.loadingIndicator != null) {
						activity.loadingIndicator.start();
					}
				}
			}
		}
		else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// With no usable saved copy, the list is rebuilt from resources; its result arrives
			// later as PLAYLIST_EXPANDED.
			activity.expandPlaylist();
		}
		else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148184.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean playOnLoad = (activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
							activity.audioService.getPlaylist().matches(activity.playlist)));

			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();

			Playlist newPlaylist = Audio148184_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				Audio148184.syncServicePlaylist(activity, activity.playlist);
				Audio148184.refreshListAdapter(activity, activity.getListView());
				Audio148184.updateModeIndicators(activity);

				if (playOnLoad) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(0);
				}
			}
			// This runs even when no playlist came back, so the spinner that expandPlaylist
			// started is always stopped on this event.
			activity.hideRefreshProgress();
		}
		else if (!"com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148184.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148184.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			// Only ERROR reaches this branch. The STATUS extra must name a PlaylistStatus
			// constant; only ERROR_EXPANDING has an effect.
			String state = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.STATUS");
			if (state != null) {
				PlaylistStatus status = PlaylistStatus.valueOf(state);
				switch(status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
