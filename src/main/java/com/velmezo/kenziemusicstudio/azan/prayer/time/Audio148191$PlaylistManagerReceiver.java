/*
 * Applies the playlist manager service's replies to the player screen. A loaded or expanded reply
 * takes the playlist the manager left in its static current-playlist slot, reapplies the repeat
 * and play-order modes stored in preferences, passes it to the service, and refreshes the list and
 * mode indicators; the loaded reply also saves the list, updates the seek bar and may restart the
 * blinking time. A not-loaded reply starts an expansion, whose expanded reply then arrives here.
 * The expanded reply and an expansion error both hide the refresh spinner.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio148191$PlaylistManagerReceiver

	extends BroadcastReceiver {
	
    final Audio148191 activity;
    
    public Audio148191$PlaylistManagerReceiver(Audio148191 activity) {
    	
        this.activity = activity;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
        	// Computed before the screen's playlist is replaced, so it compares the service's list
        	// with the old local one; it is also true when the service holds no list.
        	boolean matches = this.activity.audioService != null && 
        		(this.activity.audioService.getPlaylist() == null || 
        		this.activity.audioService.getPlaylist().matches(this.activity.playlist));
            
            // Modes come from preferences, overriding whatever the delivered list carried.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            
            PlayOrder order = this.activity.getPlaylistMode();
        	
        	Playlist newPlaylist = Audio148191_PlaylistManager.getCurrentPlaylist();
        		
	    	// When the manager left no playlist, the screen keeps its current one untouched.
	    	if (newPlaylist != null) {
	    		this.activity.playlist = newPlaylist;
		    	
		    	this.activity.playlist.setRepeatMode(repeatMode);
		    	
		    	this.activity.playlist.setPlayOrder(order);
		    	
		    	this.activity.syncServicePlaylist(this.activity.playlist);
	    	
		        this.activity.updateListView(this.activity.getListView());
		    
		        this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
		    
		        this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
		        	
		        this.activity.savePlaylist();
				
		        // Only a service that had no list or the matching old one is pointed at the new
		        // list and switched to player type 0.
		        if (matches) {
		            this.activity.audioService.setPlaylist(this.activity.playlist);
		                
		            this.activity.audioService.setPlayerType(0);
		        }
		        
		        this.activity.updateSeekBar();
	        
	            // A service paused on this list gets the blinking time display back after the
	            // refresh.
	            if (this.activity.audioService != null && this.activity.isServicePlayingPlaylist() && 
	            	this.activity.audioService.getState() == PlayerState.Paused) {

	    	        if (this.activity.loadingIndicator != null) {
	    		        this.activity.loadingIndicator.start();
	    	        }
	            }
	    	}
		} else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// A failed load falls back to rebuilding the playlist from resources, which also shows
			// the refresh spinner.
			this.activity.expandPlaylist();
		} else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
        	boolean matches = this.activity.audioService != null && 
        		(this.activity.audioService.getPlaylist() == null || 
        		this.activity.audioService.getPlaylist().matches(this.activity.playlist));
            
            RepeatMode repeatMode = this.activity.getRepeatMode();
            
            PlayOrder order = this.activity.getPlaylistMode();
        	
        	Playlist newPlaylist = Audio148191_PlaylistManager.getCurrentPlaylist();
        		
	    	if (newPlaylist != null) {
	    		this.activity.playlist = newPlaylist;
		    	
		    	this.activity.playlist.setRepeatMode(repeatMode);
		    	
		    	this.activity.playlist.setPlayOrder(order);
		    	
		    	this.activity.syncServicePlaylist(this.activity.playlist);
	    	
		        this.activity.updateListView(this.activity.getListView());
		    
		        this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
		    
		        this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
		        	
		        if (matches) {
		            this.activity.audioService.setPlaylist(this.activity.playlist);
		                
		            this.activity.audioService.setPlayerType(0);
		        }
	    	}

	    	// Hidden even when no playlist arrived, so the spinner does not outlive the expansion.
	    	this.activity.hideRefreshProgress();
	    } else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.broadcast.PLAYLIST_SAVED"
	    		.equals(action)) {
		    // Nothing to do once the playlist is saved.
	    } else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.broadcast.ERROR"
	    		.equals(action)) {
	        String status = intent.getStringExtra(
	        	"com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.STATUS");
	    	
	        if (status != null) {
	            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

	            switch (playlistStatus) {
	            // Only an expansion error hides the spinner; other statuses are ignored.
	            case ERROR_EXPANDING:
	                this.activity.hideRefreshProgress();
	            	
	            	break;
	            default:

	            	break;
	            }
	        }			
		}
	}
}
