/*
 * Mirrors playback broadcasts from the audio service onto the podcast list screen. Every broadcast
 * is dropped unless the service is playing this screen's playlist, so playback started elsewhere
 * never moves this seek bar or status line. State changes redraw the list, position updates move
 * the seek bar and the elapsed-time label, and an error message replaces the status text.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast23005$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast23005 podcast;

    public Podcast23005$AudioServiceReceiver(Podcast23005 podcast) {
        super();
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Checked before the action is looked at; returns early when the service is unbound, the
        // playlist is null, or the two playlists do not match.
        if (!podcast.isPlayingThisPlaylist()) {
            return;
        }
    
        if ("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.STATE_CHANGED".equals(action)) {
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.POSITION_CHANGED".equals(action)) {
            // seekBar is set to null in onStop, so position updates arriving after that are
            // ignored.
            if (podcast.seekBar != null) {
                int position =
                    intent.getIntExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.SEEK_POSITION", 0);
                podcast.seekBar.setProgress(position);
                
                podcast.setCurrentTimeText(TimeFormatter.format(position));
            }
        }
        else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // nothing to update in the list
        }
        else if (!"com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.TRACK_CHANGED".equals(action) &&
                 "com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.ERROR".equals(action)) {
            String errorMessage =
                intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.ERROR_MESSAGE");

            if (errorMessage != null) {
                podcast.setStatusText(errorMessage);
            }
        }
    }
}
