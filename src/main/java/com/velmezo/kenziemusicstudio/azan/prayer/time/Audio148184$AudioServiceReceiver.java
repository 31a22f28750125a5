/*
 * Turns playback service broadcasts into updates of the Audio148184 screen's controls. onReceive
 * first drops every event unless the service is playing this screen's playlist. It then branches
 * on the action: state changes switch the play/pause buttons, the loading indicator, the seek bar
 * and the title; position changes move the seek bar and the time label; now-playing text and error
 * messages go to the track title. It reads and writes the activity's package-visible fields
 * directly, and the activity registers it in onStart and unregisters it in onStop.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * A broadcast receiver for player service events.
 */
public class Audio148184$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * The screen whose views, playlist and service reference this receiver updates; it is set once
	 * in the constructor and never replaced.
	 */
	final Audio148184 activity;

	/**
	 * Constructor.
	 *
	 * @param act The parent activity class.
	 */
	public Audio148184$AudioServiceReceiver(Audio148184 act)
	{
		super();
		activity = act;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Only react to events while the service plays this activity's playlist.
		if (!activity.isPlaylistActive()) {
			// isPlaylistActive is also false while the activity has no service reference yet, so
			// events that arrive before the bind completes are dropped as well.
			return;
		}

		if ("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.STATE");

			// The STATE extra must hold the exact name of a PlayerState constant; valueOf throws
			// on any other string.
			PlayerState playerState = PlayerState.valueOf(state);
			switch (playerState) {
				// A new track is starting, so the title is read again from the service, the pause
				// button is shown and progress starts over at 0:00.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getTrackTitle());
					}

					Audio148184.showPlayPauseButtons(activity, true);
					if (activity.loadingIndicator != null && activity.currentTimeView != null) {
						// Stop and hide the loading indicator if there is one, and display
						// the current playback time.
						activity.loadingIndicator.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					activity.setCurrentTime("0:00");
					break;

				case Playing:
					activity.updateSeekBar();

					Audio148184.showPlayPauseButtons(activity, true);
					if (activity.loadingIndicator != null && activity.currentTimeView != null) {
						// Stop and hide the loading indicator if there is one, and display
						// the current playback time.
						activity.loadingIndicator.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					// Paused is the reverse of Playing: the play button comes back and the loading
					// indicator is started instead of stopped.
					Audio148184.showPlayPauseButtons(activity, false);
					if (activity.loadingIndicator != null) {
						activity.loadingIndicator.start();
					}
					break;

				case Stopped:
					// onStop sets seekBar to null, so it is looked up again before being reset.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					Audio148184.showPlayPauseButtons(activity, false);

					if (activity.loadingIndicator != null && activity.currentTimeView != null) {
						// Stop and hide the loading indicator if there is one, and display
						// the current playback time.
						activity.loadingIndicator.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}

					// The title is cleared only when it does not already show the no-track text,
					// so that text survives a stop.
					if (activity.statusText != null &&
						!activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;

				default:
					break;
			}

			// Rows are redrawn after every state event so that row content depending on the player
			// state follows the new state.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.POSITION_CHANGED".equals(action)) {
			if (activity.seekBar != null) {
				// A missing extra counts as position 0, which gives progress 0 and the label for
				// time zero.
				int seekPosition = intent.getIntExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.SEEK_POSITION", 0);

				activity.seekBar.setProgress(seekPosition);
				activity.setCurrentTime(Audio148184.formatTime(seekPosition));
			}
		} else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String nowPlaying = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.NOW_PLAYING_TEXT");

			// Example: empty text becomes the no-track string. Non-empty text is replaced by ""
			// when the service is stopped and the title is not the no-track text, so a stopped
			// player keeps a blank title.
			if (nowPlaying == null || nowPlaying.length() == 0) {
				nowPlaying = activity.getString(R.string.no_track);
			}
			else {
				if (activity.audioService != null &&
					activity.audioService.getState() == PlayerState.Stopped) {
					if (activity.statusText != null &&
						!activity.statusText.equals(activity.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
			}

			activity.setTrackTitle(nowPlaying);
		} else if (!"com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.TRACK_CHANGED".equals(action)
				&& "com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.ERROR".equals(action)) {
			// Only ERROR reaches this branch; TRACK_CHANGED is in the receiver's filter but
			// changes nothing here.
			String message = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.ERROR_MESSAGE");

			if (message != null) {
				// A null message leaves the current title in place.
				activity.setTrackTitle(message);
			}
		}
	}
}
