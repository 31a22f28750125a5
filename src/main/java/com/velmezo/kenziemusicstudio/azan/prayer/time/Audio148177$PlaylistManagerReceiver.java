package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the list when the playlist manager has loaded,
 * expanded or failed to expand the playlist.
 */
public class Audio148177$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio148177 activity;
	
	public Audio148177$PlaylistManagerReceiver(Audio148177 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		
		// Check if we are playing... if yes, then we need to merge
		// in the updated playlist info AND to keep the player going.
		boolean shouldForce = false;
		
		if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Let's check if we should force our playlist into the
			// service, or if we should let the user keep listening.
			shouldForce = (activity.audioService != null 
					&& (activity.audioService.getPlaylist() == null 
							|| activity.audioService.getPlaylist().matches(activity.playlist)));
			
			Playlist newPlaylist = null;
			
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			
			newPlaylist = Audio148177_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				
				// The stored repeat and shuffle preferences override whatever the loaded file
				// held.
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				
				activity.mergePlaylist(activity.playlist);
				activity.restoreListState(activity.getListView());

				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				// Written back after every load.
				activity.savePlaylist();
				
				if (shouldForce)
				{
					// Set the playlist.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(0);
				}
				
				activity.updateSeekBar();
				
				// A paused player hides the progress animation that updateSeekBar may have left
				// running.
				if (activity.audioService != null && activity.isPlaybackActive() && activity.audioService.getState() == PlayerState.Paused)
				{
					if (activity.progressAnimator !=null)
					{
						activity.progressAnimator.start();
					}
				}
			}
		}
		else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// We don't have any saved playlist, so expand the local one.
			activity.expandPlaylist();
		}
		else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Let's check if we should force our playlist into the
			// service, or if we should let the user keep listening.
			shouldForce = (activity.audioService != null 
					&& (activity.audioService.getPlaylist() == null 
							|| activity.audioService.getPlaylist().matches(activity.playlist)));
			
			Playlist newPlaylist = null;
			
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getShuffleMode();
			
			newPlaylist = Audio148177_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				
				activity.mergePlaylist(activity.playlist);
				activity.restoreListState(activity.getListView());
				
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				if (shouldForce)
				{
					// Set the playlist.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.setPlayerType(0);
				}
			}
			
			// Runs even when the manager returned no playlist, so the refresh spinner always
			// stops.
			activity.hideRefreshProgress();
		}
		else if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else
		{
			if ("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148177.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Did we get this error because of a refresh?
				String statusName = intent.getStringExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws on an unknown status name; only ERROR_EXPANDING stops the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status)
					{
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
}
