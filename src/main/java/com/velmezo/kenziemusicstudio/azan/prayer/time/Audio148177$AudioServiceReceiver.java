/*
 * Mirrors the audio player's broadcasts onto the audio list screen's seek bar, time label, title,
 * blink animator and play/pause buttons. A broadcast is acted on only while the screen's playlist
 * matches the player's, as isPlaybackActive checks; any other broadcast is dropped. A state change
 * resets or resumes the controls and then redraws the list. Position, now-playing text and error
 * broadcasts each update only the bar, time or title. The receiver writes straight into the
 * activity's package-visible fields, and the activity registers it in onStart and unregisters it
 * in onStop.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio148177$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio148177 activity;

	public Audio148177$AudioServiceReceiver(Audio148177 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Broadcasts from a player running some other playlist are ignored, so another screen's
		// playback never moves these controls.
		if (activity.isPlaybackActive())
		{
			if ("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.STATE");
				// valueOf throws IllegalArgumentException for a name that matches no PlayerState,
				// and NullPointerException when the STATE extra is missing.
				PlayerState playerState = PlayerState.valueOf(stateName);

				switch (playerState)
				{
					case Preparing:
					{
						if (activity.audioService != null)
						{
							activity.setTrackTitle(activity.audioService.getTrackTitle());
						}
						activity.updatePlayPauseButtons(true);

						// Stopping the animator before making the time label visible ends any
						// paused-state blinking, so the label is left showing.
						if (activity.progressAnimator != null && activity.currentTimeView != null)
						{
							activity.progressAnimator.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						// A newly preparing track starts from zero, so the bar and label are reset
						// before any position broadcast arrives.
						activity.setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						// updateSeekBar re-reads the duration and position from the player and,
						// while it plays, schedules the once-a-second progress update.
						activity.updateSeekBar();

						activity.updatePlayPauseButtons(true);

						if (activity.progressAnimator != null && activity.currentTimeView != null)
						{
							activity.progressAnimator.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused:
					{
						activity.updatePlayPauseButtons(false);
						if (activity.progressAnimator != null)
						{
							// Unlike the other states, Paused starts the animator, which blinks
							// the time label until a later state stops it.
							activity.progressAnimator.start();
						}
						break;
					}
					case Stopped:
					{
						if (activity.seekBar == null)
						{
							// onStop nulls seekBar, so it is looked up again here before it is
							// reset.
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}

						activity.setCurrentTime("0:00");

						activity.updatePlayPauseButtons(false);
						if (activity.progressAnimator != null && activity.currentTimeView != null)
						{
							activity.progressAnimator.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows the no-track text;
						// setTrackTitle also stores the new value in statusText, which later
						// broadcasts compare against.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
						break;
					}
				}

				// The list is redrawn after every state change so that rows showing player state
				// stay current.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					// A missing extra gives position 0; the same value becomes the bar's progress
					// and, formatted, the time label.
					int seekPosition = intent.getIntExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.SEEK_POSITION", 0);

					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.NOW_PLAYING_TEXT");
				// A non-empty title is blanked while the player is stopped, matching the Stopped
				// case; an empty or missing title falls back to the no-track string.
				if (trackTitle != null && trackTitle.length() != 0)
				{
					if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
							&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						trackTitle = "";
					}
				}
				else
				{
					trackTitle = activity.getString(R.string.no_track);
				}

				activity.setTrackTitle(trackTitle);
			}
			else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.ERROR_MESSAGE");

				// A missing message leaves the current title in place.
				if (msg != null)
				{
					activity.setTrackTitle(msg);
				}
			}
		}
	}
}
