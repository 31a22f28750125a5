/*
 * Turns the audio service's broadcasts into updates of the player screen's controls, reading and
 * writing the screen's package-visible fields and views directly. Every broadcast is dropped
 * unless the service is playing the screen's own playlist. State changes drive the play and pause
 * buttons, the blinking time display, the seek bar and the title, then redraw the list rows;
 * position changes move the seek bar and time text; now-playing and error broadcasts set the
 * title. The screen creates one instance in onStart and unregisters it in onStop, and the views it
 * touches are null-checked because the screen drops them or looks them up lazily.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio148191$AudioServiceReceiver

	extends BroadcastReceiver {
	
    final Audio148191 activity;
    
    public Audio148191$AudioServiceReceiver(Audio148191 activity) {
    	
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts sent while the service plays another list are ignored, so that playback never
        // disturbs this screen's controls.
        if (this.activity.isServicePlayingPlaylist()) {
	        if ("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.STATE_CHANGED".equals(action)) {
	        	String state = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.STATE");
				
	        	PlayerState playerState = PlayerState.valueOf(state);
	        	
	            switch (playerState) {
	            // A track starting to prepare takes its title from the service, shows pause while
	            // this list plays, and resets the seek bar and time to the start.
	            case Preparing:
		            if (this.activity.audioService != null) {
			            this.activity.setTrackTitle(this.activity.audioService.getTrackTitle());
		            }
		            
		        	// updatePlayPauseButtons(true) shows pause only because the check above
		        	// already confirmed the service plays this playlist.
		        	this.activity.updatePlayPauseButtons(true);
		        	
			        // Both views must exist before the blinking is stopped and the time is shown
			        // steadily.
			        if (this.activity.loadingIndicator != null && this.activity.currentTimeView != null) {
			        	this.activity.loadingIndicator.stop();
			        	
			        	this.activity.currentTimeView.setVisibility(View.VISIBLE);
			        }
			        
			        if (this.activity.seekBar != null) {
				        this.activity.seekBar.setProgress(0);
			        }
			        
			        this.activity.setCurrentTimeText("0:00");

	            	break;
	            case Playing:
	            	// updateSeekBar re-reads duration and position from the service and, while it
	            	// plays, schedules the one-second progress updater.
	            	this.activity.updateSeekBar();
	            	
		            this.activity.updatePlayPauseButtons(true);
		        	
			        if (this.activity.loadingIndicator != null && this.activity.currentTimeView != null) {
			        	this.activity.loadingIndicator.stop();
			        	
			        	this.activity.currentTimeView.setVisibility(View.VISIBLE);
			        }
	            	
	            	break;
	            case Paused:
		        	// Paused shows the play button and starts blinking the current time.
		        	this.activity.updatePlayPauseButtons(false);
		        	
			        if (this.activity.loadingIndicator != null) {
			        	this.activity.loadingIndicator.start();
			        }
	            	
	            	break;
	            case Stopped:
			        // onStop clears the cached seek bar, so it is looked up again before being
			        // reset.
			        if (this.activity.seekBar == null) {
				        this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
			        }
			        
			        if (this.activity.seekBar != null) {
				        this.activity.seekBar.setProgress(0);
			        }
			        
			        this.activity.setCurrentTimeText("0:00");
			        
		        	this.activity.updatePlayPauseButtons(false);
		        	
			        if (this.activity.loadingIndicator != null && this.activity.currentTimeView != null) {
			        	this.activity.loadingIndicator.stop();
			        	
			        	this.activity.currentTimeView.setVisibility(View.VISIBLE);
			        }
	            	
	                // The title is blanked unless it is already the no-track text; a null
	                // statusText leaves it as it is.
	                if (this.activity.statusText != null && 
	                	!this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
	                	
			            this.activity.setTrackTitle("");
	                }

	            	break;
	            default:
	
	            	break;
	            }
	            
				// Every state, including unlisted ones, ends with a redraw of the list rows.
				BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
	
				if (adapter != null) {
				    adapter.notifyDataSetChanged();
				}
	        } else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.POSITION_CHANGED".equals(action)) {
                
                // Without a seek bar the position update is dropped, time text included.
                if (this.activity.seekBar != null) { 
                    int position = intent.getIntExtra(
                    	"com.velmezo.kenziemusicstudio.azan.prayer.time.extra.SEEK_POSITION", 0);

                    this.activity.seekBar.setProgress(position);

                    this.activity.setCurrentTimeText(TimeFormatter.format(position));
                }
	        } else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            
	            String nowPlayingText = intent.getStringExtra(
	            	"com.velmezo.kenziemusicstudio.azan.prayer.time.extra.NOW_PLAYING_TEXT");

	            // Non-empty text is shown, except that a stopped service with a title other than
	            // the no-track text blanks it instead; missing or empty text shows the no-track
	            // string. Example: text "Track A" while stopped and titled "Track B" sets the
	            // title to "".
	            if (nowPlayingText != null && nowPlayingText.length() != 0) {
	            	if (this.activity.audioService != null && 
	            		this.activity.audioService.getState() == PlayerState.Stopped && 
	            		this.activity.statusText != null && 
	                	!this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
	                	
	            		nowPlayingText = "";
	            	}
	            } else {
	            	nowPlayingText = this.activity.getString(R.string.no_track);
	            }
	            	
		        this.activity.setTrackTitle(nowPlayingText);

	        } else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.TRACK_CHANGED".equals(action)) {
	        	
	        } else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.ERROR".equals(action)) {
	            String errorMessage = intent.getStringExtra(
	            	"com.velmezo.kenziemusicstudio.azan.prayer.time.extra.ERROR_MESSAGE");
	            
	            // A missing message leaves the current title in place.
	            if (errorMessage != null) {
			        this.activity.setTrackTitle(errorMessage);
	            }
	        }        
        }
    }
}
