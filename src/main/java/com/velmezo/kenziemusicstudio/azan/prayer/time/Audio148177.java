/*
 * Runs a playlist screen that lists its audio tracks, drives a separately bound AudioService with
 * start-service intents, and mirrors the player's state in a seek bar, time labels, title and
 * play/pause buttons. The playlist is either built at once from resource arrays or, when it needs
 * expansion, loaded or expanded by Audio148177_PlaylistManager, whose broadcasts come back through
 * PlaylistManagerReceiver into mergePlaylist and restoreListState. onStart binds the player and
 * registers three receivers; onStop saves the playlist if needed, unbinds and unregisters them, so
 * the receivers exist only between those two calls. Shuffle and repeat modes are kept in shared
 * preferences and pushed into both this screen's playlist and the player's. A per-row context menu
 * sets sounds, shares, fetches track info into a dialog, and controls caching and playback for
 * that row.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio148177 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean debugEnabled = true;
	
	/**
	 * Ids for showDialog and onCreateDialog; the getting-info dialog starts the fetch in
	 * onPrepareDialog, and the track info dialog shows the fetched text.
	 */
	private static final int DIALOG_ABOUT =				0;
	static final int DIALOG_TRACK_INFO =		2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Shared by all instances; onCreate asks it for the action bar title.
	 */
	private static TitleHelper sTitleHelper = new TitleHelper();
	
	/**
	 * The screen's index in R.array.activity_000_classes; -1 means not yet resolved, and onCreate
	 * looks it up only while it is still -1.
	 */
	int activityIndex = -1;
	
	private PlayMode playerMode = PlayMode.STREAM;
	
	/**
	 * The screen's own playlist; the playlist receiver replaces it, and isPlaybackActive compares
	 * it with the player's playlist to decide whether player events belong to this screen.
	 */
	Playlist playlist;
	/**
	 * True when the track arrays need expansion by the playlist manager; the playlist is then
	 * loaded or expanded asynchronously, saved in onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Cached title view; playTrack and onStop null it, so the next setTrackTitle looks it up again
	 * and the next updateSeekBar pulls the player's title.
	 */
	private TextView trackTitleView;

	/**
	 * A single toast reused by showToast, so a new message replaces the text of the one already
	 * showing.
	 */
	private Toast toast = null;
	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog, and read for its scroll offset in
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private ImageView backgroundImage;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Carries the list state from onRestoreInstanceState to onResume, which applies it once and
	 * clears it.
	 */
	private Parcelable listState;
	/**
	 * Refresh menu item, or null before the menu exists or when it was removed;
	 * showRefreshProgress falls back to refreshPending while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved across
	 * recreation.
	 */
	private boolean needsRefresh;
	/**
	 * Records a progress request made before the refresh item existed, so onCreateOptionsMenu can
	 * show the spinner later.
	 */
	private boolean refreshPending;
	/**
	 * Whether the track info dialog is up; saved across recreation, it decides in onCreate which
	 * age limit the playlist load gets and in onPrepareDialog whether the dialog is filled.
	 */
	boolean showingTrackInfo;
	private boolean configChanging;
	
	/**
	 * Last text passed to setTrackTitle; saved so onCreate can restore the title, and compared
	 * with the no-track string by the receiver and this screen.
	 */
	String statusText;
	
	/**
	 * Text and scroll offset for the track info dialog, filled by setTrackInfo, shown by
	 * onPrepareDialog and saved in onSaveInstanceState so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * True while the player connection is up; playTrack binds again only when it is false.
	 */
	boolean serviceBound = false;
	/**
	 * Blocks a second bindService while one is already requested; onStop unbinds when either flag
	 * is set and clears both.
	 */
	private boolean bindRequested = false;
	/**
	 * Gate which row context menu items are offered and whether a chosen one is acted on.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Keeps or removes the action bar share item in onCreateOptionsMenu.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Added to list row positions to get playlist indexes in clicks and context menus; for
	 * example, row 2 with offset 1 maps to track 3.
	 */
	private int playlistOffset;
	
	/**
	 * The bound player or null; controls check it for null before use, and onDestroy clears it.
	 */
	AudioService audioService;
	private Audio148177$AudioServiceReceiver audioServiceReceiver;
	private Audio148177$SetRingtoneReceiver ringtoneReceiver;
	private Audio148177$PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * The cache service or null; handleCacheServiceDisconnected clears it, and several row cache
	 * actions fall back to start-service intents while it is null.
	 */
	AudioCacheService audioCacheService;

	boolean showCurrentTime = false;
	
	/**
	 * Created with the activity on the main thread, so fetch results and error toasts posted
	 * through it run there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
		
	/**
	 * The same connection instance must be passed to unbindService as was given to bindService, so
	 * these are kept for the activity's life.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	/**
	 * The latest cache-state sync; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Track whose info the progress dialog is fetching; saved across recreation and cleared when
	 * the fetch finishes or fails.
	 */
	AudioItem pendingTrack;
	
	// set when the player has to be synced with the list once it is loaded
	boolean needsTrackSync;
	
	/**
	 * The fetch in flight, or null; onDestroy cancels it with interruption.
	 */
	TrackInfoTask loadTask;
	
	/**
	 * Hands a non-stream track to SetRingtoneService. Every failure path shows a toast instead: no
	 * external storage, no playlist, a bad position, a live stream, or a ringtone request that
	 * hasPhoneService rejects.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
		{ 
			// read-write access 
			AudioItem item = null;
			
			if (playlist != null)
			{
				// An out-of-range position leaves item null and ends in the could-not-get-item
				// toast instead of throwing.
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				
				if (item != null)
				{
					// Live streams are refused with a toast that names the kind of sound asked
					// for.
					if (item.getType().isLiveStream())
					{
						Toast.makeText(Audio148177.this
								, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType))
								, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Only TYPE_RINGTONE depends on hasPhoneService; notification and alarm sounds
						// skip that check.
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							// The item, its playlist folder and the RingtoneManager type travel as
							// extras; SetRingtoneReceiver listens for the service's RINGTONE_SET
							// and ERROR broadcasts.
							Intent intent = new Intent(Audio148177.this, SetRingtoneService.class);
							intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(Audio148177.this
									, R.string.unable_to_set_ringtone_on_wifi
									, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(Audio148177.this
							, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio148177.this
						, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} 
		else 
		{ 
			Toast.makeText(Audio148177.this
					, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType))
					, Toast.LENGTH_LONG).show();
		} 			
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file under maxAgeMillis; the
	 * playlist receiver merges a PLAYLIST_LOADED result and answers PLAYLIST_NOT_LOADED by
	 * expanding the playlist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148177.PlaylistManager.action.LOAD"
				, null
				, this
				, Audio148177_PlaylistManager.class);
		intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME", "Audio148177_playlist.json");
		intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Attaches an adapter for the current playlist or points the existing one at it, scrolls back
	 * to the row saveListState stored, and, if needsTrackSync is set, starts track 0 when the
	 * player is idle or is stopped on a different playlist.
	 */
	void restoreListState(ListView listView)
	{
		// Set the list adapter for the ListView
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio148177));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				
				// Both values default to 0, so with nothing saved the list shows its first row at
				// the top.
				getListView().setSelectionFromTop(index, top);
			}

			// check to see if we need to sync up
			if (needsTrackSync && playlist != null && audioService != null)
			{
				// check if playlists match
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				
				// A player that is playing or paused is left alone even on another playlist; only
				// an idle one, or a stopped one on another list, is restarted here.
				if (audioService.isIdle() || (audioService.isStopped() 
						&& !playlistsMatch))
				{
					playTrack(0);
				}
				
				// Cleared whether or not playback started, so a sync request runs at most once.
				needsTrackSync = false;
			}					
		}
	}
	
	/**
	 * Called when a fetch finishes: clears loadTask and pendingTrack so another fetch can start,
	 * then posts a PlaybackStarter with the result to the main thread.
	 */
	void postTrackInfo(AudioItem track, FetchResult result)
	{
		loadTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new PlaybackStarter(this, track, result));
		}			
	}
	
	/**
	 * Builds the info dialog's text from the track and fetch result; artist, album and year are
	 * always cleared, so onPrepareDialog hides those sections.
	 */
	void setTrackInfo(AudioItem track, FetchResult result)
	{
		// The empty result is compared by identity with FetchResult.empty(), so only that shared
		// instance or null takes the plain branch.
		if (result != null && result != FetchResult.empty())
		{
			String newline = System.getProperty("line.separator");
			
			// With a song title the heading gets two line breaks and the song; for example, track
			// "Radio" and song "Live" give "Radio", a blank line, then "Live".
			if (result.getSongTitle().length() > 0)
			{
				trackInfoTitle = track.getTitle() + newline + newline + result.getSongTitle();
			}
			else
			{
				trackInfoTitle = track.getTitle();
			}
			
			// One line each for online or offline (online when the stream status is non-zero),
			// current and unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(result.getStreamStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners
							, Integer.valueOf(result.getCurrentListeners()), Integer.valueOf(result.getUniqueListeners())))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.getPeakListeners())))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.getMaxListeners())))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.getBitrate())))
					.toString();
		}
		else
		{
			trackInfoTitle = track.getTitle();
			trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.getDescription();
	}
	
	/**
	 * SHUFFLE shows the on icon; SEQUENTIAL and any other order show the off icon.
	 */
	void updateShuffleIndicator(PlayOrder newShuffleMode)
	{
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (newShuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}		
	}
	
	/**
	 * Applies a play order to this screen's playlist and to the player's, stores it under
	 * PLAYLIST_MODE for getShuffleMode, updates the icon and toasts a non-empty message.
	 */
	private void setShuffleMode(PlayOrder newShuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.setPlayOrder(newShuffleMode);
			if (newShuffleMode == PlayOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist playerPlaylist = null;
		if (audioService != null)
		{
			playerPlaylist = audioService.getPlaylist();
		}
		if (playerPlaylist != null)
		{
			playerPlaylist.setPlayOrder(newShuffleMode);
			// By && over || precedence, the player's list is shuffled when it differs from this
			// screen's playlist or the screen has none; when they match, only the screen's
			// playlist is shuffled above.
			if (newShuffleMode == PlayOrder.SHUFFLE &&
				(playlist != null && !playerPlaylist.matches(playlist) ||
				playlist == null))
			{
				playerPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(newShuffleMode);
		
		SharedPreferences settings = getSharedPreferences("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				
				// commit writes synchronously, so getShuffleMode reads the new order right away.
				editor.commit();
			}
		}
		
		// if we have a toast message, show it to the user.
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * OFF and any unknown mode show the off icon; ONE_TRACK and ALL_TRACKS show their own.
	 */
	void updateRepeatIndicator(RepeatMode newRepeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (newRepeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}		
	}
	
	/**
	 * Sets the repeat mode on the player and on this screen's playlist, stores it under
	 * REPEAT_MODE for getRepeatMode, updates the icon and toasts a non-empty message.
	 */
	private void setRepeatMode(RepeatMode newRepeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(newRepeatMode);
		}
		
		updateRepeatIndicator(newRepeatMode);
		
		SharedPreferences settings = getSharedPreferences("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				
				editor.commit();
			}
		}
		
		// if we have a toast message, show it to the user.
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}		
	}

	/**
	 * Exactly one of play and pause is visible: pause only when isPlaying is true and the player
	 * runs this screen's playlist, play in every other case.
	 */
	void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean active = isPlaying && isPlaybackActive();
		
		// update the player controls, if necessary
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (active)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (active)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only while the cache service is bound and the file it maps the uri to exists; a null or
	 * empty uri counts as not cached.
	 */
	boolean isTrackCached(String uri)
	{
		return audioCacheService != null
				&& uri != null
				&& uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * True when html is non-null and differs from lastBadHtml; a null value gives false, and
	 * onPrepareDialog then posts an empty result instead of fetching.
	 */
	boolean isNewHtml(final String html)
	{
		// if our html has changed, we want to load the track info.
		// Otherwise, we want to use our saved values.
		boolean hasChanged = false;
		if (html != null && !html.equals(lastBadHtml))
		{
			// our html has changed.
			hasChanged = true;
		}
			
		return hasChanged;
	}
	
	/**
	 * Moves the playlist cursor, hands the playlist to the player and starts it with a play intent
	 * carrying TRACK_INDEX.
	 */
	void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		// The adapter lookup must find a row at position and the player must be bound; otherwise
		// only the cursor has moved.
		if (getListAdapter().getItem(position) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(0);
			audioService.setUserRequested(true);
			
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TRACK_INDEX", position);
			startService(startIntent);
			
			// Dropping the cached title view makes the next updateSeekBar pull the new track's
			// title from the player.
			trackTitleView = null;
			
			// Without a binding the play intent doubles as the bind intent; with one, the seek bar
			// is refreshed at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Stream uri that isNewHtml treats as already tried; volatile so a write from another thread
	 * is visible on the main thread.
	 */
	volatile String lastBadHtml;
	
	I19eHelper i19eHelper;
	
	/** Whether the cache service is connected. */
	boolean cacheServiceBound;
	
	/** The cover URL of the track whose info is shown. */
	String trackInfoUrl;
	
	/** The key under which this screen hands its playlist to AudioService. */
	static String getPlaylistKey()
	{
		return Audio148177.class.getName();
	}
	
	static String getLogTag()
	{
		return "Audio148177";
	}
	
	/**
	 * Drops the cache service so row actions fall back to start-service intents and isTrackCached
	 * returns false.
	 */
	void handleCacheServiceDisconnected()
	{
		audioCacheService = null;
	}
	
	/** Blinks the current time while the player is paused. */
	void showPausedState()
	{
		progressAnimator.start();
	}
	
	/** Shows the playlist the player now shares with this screen. */
	void refreshPlaylistState()
	{
		restoreListState(getListView());
	}
	
	/** Brings the rows' cache states in line with the player and the cache. */
	void updatePlaylistCacheStates()
	{
		// Each call creates a new task and replaces the reference, so onStop cancels only the
		// latest one.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	void clearLoadTask()
	{
		loadTask = null;
	}
	
	void clearPendingTrack()
	{
		pendingTrack = null;
	}
	
	void scrollTrackInfoToTop()
	{
		trackInfoScrollY = 0;
	}
	
	/** Plays the track whose info was fetched, unless the player already plays it. */
	void startPlayback(String cacheId)
	{
		// indexOfUri gives -1 for a uri not in the list, and a missing playlist gives -1 too;
		// either way nothing plays.
		int index = (playlist != null) ? playlist.indexOfUri(cacheId) : -1;
		// The short-circuit dereferences audioService only after isPlaybackActive has shown it is
		// non-null; a track already current and playing is not restarted.
		if (index != -1 && !(isPlaybackActive() && playlist.isCurrentIndex(index) && audioService.isPlaying()))
		{
			playTrack(index);
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////
	// onActivityResult - used when a sub-activity returns some information.
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//
	////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////
	// onBackPressed()
	
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		
		super.onBackPressed();
	}
	
	//
	////////////////////////////////////////////////////////////////////////////////
	
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
		    // Created on first use with an empty text and reused afterwards.
		    if (toast == null) {
		        // Create toast on the first call only
		        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    }
		    if (toast != null)
		    {
		    	toast.setText(msg);
		    	toast.show();
		    }
	    }
	}
	
	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName = "";
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "+ringtoneType);
		}
		
		return typeName;
	}
	
	/**
	* on click listener for the play, pause, stop, prev, next and indicator buttons.
	*/
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			
			if (id == R.id.play)
			{
				// Play hands this screen's playlist to the player and resumes at its current
				// index, or at 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(0);
					
	                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                startIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TRACK_INDEX", 
	                		(playlist != null) ? playlist.getCurrentIndex() : 0);
	                startIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PLAYER_TYPE", 0);
	                startService(startIntent);					
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
	                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(pauseIntent);
				}					
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
	                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(stopIntent);
				}				
			}
			else if (id == R.id.prev)
			{
				// With the player on this playlist, prev and next go to the service; otherwise
				// only the screen's cursor moves and the list is redrawn, without playback.
				if (isPlaybackActive())
				{
	                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
	                startService(intent);
					return;
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio148177.this
							, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaybackActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                startService(intent);
					return;
				}
				else if (playlist != null)
				{
					playlist.advance(TrackAdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio148177.this
							, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				PlayOrder newShuffleMode;
				String toastMessage;

				// Any order other than SEQUENTIAL toggles to SEQUENTIAL.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL)
				{
					newShuffleMode = PlayOrder.SHUFFLE;
					toastMessage = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					newShuffleMode = PlayOrder.SEQUENTIAL;
					toastMessage = getString(R.string.audio_shuffle_is_off);
				}
				
				setShuffleMode(newShuffleMode, toastMessage);
			}							
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode repeatMode = getRepeatMode();
				RepeatMode newRepeatMode;
				String toastMessage;
				
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unknown mode changes
				// nothing.
				switch (repeatMode)
				{
					case OFF:
						newRepeatMode = RepeatMode.ONE_TRACK;
						toastMessage = getString(R.string.repeating_current_song);
						break;
					case ONE_TRACK:
						newRepeatMode = RepeatMode.ALL_TRACKS;
						toastMessage = getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS:
						newRepeatMode = RepeatMode.OFF;
						toastMessage = getString(R.string.repeat_is_off);
						break;
					default:
						return;
				}
				
				setRepeatMode(newRepeatMode, toastMessage);
			}
		}
	}
	
	
	////////////////////////////////////////////////////////////////////////////////
	// onContextItemSelected - for when the context menu selection happens
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) 
	{
		// Item ids carry the row position and group ids the action, as onCreateContextMenu sets
		// them; adding the offset turns the row into a playlist index.
		boolean ret = false;
		
		int position = item.getItemId();
		
		// Items with id -1 go straight to the superclass.
		if (position != -1)
		{
			// get the track for this position
			
			position += playlistOffset;

			switch (item.getGroupId())
			{
				case 1:
				{
					if (ringtoneAllowed)
					{
						setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
				case 2:
				{
					if (notificationAllowed)
					{
						setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
				case 3:
				{
					if (alarmAllowed)
					{
						setRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
				case 4:
				{
					if (shareAllowed)
					{
						Intent intent = null;
						AudioItem track = null;
						String msg = "";
						if (playlist != null)
						{
							track = playlist.getItem(position);
							if (track != null)
							{
								// The share text names the row's track; the app name is used
								// instead when the text comes out empty.
								msg = buildListeningText(track);
								
								if (msg.length() == 0)
								{
									msg = getString(R.string.listening_to, ActionBarHelper.getAppName(this, activityIndex));
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							}
							else
							{
								Toast.makeText(Audio148177.this
										, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio148177.this
									, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				case 6:
				{
					if (playlist != null)
					{
						AudioItem track = null;	
						
						track = playlist.getItem(position);
						
						if (track != null)
						{
							pendingTrack = track;
							
							// The fetch itself starts in onPrepareDialog, which reads
							// pendingTrack.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case 11:
				{
					if (playlist != null)
					{
						AudioItem track = null;	
						
						track = playlist.getItem(position);
						
						if (track != null && track.isCacheable() && !track.getType().isLiveStream())
						{
							// Without a bound cache service the download is requested by intent;
							// this group asks for autoplay, while group 12 downloads with autoplay
							// off.
							if (audioCacheService == null)
							{
								Intent startIntent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DOWNLOAD"
										, null
										, getApplicationContext()
										, AudioCacheService.class);
								startIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", track.getUri());
								startIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", true);
								startService(startIntent);
							}
							else
							{
								audioCacheService.download(track.getUri(), false, true);
							}
						}
					}
					
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem track = null;	
						
						track = playlist.getItem(position);
						
						if (track != null && track.isCacheable() && !track.getType().isLiveStream())
						{
							if (audioCacheService == null)
							{
								Intent startIntent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DOWNLOAD"
										, null
										, getApplicationContext()
										, AudioCacheService.class);
								startIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", track.getUri());
								startIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", false);
								startService(startIntent);
							}
							else
							{
								audioCacheService.download(track.getUri(), false, false);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling needs the bound cache service; otherwise nothing happens.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem track = null;						
						track = playlist.getItem(position);
												
						if (track != null)
						{
							audioCacheService.cancelDownload(track.getUri());
						}
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem track = null;						
						track = playlist.getItem(position);
												
						if (track != null)
						{
							// Deletes through the bound service when there is one, else by a
							// start-service intent.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(track.getUri());
							}
							else
							{
								Intent startIntent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DELETE"
										, null
										, getApplicationContext()
										, AudioCacheService.class);
								startIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", track.getUri());
								startService(startIntent);
							}
						}
					}
					break;
				}
				// Groups 14 and 15 both play the chosen row.
				case 14:
				{
					playTrack(position);
					break;
				}
				case 15:
				{
					playTrack(position);
					break;
				}
				case 16:
				{
					// Pause, and stop below, act only when the player is on this playlist and the
					// chosen row is its current track.
					if (audioService != null && playlist != null)
					{
						// only pause if the selected track is the one in the player
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.setPlayerType(0);
							audioService.setUserRequested(true);
							
	                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                        startService(pauseIntent);
						}
					}				
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						// only stop if the selected track is the one in the player
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.setPlayerType(0);
							audioService.setUserRequested(true);
							
	                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                        startService(stopIntent);
						}
					}
					break;
				}
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						// Resets a track's progress to zero: for the player's current track the
						// player also seeks to 0, and for any other track only the cache's stored
						// progress is reset, which needs the cache service.
						boolean trackQueued = false;
						
						// first make sure that the current track is the same.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							// Right, let's reset the current playlist and playing service.
							audioService.setPlayerType(0);
							audioService.setUserRequested(true);
	                        audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							trackQueued = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
							
							trackQueued = true;
						}
						
						if (trackQueued)
						{
							// Now let's tell the list that it is time to update.
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}				
					break;
				}
				default:
				{
					// Unknown groups return the superclass's answer and skip setting ret.
					return super.onContextItemSelected(item);
				}
			}
			
	    	ret = true;
		}
	    else 
	    {
	        ret = super.onContextItemSelected(item);
	    }  
	    
	    return ret;
	}
	
	
	////////////////////////////////////////////////////////////////////////////////
	// onCreate - create the view and get ready!
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Inflates the layout and controls, wires the buttons, restores saved dialog and refresh
		// state, then either builds the playlist now or starts or awaits an asynchronous load or
		// expansion.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id.
			musicControlsStub.setInflatedId(View.NO_ID);
			
			// inflate replaces the stub in the layout with the controls.
			View musicControlsView = musicControlsStub.inflate();
			
			if (musicControlsView != null)
			{
				// adjust the foreground color
				TextView trackTitle = (TextView)musicControlsView.findViewById(R.id.track_title);
				if (trackTitle != null)
				{
					try {
						trackTitle.setTextColor(ColorUtil.parseColor("#bebebe"));
					} catch (IllegalArgumentException ex) {
						// do nothing, leave in default color
					}
				}					
			}
			else
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		// Every control routes its clicks to onClick, which dispatches by view id.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);			
		}
		View repeatIndicator = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);			
		}
		
		if (activityIndex == -1)
		{
			activityIndex = ActionBarHelper.getThemeIndex(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar
					, false
					, sTitleHelper.getTitle(this, "list"));
			
			ActionBarHelper.applyTheme(this, actionBar, activityIndex);
		}
		
		ListView listView = getListView();
		
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageUtil.loadImage(backgroundImage, getResources(), R.drawable.audio148177_background_image);
		}
		
		View background = findViewById(R.id.background_frosting);
		if (background != null)
		{
			background.setBackgroundColor(0x7f333333);
		}
		
		boolean trackInfoPending = false;
		
		// Restores what onSaveInstanceState stored under the same keys.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			
			// A fetch in progress or an open dialog at save time counts as pending for the load's
			// age limit below.
			trackInfoPending = pendingTrack != null || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Passing the text back through setTrackTitle also puts it on screen.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
				
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// No sync is requested at creation; restoreListState only syncs when this is set.
		needsTrackSync = false;
		
		// With the manager idle, expansion need is decided afresh: an expandable playlist is
		// loaded from file, and the receiver expands it if that fails; otherwise it is built from
		// the arrays now.
		if (!Audio148177_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.needsExpansion(this, R.array.Audio148177_track_types, R.array.Audio148177_track_files);
			
			if (playlistExpandable)
			{
				// Keeps the refresh item in the menu; the age limit 24*60*60*1000 is 86,400,000
				// ms, one day.
				needsRefresh = true;
				
				// tell the service to load the playlist; accept any age if track info was being shown
				loadPlaylist(!showingTrackInfo 
						&& !trackInfoPending ? 24*60*60*1000 : 0);
			}
			else
			{
				// The same id, arrays and modes as expandPlaylist uses, built synchronously, then
				// shown at once.
				playlist = new PlaylistExpander(this).setId("Audio148177/playlist_613059_341420_148177")
						.setResources(this
								, R.array.Audio148177_track_files
								, R.array.Audio148177_track_titles
								, R.array.Audio148177_track_descriptions
								, R.array.Audio148177_track_types)
						.setUpdateMode(PlaylistUpdateMode.AUTOMATIC)
						.setPlayOrder(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setSource(getClass().getName())
						.build();
				restoreListState(listView);
			}
		}
		else
		{
			// While the manager is busy its broadcast will deliver the playlist; a fresh start
			// still computes the flags, and a recreation keeps the saved ones.
			if (savedInstanceState == null)
			{
				needsRefresh = playlistExpandable = Playlist.needsExpansion(this, R.array.Audio148177_track_types, R.array.Audio148177_track_files);
			}
			
			// Check if we're currently expanding the playlist.
			if (Audio148177_PlaylistManager.isExpanding(this))
			{
				// Only expansion shows the spinner; the receiver hides it on PLAYLIST_EXPANDED or
				// ERROR_EXPANDING.
				showRefreshProgress();
			}			
		}
		
		// let the hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		
		ThemeHelper.apply(this);
			
		// The display's rotation is recorded at creation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();			
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// onCreateContextMenu.
	@Override
	public void onCreateContextMenu(ContextMenu menu, View listView
			, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    // The track info item is offered only when the row has a track; the sound and share items
	    // need only a valid index, and the ringtone item also needs a phone.
	    super.onCreateContextMenu(menu, listView, menuInfo);
	    
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    
	    // Item ids hold info.position without the offset, and onContextItemSelected adds the
	    // offset itself.
	    int position = info.position + playlistOffset;
	    
	    if (playlist != null && playlist.isValidIndex(position))
	    {
	    	AudioItem track = playlist.getItem(position);
	    	if (track != null)
	    	{
	    		menu.setHeaderTitle(track.getTitle());
	    		
		        menu.add(6, info.position, 0
		        		, R.string.audio_context_menu_track_info);
	    	}
	    	else
    		{
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		
	    	if (ringtoneAllowed && hasPhoneService())
		    {
		        menu.add(1, info.position, 0
		        		, R.string.audio_context_menu_ringtone);
		    }
		    if (notificationAllowed)
		    {
		        menu.add(2, info.position, 0
		        		, R.string.audio_context_menu_notification_sound);
		    }
		    if (alarmAllowed)
		    {
		        menu.add(3, info.position, 0
		        		, R.string.audio_context_menu_alarm_sound);
		    }
		    if (shareAllowed)
		    {
		    	menu.add(4, info.position, 0
		        		, R.string.audio_context_menu_share);
		    }
	    }
	}
	
	/**
	 * Builds the share text from a track's title, adding whichever of artist, album and year exist
	 * in parentheses and the uri when the track shows it; without a title the uri alone is used.
	 */
	private String buildListeningText(AudioItem track)
	{
		String trackLabel = "";
		
		if (track != null)
		{
			trackLabel = track.getTitle();
			String artist = null;
			String album = null;
			String year = null;
			// Without a title, artist, album and year are not consulted.
			if (trackLabel == null || trackLabel.length() <= 0)
			{
				trackLabel = track.getUri();
				if (trackLabel == null || trackLabel.length() <= 0)
				{
					trackLabel = "";
				}
				else
				{
					trackLabel = track.getUri();
				}
			}
			else
			{
				artist = track.getArtist();
				album = track.getAlbum();
				year = track.getYear();
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// For example, title "A", artist "B" and year "Y" give "A (B, Y)", and album "C"
				// alone gives "A (C)".
				if (hasArtist || hasAlbum || hasYear)
				{
					trackLabel += " (";
					
					if (hasArtist)
					{
						trackLabel += artist;
						
						if (hasAlbum)
						{
							trackLabel += ", "+album;
						}
						if (hasYear)
						{
							trackLabel += ", "+year;
						}
					}
					else if (hasAlbum)
					{
						trackLabel += album;
						
						if (hasYear)
						{
							trackLabel += ", "+year;
						}
					}
					else if (hasYear)
					{
						trackLabel += year;
					}
					trackLabel += ")";
				}
				
				// The uri follows the label after a space, or stands alone if the label is empty.
				if (track.showsUri())
				{
					if (trackLabel.length() > 0)
					{
						trackLabel += " ";
					}
					
					trackLabel += track.getUri();
				}
			}
		}
		
		return getString(R.string.listening_to, trackLabel);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    // Each dialog is created once per id; onPrepareDialog fills it every time it is shown.
	    Dialog dialog;
	    
	    switch(id) 
	    {
	    case DIALOG_ABOUT:
	        dialog = AboutDialogFactory.createAboutDialog(this);
	        break;
	    case DIALOG_TRACK_INFO:
	    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    	dialog = new AlertDialog.Builder(this)
	        .setTitle(R.string.track_info_dialog_title)
	        .setView(trackInfoView)
	        .setPositiveButton(android.R.string.ok, new DialogOkListener(this))
	        .setOnCancelListener(new DismissCancelListener(this))
	        .create();
	    	break;
	    case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new LoadCancelListener(this));
	    	break;
	    default:
	        dialog = super.onCreateDialog(id);
	        break;
	    }
	    return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getSupportMenuInflater();
	    
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (shareMenuEnabled)
	    {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null)
				{
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is built now, so it names the track playing when the menu
					// was created.
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
	    }
	    else
	    {
	    	menu.removeItem(R.id.share);
	    }
	    
		ActionBarHelper.addMenuItems(inflater, menu, false);
	    
	    // refreshItem is kept only when the refresh action is wanted, and a progress request made
	    // earlier is replayed now.
	    if (needsRefresh)
	    {
	    	refreshItem = menu.findItem(R.id.refresh);
	    	if (refreshPending)
	    	{
	    		showRefreshProgress();
	    	}
	    }
	    else
	    {
	    	refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    
	    return super.onCreateOptionsMenu(menu);
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// onDestroy - this is when we're going away for good.
	
	@Override
	protected void onDestroy() 
	{
		// Cancels any fetch and drops the player and background references held by this screen.
		LifecycleHelper.onDestroy(this);
		
		super.onDestroy();
		
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingTrack = null;
		
		this.audioService = null;
		
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// A tap plays the tapped track; negative indexes are ignored.
		int trackIndex = position + playlistOffset;
		
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Items handled here set ret; the rest fall to ActionBarHelper and then to the superclass.
		boolean ret = false;
		
	    switch (item.getItemId()) 
	    {
	    case R.id.stop:
	        if (audioService != null)
	        {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
	        }
	    		
	    	ret = true;
	        break;
	    
	    case R.id.refresh:
	    	saveListState();
	    	
	    	expandPlaylist();
	    	
	    	ret = true;
	    	
	        break;
	    case R.id.share:
			startActivity(createShareIntent());
	        ret = true;
	        break;
	    // The shuffle items, and repeat items without a playlist, leave ret false, so they also
	    // reach ActionBarHelper.handleMenuItem; the method returns true unless that helper
	    // declines, in which case the superclass decides.
	    case R.id.shuffle_mode_on:
	    	setShuffleMode(PlayOrder.SHUFFLE, null);
	    	break;
	    case R.id.shuffle_mode_off:
	    	setShuffleMode(PlayOrder.SEQUENTIAL, null);
	    	break;
	    case R.id.repeat_mode_off:
	    	if (playlist != null)
	    	{
	    		setRepeatMode(RepeatMode.OFF, null);
	    		ret = true;
	    	}
	    	break;
	    case R.id.repeat_mode_single:
	    	if (playlist != null)
	    	{
	    		setRepeatMode(RepeatMode.ONE_TRACK, null);
	    		ret = true;
	    	}
	    	break;
	    case R.id.repeat_mode_all:
	    	if (playlist != null)
	    	{
	    		setRepeatMode(RepeatMode.ALL_TRACKS, null);
	    		ret = true;
	    	}
	    	break;
	    // Scrolls to the current track only when the player is on this playlist and has a current
	    // index; any other case toasts that there is no current track.
	    case R.id.goto_current_track:
	    	if (playlist != null)
	    	{
	    		AudioService service = audioService;
	    		if (service != null && playlist.matches(service.getPlaylist()) && playlist.getCurrentIndex() != -1)
	    		{
	    			getListView().setSelection(playlist.getCurrentIndex());
	    			ret = true;
	    			break;
	    		}
	    	}
	    	
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();	    	
	    	ret = true;
	    	break;
	    }
	    
		// A false from handleMenuItem sends the item to the superclass; a true, or an item already
		// handled, returns true.
		if (!ret && !ActionBarHelper.handleMenuItem(this, item))
		{
			ret = super.onOptionsItemSelected(item);
		}
		else
		{
			ret = true;
		}
		
	    return ret;
	}

	////////////////////////////////////////////////////////////////////////////////
	// onPause - save the list state while we're in the background.
	
	@Override
	protected void onPause() 
	{
		LifecycleHelper.onPause(this);
		
		super.onPause();
		
		// The list position is saved on every pause so restoreListState can return to it.
		saveListState();
		
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		// The info dialog is filled from the trackInfo fields; the progress dialog starts the
		// fetch for pendingTrack.
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			// The fields are not applied unless showingTrackInfo is set.
			if (showingTrackInfo && trackInfoView != null)
			{
	        	TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        		if (titleText != null)
        		{	                       				
            		// An empty title shows a placeholder instead of a blank line.
            		if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            		{
        				titleText.setText(trackInfoTitle);
            		}
            		else
            		{
            			titleText.setText(getString(R.string.track_has_no_title));
            		}
        		}
        		
        		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        		View artistLine = trackInfoView.findViewById(R.id.artist_line);        		
        		TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        		
        		// Each section's heading, divider and text are shown together when its text is
        		// non-empty and hidden together otherwise; the sections for description,
        		// shoutcast, year, album and artist all follow this pattern.
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        		{
        			if (artistHeading != null)
        			{
        				artistHeading.setVisibility(View.VISIBLE);
        			}
        			if (artistLine != null)
        			{
        				artistLine.setVisibility(View.VISIBLE);
        			}
        			if (artistText != null)
        			{
        				artistText.setText(trackInfoArtist);
        				artistText.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (artistHeading != null)
        			{
        				artistHeading.setVisibility(View.GONE);
        			}
        			if (artistLine != null)
        			{
        				artistLine.setVisibility(View.GONE);
        			}
        			if (artistText != null)
        			{
        				artistText.setVisibility(View.GONE);
        			}
        		}
        		
        		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        		View albumLine = trackInfoView.findViewById(R.id.album_line);        		
        		TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        		
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        		{
        			if (albumHeading != null)
        			{
        				albumHeading.setVisibility(View.VISIBLE);
        			}
        			if (albumLine != null)
        			{
        				albumLine.setVisibility(View.VISIBLE);
        			}
        			if (albumText != null)
        			{
        				albumText.setText(trackInfoAlbum);
        				albumText.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (albumHeading != null)
        			{
        				albumHeading.setVisibility(View.GONE);
        			}
        			if (albumLine != null)
        			{
        				albumLine.setVisibility(View.GONE);
        			}
        			if (albumText != null)
        			{
        				albumText.setVisibility(View.GONE);
        			}
        		}
        		
        		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        		View yearLine = trackInfoView.findViewById(R.id.year_line);        		
        		TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        		
        		if (trackInfoYear != null && trackInfoYear.length() > 0)
        		{
        			if (yearHeading != null)
        			{
        				yearHeading.setVisibility(View.VISIBLE);
        			}
        			if (yearLine != null)
        			{
        				yearLine.setVisibility(View.VISIBLE);
        			}
        			if (yearText != null)
        			{
        				yearText.setText(trackInfoYear);
        				yearText.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (yearHeading != null)
        			{
        				yearHeading.setVisibility(View.GONE);
        			}
        			if (yearLine != null)
        			{
        				yearLine.setVisibility(View.GONE);
        			}
        			if (yearText != null)
        			{
        				yearText.setVisibility(View.GONE);
        			}
        		}
        		
        		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);        		
        		TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        		
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        		{
        			if (shoutcastHeading != null)
        			{
        				shoutcastHeading.setVisibility(View.VISIBLE);
        			}
        			if (shoutcastLine != null)
        			{
        				shoutcastLine.setVisibility(View.VISIBLE);
        			}
        			if (shoutcastText != null)
        			{
        				shoutcastText.setText(trackInfoShoutcast);
        				shoutcastText.setVisibility(View.VISIBLE);
        			}
        		}
        		else
        		{
        			if (shoutcastHeading != null)
        			{
        				shoutcastHeading.setVisibility(View.GONE);
        			}
        			if (shoutcastLine != null)
        			{
        				shoutcastLine.setVisibility(View.GONE);
        			}
        			if (shoutcastText != null)
        			{
        				shoutcastText.setVisibility(View.GONE);
        			}
        		}
        		
        		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	        	TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        		
	        	if (trackInfoDescription != null && trackInfoDescription.length() > 0)
	        	{
        			if (descriptionHeading != null)
        			{
        				descriptionHeading.setVisibility(View.VISIBLE);
        			}
        			if (descriptionLine != null)
        			{
        				descriptionLine.setVisibility(View.VISIBLE);
        			}
        			if (descriptionText != null)
        			{
    					descriptionText.setText(trackInfoDescription);
    					descriptionText.setVisibility(View.VISIBLE);
    					
    					ScrollView svBase = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    					if (svBase != null)
    					{
    						// Posted so the scroll runs after the view's pending layout.
    						svBase.post(new ScrollToRunnable(this, svBase));
    					}
        			}
	        	}
	        	else
	        	{
        			if (descriptionHeading != null)
        			{
        				descriptionHeading.setVisibility(View.GONE);
        			}
        			if (descriptionLine != null)
        			{
        				descriptionLine.setVisibility(View.GONE);
        			}
        			if (descriptionText != null)
        			{
        				descriptionText.setVisibility(View.GONE);
        			}
	        	}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Streams go through HtmlFetchTask unless their uri equals lastBadHtml; local tracks
			// read metadata from their asset, and other tracks use StreamMetadataTask. loadTask
			// holds whichever runs.
			if (pendingTrack != null)
			{
				// The track info is loaded asynchronously, since it may
				// involve network access.
				if (pendingTrack.getType().isLiveStream())
				{
					if (isNewHtml(pendingTrack.getUri()))
					{
						AudioItem trackToLoad = pendingTrack;
						
						PlaybackCallback callback = new PlaybackCallback(this, trackToLoad);
						
						HtmlFetchTask task = new HtmlFetchTask(callback);
						loadTask = task;
						task.execute(trackToLoad.getUri());
					}
					else
					{
						postTrackInfo(pendingTrack, FetchResult.empty());
					}
				}
				else
				{
					AudioItem trackToLoad = pendingTrack;
					
					MetadataReadyCallback callback = new MetadataReadyCallback(this, trackToLoad);
					if (trackToLoad.isLocal())
					{
						String url = null;
						MetadataLoader task;
						task = new MetadataLoader(callback);
						loadTask = task;
						try
						{
							url = trackToLoad.getUri();
							// Asset path is folder + "/" + uri when a folder is set. For example,
							// folder "audio" and uri "a.mp3" give "audio/a.mp3".
							// The playlist may still be loading after a recreation; its folder is its id.
							String folder = this.playlist != null ? this.playlist.getFolder() : "Audio148177/playlist_613059_341420_148177";
							
							// The folder takes the id used when the playlist is built, so a fetch
							// right after recreation still finds the asset.
							if (folder != null && !"".equals(folder))
							{
								url = folder + "/" + url;
							}
							
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor.
							AssetFileDescriptor descriptor = getAssets().openFd(url);
							
							task.execute(descriptor);
						} 
						catch (IOException e) 
						{
							// On failure the markers are cleared as postTrackInfo would, and a
							// TrackInfoUpdater for the track is posted instead of a result.
							e.printStackTrace();
							loadTask = null;
							pendingTrack = null;
							
							if (handler != null)
							{
								handler.post(new TrackInfoUpdater(this, trackToLoad));
							}
						}
					}
					else
					{
						StreamMetadataTask task;
						task = new StreamMetadataTask(callback);
						loadTask = task;
						task.execute(trackToLoad.getUri());
					}
				}
			}
			else
			{
				// No pending track means there is nothing to fetch, so an error toast is posted.
				if (handler != null)
				{
					handler.post(new TrackInfoErrorToast(this));
				}
			}
		}
	}	

	////////////////////////////////////////////////////////////////////////////////
	// onPrepareOptionsMenu - update the menu here
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Each time the menu is shown, checks the submenu items that match the stored shuffle and
		// repeat modes.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				PlayOrder shuffleMode = getShuffleMode();
				
				int shuffleModeMenuId = R.id.shuffle_mode_on;
				
				if (shuffleMode == PlayOrder.SEQUENTIAL)
				{
					shuffleModeMenuId = R.id.shuffle_mode_off;
				}
				
				MenuItem shuffleModeMenuItem = shuffleModeSubMenu.findItem(shuffleModeMenuId);
				if (shuffleModeMenuItem != null)
				{
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				// Unknown modes check the off item.
				int repeatModeMenuId = R.id.repeat_mode_off;
				
				RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode)
				{
					case OFF:
						repeatModeMenuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeMenuId = R.id.repeat_mode_all;
						break;
					default:
						repeatModeMenuId = R.id.repeat_mode_off;
						break;
				}
								
				MenuItem repeatModeMenuItem = repeatModeSubMenu.findItem(repeatModeMenuId);
				if (repeatModeMenuItem != null)
				{
					repeatModeMenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	final void setTotalTime(String totalTime)
	{
    	if (totalTimeView == null)
    	{
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}

    	if (totalTimeView != null)
    	{
    		totalTimeView.setText(totalTime);
    	}
	}
	
	/**
	* asks the playlist manager to expand the current playlist
	*/
	
	final void expandPlaylist()
	{
		// Builds a fresh playlist with the same id as onCreate's, hands it to the manager as its
		// current playlist, and asks the manager to expand it from the four arrays and save the
		// result to the file loadPlaylist reads.
		Intent serviceIntent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148177.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio148177_PlaylistManager.class);
		
		PlaylistExpander expander = new PlaylistExpander(this);
		
		expander.setId("Audio148177/playlist_613059_341420_148177");
		
		expander.setUpdateMode(PlaylistUpdateMode.AUTOMATIC);
		
		Playlist playlist = expander.setPlayOrder(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setSource(this.getClass().getName())
			.build();

		// A null build is reported with a toast and the list is redrawn with the existing
		// playlist.
		if (playlist != null)
		{
			// make the last expanded playlist available
			// for immediate loading.
			Audio148177_PlaylistManager.setCurrentPlaylist(playlist);
			
			serviceIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILES_RES_ID", R.array.Audio148177_track_files);
			serviceIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio148177_track_titles);
			serviceIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio148177_track_descriptions);
			serviceIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio148177_track_types);
			// we are expanding and saving the file
			serviceIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME", "Audio148177_playlist.json");
			// we are going to try to save this playlist after expanding it.
			serviceIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	
			startService(serviceIntent);
			
			// The spinner stays until the receiver hides it on PLAYLIST_EXPANDED or
			// ERROR_EXPANDING.
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(Audio148177.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			// Restore our list state.
			ListView listView = getListView();
			restoreListState(listView);
		}
	}
	
	/**
	 * The text goes into statusText even when no title view exists yet, so it is saved and
	 * restored.
	 */
	final void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		
    	if (trackTitleView == null)
    	{
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}

    	if (trackTitleView != null)
    	{
    		trackTitleView.setText(trackTitle);
    	}
	}

	
	final void setCurrentTime(String currentTime)
	{
    	if (currentTimeView == null)
    	{
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}

    	if (currentTimeView != null)
    	{
    		currentTimeView.setText(currentTime);
    	}
	}
	
	/**
	 * The REPEAT_MODE preference decides, defaulting to OFF; setRepeatMode writes it.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		
		SharedPreferences settings = getSharedPreferences("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			// valueOf throws IllegalArgumentException if a stored name matches no RepeatMode.
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.getRepeatMode();
			}
			else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		
		return repeatMode;
	}

	/**
	 * The PLAYLIST_MODE preference decides, defaulting to SEQUENTIAL; setShuffleMode writes it,
	 * and valueOf throws on an unknown stored name.
	 */
	final PlayOrder getShuffleMode()
	{
		PlayOrder shuffleMode = null;
		
		SharedPreferences settings = getSharedPreferences("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			shuffleMode = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.getPlayOrder();
			}
			else
			{
				if (audioService != null)
				{
					shuffleMode = audioService.getPlayOrder();
				}
				else
				{
					
					shuffleMode = PlayOrder.SEQUENTIAL;
				}
			}
		}
		
		return shuffleMode;
	}
	
	
	/**
	 * Stores the first visible row and its pixel offset for restoreListState, plus the playlist's
	 * player state and current index.
	 */
	private void saveListState()
	{
		int index = getListView().getFirstVisiblePosition();
		
		View v = getListView().getChildAt(0);
		// The offset is negative when the first row is partly scrolled off, and 0 when the list
		// has no rows.
		int top = (v == null) ? 0 : v.getTop();
	
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) 
	    	{
	    		editor.putInt("listIndex", index);
	    		editor.putInt("listTop", top);
	    		
	    		if (playlist != null)
	    		{
	    			editor.putString("playerState", playlist.getPlayerState().name());
	    			editor.putInt("currentTrack", playlist.getCurrentIndex());
	    		}
	    		
		    	editor.commit();
	    	}
		}
	}
	
	/**
	 * True when the player is bound and plays a playlist that matches this screen's; receivers and
	 * controls use it to tell this screen's playback from another's.
	 */
	final boolean isPlaybackActive()
	{
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * True unless the telephony manager reports PHONE_TYPE_NONE; a missing manager counts as a
	 * phone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Builds a plain-text share intent naming what plays: the prepared player's title, unless it
	 * is the no-track text, plus the current item's uri when shown; else the playlist's current
	 * item; and the app name when nothing else gives text.
	 */
	private Intent createShareIntent()
	{
		// basic intent stuff for sharing
		String msg = "";
		// A prepared player is used whatever playlist it plays.
		if (audioService != null && audioService.isPrepared())
		{
			String trackTitle = audioService.getTrackTitle();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
			{
				msg = getString(R.string.listening_to, trackTitle);
			}
			
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.showsUri())
			{
				if (msg.length() > 0)
				{
					msg += " ";
				}
				msg += currentItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			AudioItem item = playlist.getCurrentItem();
			
			msg = buildListeningText(item);
		}
		
		// An empty message falls back to naming the app.
		if (msg.length() == 0)
		{
			msg = getString(R.string.listening_to, ActionBarHelper.getAppName(Audio148177.this, activityIndex));
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		
		return intent;
	}
	
	/**
	 * Swaps the refresh item for an indeterminate spinner when it exists; otherwise refreshPending
	 * asks onCreateOptionsMenu to do it once the item is created.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}
	
	/**
	 * Clears the pending request too, so a recreated menu shows no spinner.
	 */
	final void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		
		refreshPending = false;
	}

    /**
     * Blinks the current-time label while paused; the receivers start and stop it.
     */
    LoadingIndicator progressAnimator = new LoadingIndicator(new ButtonBlinkTask(this));
    
    /**
     * Re-finds the seek bar, then, with the player on this playlist, enables it, sets its maximum
     * to the duration and its progress to the position, and fixes the labels and buttons; with any
     * other playlist it only disables the bar.
     */
    final void updateSeekBar()
    {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
    	if (seekBar != null)
    	{
    		// An unprepared player leaves the bar enabled at 0 without touching the time labels.
    		if (audioService != null && isPlaybackActive())
    		{
    			seekBar.setEnabled(true);
    			
    			if (audioService.isPrepared())
    			{
    				seekBar.setMax(audioService.getDuration());
    				
    		    	// The player's title is pulled only after the title view was dropped by
    		    	// playTrack or onStop, so a title a receiver set is not overwritten on every
    		    	// refresh.
    		    	if (trackTitleView == null)
    		    	{
    	        		String streamTitle = audioService.getTrackTitle();
    	        				
    		    		setTrackTitle(streamTitle);
    		    	}			
    					
    				int position = audioService.getCurrentPosition();
    				// A position of -1 is shown as 0 and "0:00"; a duration of -1 likewise gives a
    				// total of "0:00".
    				if (position != -1)
    				{
    					seekBar.setProgress(position);

    			    	setCurrentTime(TimeFormatter.format(position));
    				}
    				else
    				{
    					seekBar.setProgress(0);
    			    	setCurrentTime("0:00");
    				}
    				
    				int duration = audioService.getDuration();
    				if (duration != -1)
    				{
    			    	setTotalTime(TimeFormatter.format(duration));
    				}
    				else
    				{
    			    	setTotalTime("0:00");   					
    				}
    				
    				if (audioService.isPlaying())
    				{
    	    			// progressUpdater is posted once here, one second later, and only while
    	    			// the player is playing.
    	    			seekBar.postDelayed(progressUpdater, 1000);
    				}
    			}
    			else
    			{
    				seekBar.setProgress(0);
    			}
    			
    			// Each call installs a new listener in place of the previous one.
    			seekBar.setOnSeekBarChangeListener(new ProgressChangeListener(this));
    			
    			updatePlayPauseButtons(audioService.isPlaying());
    		}
    		else
    		{
    			seekBar.setEnabled(false);
    		}
    	}
    }

    Runnable progressUpdater = new ProgressUpdater(this);
	
	/**
	 * Saves the current playlist to the file loadPlaylist reads; the playlist is set on the
	 * manager before the service starts so the save sees this playlist.
	 */
	final void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148177.PlaylistManager.action.SAVE", null, this, Audio148177_PlaylistManager.class);
		
		// we are saving the file
		serviceIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME", "Audio148177_playlist.json");
		
		// hand the playlist to the manager directly instead of parceling it
		Audio148177_PlaylistManager.setCurrentPlaylist(playlist);
    	
		startService(serviceIntent);
	}
	
	boolean noConnectivity;
	
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
    	// Saves the list position, the pending fetch, dialog text and scroll, refresh flags and
    	// title under the keys onCreate and onRestoreInstanceState read.
    	super.onSaveInstanceState(outState);
    	
    	listState = getListView().onSaveInstanceState();
    	
    	outState.putParcelable("listState", listState);
    	
    	// Without a pending track the key is absent and onCreate reads null.
    	if (pendingTrack != null)
    	{
    		outState.putParcelable("GettingTrackInfo", pendingTrack);
    	}
    	
    	outState.putString("LastBad7Html", lastBadHtml);
    	
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
    	// The scroll offset is saved only while the dialog is up; otherwise onCreate reads the
    	// default 0.
    	if (showingTrackInfo && trackInfoView != null)
    	{
	    	// use this to save our current position in the dialog
	    	View svBase =  trackInfoView.findViewById(R.id.scrollview);
	    	if (svBase != null)
	    	{
	    		trackInfoScrollY = svBase.getScrollY();
	    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
    	}
    	
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
    	outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    	
    	outState.putBoolean("NeedRefreshAction", needsRefresh);

    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    		
    	outState.putString("StatusText", statusText);
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // onStart - bind to the audio service and register our receivers.
    
	@Override
	protected void onStart() 
	{
		// Binds the player once, registers each receiver if it is not registered yet, and
		// refreshes the seek bar.
		super.onStart();
		
		LifecycleHelper.onStart(this);		

		ActionBarHelper.applyTheme(this, getSupportActionBar(), activityIndex);
		
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// bindRequested blocks a second bind until onStop clears it; BIND_AUTO_CREATE creates the
		// service if it is not running.
		if (!serviceBound && !bindRequested)
		{			
			bindRequested = true;

	 		Intent startIntent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.audio.action.START", null, this, AudioService.class);
	 		startIntent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PLAYER_TYPE", 0);
	 		
	    	bindService(startIntent, playerConnection, BIND_AUTO_CREATE);  
		}
		
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so registration pairs with onStop.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Audio148177$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new Audio148177$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148177.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148177.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148177.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new Audio148177$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		
		// Brings the controls up to date with whatever the player is doing at start.
		updateSeekBar();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance () 
	{	
		// Marks a configuration change; onPause clears the flag again.
		configChanging = true;
		
	    return super.onRetainNonConfigurationInstance();
	}	

	////////////////////////////////////////////////////////////////////////////////
	// onStop - save the playlist if needed, unbind and unregister.
	
	@Override
	protected void onStop() 
	{
		// Saves an expandable playlist, cancels the cache sync, unbinds the player and unregisters
		// the receivers.
		super.onStop();
		
		// if we have a playlist that has not been saved, save it now
		if (playlistExpandable && !Audio148177_PlaylistManager.isSavingOrExpanding(this))
		{
			// Saved only when the manager is not already saving or expanding.
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding also covers a bind that was requested but not yet connected; both flags are
		// reset so onStart binds again.
		if (serviceBound || bindRequested)
		{
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
	    }
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Views are looked up afresh after a restart, and the nulled title view makes
		// updateSeekBar pull the player's title.
		trackTitleView = null;
		seekBar = null;
		
		// The spinner is hidden, since a menu rebuilt later starts without it.
		hideRefreshProgress();
		
		LifecycleHelper.onStop(this);
	}

	////////////////////////////////////////////////////////////////////////////////
	// onUserLeaveHint
	
	@Override
	protected void onUserLeaveHint() 
	{
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// onRestoreInstanceState - restore the saved list state.
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	    super.onRestoreInstanceState(savedInstanceState);
	    
	    // Kept until onResume applies it to the list.
	    listState = savedInstanceState.getParcelable("listState");
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// onResume - apply the list state restored in onRestoreInstanceState().
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Applied once, then cleared so a later resume does not jump back.
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		LifecycleHelper.onResume(this);
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// onRestart - reload or re-expand the playlist, depending on its status.
	@Override
	protected void onRestart() 
	{
		// For an expandable playlist, re-expands when the manager's last status is EXPANDED and
		// reloads from file when it is SAVED, with max age 1000*3600*24 = 86,400,000 ms, one day;
		// any other status changes nothing.
		super.onRestart();
		
		if (playlistExpandable)
		{
			LifecycleHelper.onRestart();
			
			PlaylistStatus playlistStatus = Audio148177_PlaylistManager.readStatus(this);
			
			// The answer arrives at the playlist receiver, like the load and expansion started in
			// onCreate.
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000*3600*24);
			}
		}
	}
	
	/**
	 * Carries the player's current track and state into newPlaylist, then installs newPlaylist in
	 * the player without starting it.
	 */
	void mergePlaylist(Playlist newPlaylist)
	{
		// If the player already has a playlist, carry its current
		// track and state over into the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.clearCache();
				// When the player holds this screen's own instance, its index is already right and
				// only the state is copied.
				if (!oldPlaylist.isSameInstance(this.playlist))
				{
					// nothing to merge if the playlists aren't compatible
					if (!oldPlaylist.matches(newPlaylist))
					{
						// A playlist that does not match returns before the player is touched, so
						// it keeps its old playlist.
						return;
					}
					
					// find the current index
					int index = oldPlaylist.getCurrentIndex();
											
					// The old index is kept only if its item is the player's current item; for
					// example, index 4 holding the playing item stays 4, otherwise the item is
					// searched by identity, then by uri.
					if (index == -1 || !AudioItem.isSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						index = -1;
						
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.getUri());
							}
						}
					}

					// An index not found, -1, leaves newPlaylist's current index as it was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Grab the current player state.
				newPlaylist.setPlayerState(audioService.getState());
			}
			
			// Set the playlist.
			audioService.setPlaylist(newPlaylist);
			
			// Let's not start yet.
			audioService.setPlayerType(0);
		}
	}

}
