/*
 * Turns the audio service's playback broadcasts into changes on the episode screen: play/pause
 * buttons, progress timer, seek bar, status text and the "go to current track" menu item. A state
 * change is applied only when it comes from player type 2 and concerns the track this screen
 * shows; any other state broadcast resets the progress display. Position changes go both to the
 * seek bar and to the cache service, so the saved progress stays current. The episode registers
 * this receiver in onStart and unregisters it in onStop.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;

public class Podcast23005_Episode$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen that every branch updates; set once in the constructor.
     */
    final Podcast23005_Episode episode;

    public Podcast23005_Episode$AudioServiceReceiver(Podcast23005_Episode episode)
    {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.STATE_CHANGED".equals(action))
        {
            final String stateName = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.STATE");
            // A missing PLAYER_TYPE reads as 0, which fails the type-2 check and falls into the
            // reset branch.
            final int playerType = intent.getIntExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PLAYER_TYPE", 0);
            AudioItem item = (AudioItem)intent.getParcelableExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.CURRENT_ITEM");
            // All five conditions must hold. Example: the screen shows track 3 while the
            // playlist's current index is 5, so 5 != 3 and the else branch resets the progress,
            // even for a valid Playing broadcast.
            if(playerType == 2 &&
                episode.playlist != null &&
                item != null &&
                episode.playlist.getCurrentIndex() == episode.trackIndex &&
                item.isSameAs(episode.playlist.getCurrentItem()))
            {
                // valueOf throws for a null or unknown state name. The cases below mirror the
                // state handling at the end of loadTrack.
                PlayerState state = PlayerState.valueOf(stateName);
                episode.updateButtons(state == PlayerState.Playing);
                if(state == PlayerState.Playing)
                {
                    episode.syncProgress();
                    episode.startProgressTimer();
                    // resolveState keeps the cache's state for the URI (for example DOWNLOADED)
                    // and uses PLAYING only when the cache reports NONE or is not bound.
                    episode.updateStatus(
                        episode.resolveState(episode.getCurrentUri(), CacheState.PLAYING));
                }
                else if(state == PlayerState.Paused)
                {
                    episode.stopProgressTimer();
                    episode.updateStatus(CacheState.PAUSED);
                }
                else if(state == PlayerState.Stopped)
                {
                    episode.resetProgress();
                    episode.stopProgressTimer();
                    episode.updateStatus(
                        episode.resolveState(episode.getCurrentUri(), CacheState.STOPPED));
                }
                else if(state == PlayerState.Preparing)
                {
                    // While preparing, the timer runs; the buffering text is shown only for a
                    // remote item that the cache does not hold, or when no cache service is bound.
                    episode.startProgressTimer();

                    if(episode.playlist != null)
                    {
                        AudioItem currentItem = episode.playlist.getItem(episode.trackIndex);
                        if(currentItem != null &&
                           currentItem.isRemote())
                        {
                            if(episode.audioCacheService == null ||
                               episode.audioCacheService.isCached(currentItem.getUri()) == false)
                            {
                                episode.setStatusText(episode.getString(R.string.buffering));
                            }
                        }
                    }
                }

                // The state name is parsed again from the same extra, so this check matches the
                // Playing branch above.
                if(PlayerState.valueOf(stateName) == PlayerState.Playing)
                {
                    episode.updateGotoMenu();
                }
            }
            else
            {
                //reset progress bar and timer
                episode.resetProgress();
                episode.updateButtons(false);
                episode.startProgressTimer();
            }
        }
        else if("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.POSITION_CHANGED".equals(action))
        {
            // isCurrentFile accepts only a non-empty file equal to the current URI, so positions
            // for other tracks are ignored.
            String file = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILE");
            if(episode.isCurrentFile(file))
            {
                int seekPosition = intent.getIntExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.SEEK_POSITION", 0);

                //set seek bar progress
                SeekBar seekBar = episode.getSeekBar();
                if(seekBar != null)
                {
                    seekBar.setProgress(seekPosition);
                    // Seek positions share the seek bar's units; loadTrack sets its max to the
                    // item duration times 1000, and syncProgress sets it to the service's
                    // duration.
                    episode.setCurrentTime(TimeFormatter.format(seekPosition));
                }

                // The position is stored even when the seek bar is missing, so restoreProgress and
                // syncProgress can show it later.
                if(episode.audioCacheService != null)
                {
                    episode.audioCacheService.setProgress(file, seekPosition);
                }
            }
        }
        else if("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            //nothing to do
        }
        else if("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.TRACK_CHANGED".equals(action))
        {
            // TRACK_INDEX defaults to -1. An index equal to the shown one is ignored, so the
            // screen is not reloaded for the track it already shows.
            int trackIndex = intent.getIntExtra(
                "com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TRACK_INDEX",
                -1);
            if(trackIndex != episode.trackIndex)
            {
                episode.loadTrack(trackIndex);
            }
        }
        else if("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.ERROR".equals(action))
        {
            // The error status is shown only while the audio service is bound.
            if(episode.audioService != null)
            {
                episode.updateStatus(CacheState.ERROR);
            }
        }
    }
}
