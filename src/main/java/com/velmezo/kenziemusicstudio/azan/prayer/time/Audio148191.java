/*
 * Shows a fixed playlist of audio tracks with player controls and drives the shared AudioService
 * through intents and a bound connection. The playlist is either built straight from resource
 * arrays in onCreate or, when it needs expanding, loaded, expanded and saved by
 * Audio148191_PlaylistManager, whose broadcasts the playlist receiver applies; playback state
 * comes back through the audio-service receiver. onStart binds the service and registers three
 * receivers, and onStop undoes both and drops cached views, so view fields are looked up again
 * lazily. Shuffle and repeat modes live in shared preferences and are copied onto the local and
 * service playlists. Long-pressing a row offers ringtone, share, track-info, cache and playback
 * actions, with info arriving from background tasks into dialogs.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio148191 

    extends SherlockListActivity

    implements View.OnClickListener {

	private static boolean autoPlayEnabled = true;
	
	/**
	 * Shared by every instance; supplies the action-bar title in onCreate.
	 */
	private static TitleHelper titleHelper = new TitleHelper();
	
	private Audio148191$PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Cancelled and cleared in onStop when set.
	 */
	private BackgroundTask metadataTask;
	
	/**
	 * Content view of the track-info dialog, inflated when that dialog is created; onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	
	/**
	 * The info-dialog texts from here down to the description are filled by setTrackInfo, shown by
	 * onPrepareDialog and kept across recreation in the saved state bundle; a null or empty text
	 * hides its section of the dialog.
	 */
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	String trackInfoShoutcast;
	
	String trackInfoDescription;
	
	/**
	 * Scroll offset of the info dialog, saved with the other dialog state and reset to 0 by
	 * resetTrackInfoScrollY.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose info is being fetched; set before a fetch starts, cleared when it ends or fails,
	 * and saved so a recreated screen knows a fetch was under way.
	 */
	AudioItem currentItem;
	
	/**
	 * The running info task; onDestroy cancels it.
	 */
	TrackInfoTask currentTask;
	
	/**
	 * A live-stream URI whose page is not fetched again: isNewTrack returns false for it, and the
	 * dialog then gets an empty result. Kept across recreation.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the playlist is loaded or expanded by the manager service instead of being built
	 * directly; it gates saving in onStop and re-syncing in onRestart.
	 */
	private boolean playlistExpandable;
	
	/**
	 * One-shot request checked by updateListView, which may start the first track and then clears
	 * it; onCreate resets it.
	 */
	boolean needsListRefresh;
	
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * List scroll state taken in onSaveInstanceState, read back in onRestoreInstanceState and
	 * applied once in onResume.
	 */
	private Parcelable listState;
	
    /**
     * Refresh action item; null before the menu exists or when the refresh action was removed from
     * it.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Remembers a spinner request made while the refresh item did not exist yet, so
     * onCreateOptionsMenu can show it; also saved across recreation.
     */
    private boolean refreshInProgress;
    
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Whether the info dialog is showing; onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
	
    /**
     * Added to a list position to get a playlist index; it stays 0, so positions and indexes are
     * equal.
     */
    private int listOffset;
    
    /**
     * This screen's playlist; null until built in onCreate or delivered by the playlist receiver,
     * which replaces it. The service may hold this object or a matching one.
     */
    Playlist playlist;
    
    CacheStore cacheStore;
    
	/**
	 * Refreshed from the podcast preferences in onStart.
	 */
	private PlayMode audioSourceType = PlayMode.STREAM;
	
	/**
	 * Cleared in onStop and looked up again by updateSeekBar or the state receiver.
	 */
	SeekBar seekBar;

    /**
     * Looked up lazily by setCurrentTimeText; the receivers make it visible again after blinking.
     */
    TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;
	
	/**
	 * Its drawables are cleared in onDestroy.
	 */
	private ImageView backgroundImage;

	/**
	 * Play and pause are swapped by updatePlayPauseButtons so that exactly one of them is visible.
	 */
	private ImageButton playButton;
	
	private ImageButton pauseButton;

	/**
	 * The screen's index in R.array.activity_000_classes; stays -1 until onCreate reads it. It is
	 * also handed to ActionBarHelper for the fallback share title.
	 */
	int activityIndex = -1;

    /**
     * Last text passed to setTrackTitle; compared with the no-track string to decide whether a
     * stopped player blanks the title, and saved across recreation.
     */
    String statusText;
    
    /**
     * Bound service; null until the connection delivers it and again after onDestroy.
     */
    AudioService audioService;
    
    private Audio148191$AudioServiceReceiver audioServiceReceiver;
    
    boolean cacheBound;
    
    /**
     * Cache service; cleared by handleCacheServiceDisconnected, after which cache actions from the
     * context menu go out as intents instead of direct calls.
     */
    AudioCacheService audioCacheService;
    
    private Audio148191$SetRingtoneReceiver setRingtoneReceiver;
    	
    /**
     * One toast reused by showToast, so a new mode message replaces the text of the previous one.
     */
    private Toast toast = null;
    
    /**
     * bindRequested marks a bind still waiting for its connection so onStart and playTrack don't
     * bind twice; onStop unbinds when either flag is set and clears both.
     */
    boolean serviceBound = false;

    private boolean bindRequested = false;
    
    /**
     * Feature switches for the context menu and share action; all start true and nothing in the
     * class changes them.
     */
    private boolean ringtoneEnabled = true;
    
    private boolean notificationEnabled = true;
    
    private boolean alarmEnabled = true;
    
    private boolean shareEnabled = true;
    
    private boolean shareActionEnabled = true;
    
    boolean showCurrentTime = false;
    
    /**
     * Created on the main thread with the activity, so posting to it moves task results onto the
     * UI thread.
     */
    private final Handler uiHandler = new Handler();
    
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;
    
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection3(this);
    
    /**
     * Blinks the current time while the player is paused; the receivers start and stop it.
     */
    LoadingIndicator loadingIndicator = new LoadingIndicator(new BlinkRunnable(this));
    
    /**
     * Posted on the seek bar one second ahead by updateSeekBar while the service plays.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable(this);
    
    /**
     * The cover URL of the track whose info is shown.
     */
    String trackInfoUrl;
    
    /**
     * The key under which this screen hands its playlist to AudioService.
     */
    static String getPlaylistKey() {
        return Audio148191.class.getName();
    }
    
    /**
     * The screen's log tag.
     */
    static String getLogTag() {
        return "Audio148191";
    }
    
    /**
     * Blinks the current time while the player is paused.
     */
    static void startLoadingIndicator(Audio148191 player) {
        player.loadingIndicator.start();
    }
    
    /**
     * Shows the playlist the player now shares with this screen.
     */
    static void refreshPlaylistState(Audio148191 player) {
        player.updateListView(player.getListView());
    }
    
    /**
     * Redraws the rows.
     */
    static void updatePlaylistView(Audio148191 player) {
        ((BaseAdapter) player.getListAdapter()).notifyDataSetChanged();
    }
    
    /**
     * Brings the shuffle and repeat indicators in line with the stored modes.
     */
    static void updateModeIndicators(Audio148191 player) {
        player.updateShuffleIndicator(player.getPlaylistMode());
        player.updateRepeatIndicator(player.getRepeatMode());
    }
    
    /**
     * Called when the cache connection drops; later cache actions fall back to service intents.
     */
    static void handleCacheServiceDisconnected(Audio148191 player) {
        player.audioCacheService = null;
    }
    
    /**
     * Drops the item whose info was being fetched.
     */
    static void clearPendingTrackInfoItem(Audio148191 player) {
        player.currentItem = null;
    }
    
    /**
     * Drops the finished or cancelled info task.
     */
    static void clearTrackInfoTask(Audio148191 player) {
        player.currentTask = null;
    }
    
    /**
     * The info dialog opens at its top.
     */
    static void resetTrackInfoScrollY(Audio148191 player) {
        player.trackInfoScrollY = 0;
    }
    
    /**
     * Plays the track whose info was fetched, unless the player already plays it.
     */
    static void playFetchedTrack(Audio148191 player, String cacheId) {
        // cacheId is looked up as a playlist URI; without a playlist or a match the index is -1
        // and nothing plays. Example: a match at index 2 that is already current and playing in
        // the service is left alone; paused or not current, playTrack(2) sends it to the service.
        int index = player.playlist != null ? player.playlist.indexOfUri(cacheId) : -1;
        
        if (index != -1 && !(player.isServicePlayingPlaylist() && player.playlist.isCurrentIndex(index) && 
        	player.audioService.isPlaying())) {
            player.playTrack(index);
        }
    }
	
	/**
	 * Builds the text for sharing one item: its title, then whichever of artist, album and year
	 * are non-empty in parentheses joined by commas, then the URI when the item shows it. Example:
	 * title "Song", no artist, album "Live", year "2001" gives "Song (Live, 2001)". Without a
	 * title only the URI is used, and a null item gives an empty part; the result is always
	 * wrapped in the listening_to string.
	 */
	private String getListeningText(AudioItem currentItem) {
        String result = "";
        
        if (currentItem != null) {
	        result = currentItem.getTitle();

            if (result != null && result.length() > 0) {
            	String artist = currentItem.getArtist();
            	String album = currentItem.getAlbum();
            	String year = currentItem.getYear();
	        	
	        	boolean hasArtist = artist != null && artist.length() > 0;
	        	boolean hasAlbum = album != null && album.length() > 0;
	        	boolean hasYear = year != null && year.length() > 0;
		    	
		        if (hasArtist || hasAlbum || hasYear) {
		        	String reference = result + " (";
		        	
			    	if (hasArtist) {
			    		reference = reference + artist;
			    		
			    		if (hasAlbum) {
			    			reference = reference + ", " + album;
			    		}
			    		
			    		if (hasYear) {
			    			reference = reference + ", " + year;
			    		}
			    	} else if (hasAlbum) {
			    		reference = reference + album;
			    		
			    		if (hasYear) {
			    			reference = reference + ", " + year;
			    		}
			    	} else if (hasYear) {
			    		reference = reference + year;
			    	}
			    	
			    	result = reference + ")";
		        }
		        
		        if (currentItem.showsUri()) {
		        	if (result.length() > 0) {
		        		result = result + " ";
		        	}
		        	
		        	result = result + currentItem.getUri();
		        }
	        } else {
	        	String uri = currentItem.getUri();
	        	
	        	result = uri != null && uri.length() > 0 ? currentItem.getUri() : "";
	        }
        }
        
        return getString(R.string.listening_to, result);
	}
	
	/**
	 * Checks run in order and each failure shows a long toast: external storage mounted, a
	 * playlist, a valid index, not a live stream, and a phone for the ringtone type. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and its
	 * result comes back to the ringtone receiver.
	 */
	private void setAsRingtone(int index, int type) {
		
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	
            if (this.playlist != null) {
        	    AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
        	            
        	    if (item != null) {
        	    	if (item.getType().isLiveStream()) {
        	            // getRingtoneTypeName accepts only the three RingtoneManager types that
        	            // the context menu passes.
        	            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
        	            	getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        	    	} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

        	            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					} else {
        	            Intent intent = new Intent(this, SetRingtoneService.class);

        	            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.AUDIO_ITEM", 
        	            	item);

        	            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.AUDIO_FOLDER", 
        	            	this.playlist.getFolder());
        	            
        	            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.RINGTONE_TYPE", 
        	            	type);
        		        
        	            startService(intent);
        	    	}
        	    } else {
		            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        	    }
            } else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
            	getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAge in milliseconds: 0
     * from onCreate when track info was showing, one day otherwise and from onRestart. The reply
     * arrives as a loaded or not-loaded broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.action.LOAD", 
        	null, this, Audio148191_PlaylistManager.class);
        
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME", 
        	"Audio148191_playlist.json");
        
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        	maxAge);
        
        startService(intent);
	}

    /**
     * Attaches a PlaylistAdapter on first use and otherwise points the existing one at the current
     * playlist, then restores the saved scroll position. The argument is used only for its null
     * check; the scroll is applied to getListView().
     */
    void updateListView(ListView listView) {
    	if (listView != null) {
    		if (getListAdapter() == null) {
	    		setListAdapter(new PlaylistAdapter(this, this.playlist, 
	    			R.layout.audio_list_row_audio148191));
    		} else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                
                if (adapter != null) {
                	adapter.setPlaylist(this.playlist);
                }
    		}
    		
    		SharedPreferences settings = getPreferences(MODE_PRIVATE);
    		
    		if (settings != null) {
    			// Written by savePlaybackPosition; with nothing saved both are 0 and the list
    			// opens at the top.
    			int listIndex = settings.getInt("listIndex", 0);
    			int listTop = settings.getInt("listTop", 0);
    			
    			getListView().setSelectionFromTop(listIndex, listTop);
    		}
        	
			// A pending refresh starts the first track when the service is buffering, or paused on
			// a different list; once a playlist and service both exist the request is cleared
			// either way.
			if (this.needsListRefresh && this.playlist != null && this.audioService != null) {
            	boolean matches = this.playlist.matches(this.audioService.getPlaylist());
				
                if (this.audioService.isBuffering() || 
                	(this.audioService.isPaused() && !matches)) {

                    playTrack(0);
                }
                
                this.needsListRefresh = false;
    		}
    	}
    }

    /**
     * Fills the info-dialog texts from a stream fetch. With a real result, a non-empty song title
     * follows the item title after a blank line, and the stream block lists status, current and
     * unique listeners, peak, maximum and bitrate, one per line. A null or empty result sets only
     * the item title and leaves the stream block empty, which hides it. Artist, album and year are
     * cleared on every path.
     */
    void setTrackInfo(AudioItem item, FetchResult result) {
        if (result != null && result != FetchResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                this.trackInfoTitle = item.getTitle();
            }

            this.trackInfoShoutcast = new StringBuilder()
                .append(result.getStreamStatus() != 0 ? 
                	getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners, 
                	result.getCurrentListeners(), result.getUniqueListeners()))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, result.getPeakListeners()))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, result.getMaxListeners()))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, result.getBitrate()))
                .toString();
        } else {
            this.trackInfoTitle = item.getTitle();

            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.getDescription();
    }

    /**
     * Marks the fetch finished and posts TrackStartRunnable to the main thread, so task callbacks
     * can call it from their own thread.
     */
    void showTrackInfo(AudioItem item, FetchResult result) {
        this.currentTask = null;

        this.currentItem = null;

        if (this.uiHandler != null) {
            this.uiHandler.post(new TrackStartRunnable(this, item, result));
        }
    }
    
    /**
     * Any mode but SHUFFLE shows the off icon; a layout without the indicator is skipped.
     */
    void updateShuffleIndicator(PlayOrder mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        
	    if (indicator != null) {

	        switch (mode) {
	        case SEQUENTIAL:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
	        	break;
	        case SHUFFLE:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
	        	break;
	        default:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
	        	break;
	        }
	    }
    }

    /**
     * Sets the order on the local list, shuffling it for SHUFFLE, then on the service's list,
     * updates the icon, stores the mode name under PLAYLIST_MODE and shows messageText when
     * non-empty; the menu choices pass null to skip the toast.
     */
    private void setPlaylistMode(PlayOrder mode, String messageText) {
        if (this.playlist != null) {
        	this.playlist.setPlayOrder(mode);
        	
            if (mode == PlayOrder.SHUFFLE) {
            	this.playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        
        if (servicePlaylist != null) {
        	servicePlaylist.setPlayOrder(mode);
        	
            // The service playlist is reshuffled here only when it is not the local playlist, or
            // when there is no local playlist.
            if (mode == PlayOrder.SHUFFLE && 
            	(this.playlist != null ? !servicePlaylist.matches(this.playlist) : true)) {
            	servicePlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);
	    
	    SharedPreferences settings = getSharedPreferences(
	    	"com.velmezo.kenziemusicstudio.azan.prayer.time.AudioActivity", MODE_PRIVATE);
	    
	    if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        
	        if (editor != null) {
	        	// getPlaylistMode reads this name back with PlayOrder.valueOf.
	        	editor.putString("PLAYLIST_MODE", mode.name());
	        	
	            editor.commit();
	        }
	    }
	    
	    if (messageText != null && messageText.length() > 0) {
		    showToast(messageText);
	    }
    }

    /**
     * OFF and any unlisted mode show the off icon; ONE_TRACK and ALL_TRACKS have their own.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        
	    if (indicator != null) {

	        switch (mode) {
	        case OFF:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
	        	break;
	        case ONE_TRACK:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
	        	break;
	        case ALL_TRACKS:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
	        	break;
	        default:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
	        	break;
	        }
	    }
    }
    
    /**
     * Unlike play order, repeat goes to the service itself rather than to its playlist, then to
     * the local list, the icon and the REPEAT_MODE preference.
     */
    private void setRepeatMode(RepeatMode mode, String messageText) {
        if (this.audioService != null) {
        	this.audioService.setRepeatMode(mode);
        }
        
        if (this.playlist != null) {
        	this.playlist.setRepeatMode(mode);
        }
        
        updateRepeatIndicator(mode);
	    
	    SharedPreferences settings = getSharedPreferences(
	    	"com.velmezo.kenziemusicstudio.azan.prayer.time.AudioActivity", MODE_PRIVATE);
	    
	    if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        
	        if (editor != null) {
	        	editor.putString("REPEAT_MODE", mode.name());
	        	
	            editor.commit();
	        }
	    }
	    
	    if (messageText != null && messageText.length() > 0) {
		    showToast(messageText);
	    }
    }

	/**
	 * showPause is a request: pause appears only when it is true and the service plays this
	 * playlist, otherwise play appears. Example: true while the service plays another screen's
	 * list still shows play.
	 */
	void updatePlayPauseButtons(boolean showPause) {

	    boolean serviceIsPlaying = false;
	    
	    if (showPause) {
	    	serviceIsPlaying = isServicePlayingPlaylist();
	    }
	    
        if (playButton == null) {
	        playButton = (ImageButton) findViewById(R.id.play);
        }
        
	    if (playButton != null) {
		    if (serviceIsPlaying) {
		        playButton.setVisibility(View.GONE);
		    } else {
		        playButton.setVisibility(View.VISIBLE);
		    }
	    }
	    
        if (pauseButton == null) {
	        pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
	    if (pauseButton != null) {
		    if (serviceIsPlaying) {
		        pauseButton.setVisibility(View.VISIBLE);
		    } else {
		        pauseButton.setVisibility(View.GONE);
		    }
	    }
	}

    /**
     * True only when the cache service is connected, the URI is non-empty and a file exists at the
     * cache path for it.
     */
    boolean isCached(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && 
        	new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * False for null and for the URI remembered in lastBadHtml, so that page is not fetched twice.
     */
    boolean isNewTrack(String url) {
    	
        return null != url && !url.equals(this.lastBadHtml);
    }

    /**
     * Makes index current, then with a connected service hands it this playlist as a user request
     * and starts it with a play intent carrying the index. Without a service only the local index
     * changes.
     */
    void playTrack(int index) {
        if (this.playlist != null) {
        	this.playlist.setCurrentIndex(index);
        }
        
        // The adapter's item only decides whether a request is sent; the service receives the
        // index.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);

		if (item != null) {
	        if (this.audioService != null) {
	        	this.audioService.setPlaylist(this.playlist);
	            	
	        	this.audioService.setPlayerType(0);

	        	this.audioService.setUserRequested(true);

	            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, 
	        	    this.audioService.getClass());
	            
	            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TRACK_INDEX", index);
		        
	            startService(intent);
	            
	            // Clearing the cached title view makes the next updateSeekBar copy the service's
	            // title, since it sets the title only while this field is null.
	            this.trackTitleView = null;
	            
		        // The play intent doubles as the bind intent; bindRequested is set first so
		        // onStart doesn't bind again while it is pending. Once bound, the seek bar is
		        // refreshed at once.
		        if (!this.serviceBound) {
		        	this.bindRequested = true;
		        	
		            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		        } else {
		        	
			        updateSeekBar();
		        }
	        }
		}
    }

    // Hands the new playlist to the service, keeping its current track when it plays the same list.
    void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
        	Playlist current = this.audioService.getPlaylist();
        	
            if (current != null) {
            	Playlist.clearCache();

    	        // If the service already holds the screen's playlist object, no index is carried
    	        // over.
    	        if (!current.isSameInstance(this.playlist)) {
    	            // Returning here skips setPlaylist, so a service playing a list that doesn't
    	            // match keeps it.
    	            if (!current.matches(newPlaylist)) {
    	            	return;
    	            }

                    int index = current.getCurrentIndex();

	                // The service list's index is trusted only when it points at the item the
	                // service is playing; otherwise that item is looked up in the new list, first
	                // with indexOf, then by URI. Example: service playing X and the new list has X
	                // at 5, so the index becomes 5; no service item gives -1.
	                if (index == -1 || 
	                	!AudioItem.isSame(current.getItem(index), this.audioService.getCurrentItem())) {
	                    AudioItem serviceItem = this.audioService.getCurrentItem();

	                    if (serviceItem != null) {
	        	    	    index = newPlaylist.indexOf(serviceItem);

	        	    	    if (index == -1) {
	        	    	        index = newPlaylist.indexOfUri(serviceItem.getUri());
	        	    	    }
	                    } else {
	                    	index = -1;
	                    }
	                }
                    
                    // The new list's current index changes only when isValidIndex accepts the index
                    // found above.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
    	        }

    	        // The new list takes the service's player state even when its index stayed.
    	        newPlaylist.setPlayerState(this.audioService.getState());
            }

            // Every path that reaches here leaves the service on the new list as player type 0.
            this.audioService.setPlaylist(newPlaylist);
            	
        	this.audioService.setPlayerType(0);
        }
    }
    
    private void showToast(String messageText) {
    	// Null or empty text shows nothing and creates no toast.
    	if (messageText != null && messageText.length() > 0) {
		    if (this.toast == null) {
		        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    }
		    
		    if (this.toast != null) {
			    this.toast.setText(messageText);
			    
			    this.toast.show();
		    }
    	}
    }
    
    /**
     * Throws IllegalArgumentException for any other type; every caller in the class passes one of
     * the three constants.
     */
    private String getRingtoneTypeName(int type) {
    	switch (type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		return getString(R.string.ringtone);
    	case RingtoneManager.TYPE_NOTIFICATION:
    		return getString(R.string.notification_sound);
    	case RingtoneManager.TYPE_ALARM:
    		return getString(R.string.alarm_sound);
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    }
    
	/**
	 * The view is looked up once and cached; a layout without it turns the call into a no-op.
	 */
	private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
	        this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        
	    if (this.totalTimeView != null) {
	    	this.totalTimeView.setText(text);
	    }
	}

	/**
	 * Same lazy lookup as setTotalTimeText; the receivers also use it to reset the time to 0:00.
	 */
	final void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
	        this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
	    if (this.currentTimeView != null) {
	    	this.currentTimeView.setText(text);
	    }
	}
    
	/**
	 * Builds a playlist without resource arrays, unlike onCreate, using the stored modes, then
	 * asks the manager to fill it from the four arrays and save it to the JSON file, and shows the
	 * refresh spinner. The reply is an expanded or error broadcast. If the builder returns null, a
	 * toast is shown and the list is redrawn with the playlist it already has.
	 */
	final void expandPlaylist() {
        Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.action.EXPAND", 
        	null, getApplicationContext(), Audio148191_PlaylistManager.class);

        Playlist newPlaylist = (new PlaylistExpander(this)).setId("Audio148191/playlist_613059_341420_148191")
        	.setUpdateMode(PlaylistUpdateMode.AUTOMATIC).
        	setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).
        	setSource(getClass().getName()).build();
        
        if (newPlaylist != null) {
        	// The playlist travels through the manager's static slot; the intent carries only
        	// resource ids, the file name and the save flag.
        	Audio148191_PlaylistManager.setCurrentPlaylist(newPlaylist);

            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILES_RES_ID", 
            	R.array.Audio148191_track_files);

            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.TITLES_RES_ID", 
            	R.array.Audio148191_track_titles);
            
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            	R.array.Audio148191_track_descriptions);
            
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            	R.array.Audio148191_track_types);
            
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME", 
            	"Audio148191_playlist.json");
            
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
            	true);
            
	        startService(intent);
	        
        	showRefreshProgress();
        } else {
	        Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	
            updateListView(getListView());
        }
	}
	
	/**
	 * statusText is updated even without a title view, so later comparisons and the saved state
	 * still see the text.
	 */
	final void setTrackTitle(String text) {
		this.statusText = text;
	    
        if (this.trackTitleView == null) {
	        this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

	    if (this.trackTitleView != null) {
	    	this.trackTitleView.setText(text);
	    }
	}
	
	/**
	 * Reads the stored name, defaulting to OFF. valueOf either returns a mode or throws, so the
	 * playlist and service fallbacks are reached only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
	    RepeatMode result = null;
	    
	    SharedPreferences settings = getSharedPreferences(
	    	"com.velmezo.kenziemusicstudio.azan.prayer.time.AudioActivity", MODE_PRIVATE);
	    
	    if (settings != null) {
	    	result = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	    }
	    
	    if (result == null) {
	    	if (this.playlist != null) {
	    		result = this.playlist.getRepeatMode();
	    	} else if (this.audioService != null) {
	    		result = this.audioService.getRepeatMode();
	    	} else {
	    		result = RepeatMode.OFF;
	    	}
	    }
	    
	    return result;
	}
	
	/**
	 * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	final PlayOrder getPlaylistMode() {
	    PlayOrder result = null;
	    
	    SharedPreferences settings = getSharedPreferences(
	    	"com.velmezo.kenziemusicstudio.azan.prayer.time.AudioActivity", MODE_PRIVATE);
	    
	    if (settings != null) {
	    	result = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
	    }
	    
	    if (result == null) {
	    	if (this.playlist != null) {
	    		result = this.playlist.getPlayOrder();
	    	} else if (this.audioService != null) {
	    		result = this.audioService.getPlayOrder();
	    	} else {
	    		result = PlayOrder.SEQUENTIAL;
	    	}
	    }
	    
	    return result;
	}

	/**
	 * Saves the first visible row and its pixel offset for updateListView, plus the playlist's
	 * player state and current index, in this activity's own preferences, separate from the mode
	 * file. Example: row 7 first with its top 12 px above the list gives listIndex 7, listTop -12.
	 */
	private void savePlaybackPosition() {
	    int listIndex = getListView().getFirstVisiblePosition();
	    View listTopView = getListView().getChildAt(0);
	    // An empty list has no child and saves offset 0.
	    int listTop = listTopView == null ? 0 : listTopView.getTop();
	    
	    SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    
	    if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        
	        if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
		        if (this.playlist != null) {
		        	editor.putString("playerState", this.playlist.getPlayerState().name());
		        	
		        	editor.putInt("currentTrack", this.playlist.getCurrentIndex());
		        }
		        
	            editor.commit();
	        }
	    }
	}
	
	/**
	 * Only compares the service's list with this one; it says nothing about whether audio is
	 * playing. A null service or playlist gives false.
	 */
	final boolean isServicePlayingPlaylist() {
	
    	boolean result = false;

    	if (this.audioService != null && this.playlist != null) {
        	result = this.playlist.matches(this.audioService.getPlaylist());
    	}
    	
    	return result;
	}
	
	/**
	 * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
	    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

	    return (telephonyManager == null || 
	    	telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
    /**
     * Picks the share text in order: the prepared service's title, unless it is the no-track text,
     * plus the URI when shown; else the playlist's current item through getListeningText; else the
     * app name in the listening_to string.
     */
    private Intent createShareIntent() {
        String shareText = "";
        
	    if (this.audioService != null && this.audioService.isPrepared()) {
	    	String title = this.audioService.getTrackTitle();
	        	
	        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
			    shareText = getString(R.string.listening_to, title);
	        }
	        
	        AudioItem currentItem = this.audioService.getCurrentItem();

		    if (currentItem != null && currentItem.showsUri()) {
		    	if (shareText.length() > 0) {
		    		shareText = shareText + " ";
		    	}
		    	
		    	shareText = shareText + currentItem.getUri();
		    }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
	        AudioItem currentItem = this.playlist.getCurrentItem();
	        
        	shareText = getListeningText(currentItem);
        }
        
        if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, 
				ActionBarHelper.getAppName(this, this.activityIndex));
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        
        intent.setType("text/plain");
        
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        return intent;
    }

	/**
	 * With the refresh item present, its action view becomes the spinner and the pending flag
	 * clears; without it only the flag is set, and onCreateOptionsMenu shows the spinner once the
	 * item exists.
	 */
	private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            
            this.refreshInProgress = false;
        } else {
        	
        	this.refreshInProgress = true;
        }
	}
	
	/**
	 * Restores the refresh item and drops any pending spinner request.
	 */
	final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        
    	this.refreshInProgress = false;
	}
	
	/**
	 * Looks the seek bar up afresh on each call. It is enabled only while the service plays this
	 * playlist; a prepared player then sets the maximum, position and both time texts, and the
	 * button pair follows isPlaying. Otherwise the bar is disabled and the rest is left alone.
	 */
	final void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (this.seekBar != null) {
            if (this.audioService != null && isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                
	            if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
    
                    // The title is pulled from the service only while the title view isn't cached,
                    // as after playTrack or onStop cleared it.
                    if (this.trackTitleView == null) {
        	            setTrackTitle(this.audioService.getTrackTitle());
                    }
    
                    int aSeekProgressTimeUnits = this.audioService.getCurrentPosition();
                    
                    // -1 marks an unknown position and shows 0:00; the same holds for the duration
                    // below.
                    if (aSeekProgressTimeUnits != -1) {
	                    this.seekBar.setProgress(aSeekProgressTimeUnits);

	                    setCurrentTimeText(TimeFormatter.format(aSeekProgressTimeUnits));
                    } else {
	                    this.seekBar.setProgress(0);
	                	
	                    setCurrentTimeText("0:00");
                    }
                    
                    int aDurationTimeUnits = this.audioService.getDuration();
                    
                    if (aDurationTimeUnits != -1) {
		                setTotalTimeText(TimeFormatter.format(aDurationTimeUnits));
                    } else {
		                setTotalTimeText("0:00");
                    }
                        
                    // While playing, progressUpdater is posted on the seek bar to run 1000 ms
                    // later.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
	            } else {
	                this.seekBar.setProgress(0);
	            }
	            
                // A new ProgressSeekListener is attached on each call, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
                
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
	}
	
	/**
	 * Puts the screen's playlist in the manager's static slot and asks the manager to save it to
	 * the JSON file; the receiver ignores the saved reply.
	 */
	final void savePlaylist() {
        Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.action.SAVE", 
        	null, this, Audio148191_PlaylistManager.class);
        
        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.FILENAME", 
        	"Audio148191_playlist.json");
        
        Audio148191_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
        super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public void onBackPressed() {
        // LifecycleHelper sees the back press before the default handling finishes the screen.
        LifecycleHelper.onBackPressed(this);
        
        super.onBackPressed();
    }

	@Override
	public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play resumes at the playlist's current index, or 0 without a playlist; unlike
            // playTrack it neither marks a user request nor binds the service, and does nothing
            // without a connected service.
            if (id == R.id.play) {

		        if (this.audioService != null) {
		        	this.audioService.setPlaylist(this.playlist);
		        	
		        	this.audioService.setPlayerType(0);

		            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, 
		        	    this.audioService.getClass());
		            
		            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TRACK_INDEX", 
		            		this.playlist != null ? this.playlist.getCurrentIndex() : 0);
		            
		            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PLAYER_TYPE", 0);
			        
		            startService(intent);
		        }
            } else if (id == R.id.pause) {
		        if (this.audioService != null) {
		            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, 
	        	        this.audioService.getClass());

		            startService(intent);
		        }
            } else if (id == R.id.stop) {
		        if (this.audioService != null) {
		            Intent intent = new Intent(this.audioService.getStopAction(), null, this, 
	        	        this.audioService.getClass());

		            startService(intent);
		        }
            } else if (id == R.id.prev) {
		        // When the service plays this list, prev and next go to it; otherwise only the
		        // local current index moves and the rows are redrawn, with nothing played.
		        if (isServicePlayingPlaylist()) {
		            Intent intent = new Intent(this.audioService.getPrevAction(), null, this, 
	        	        this.audioService.getClass());

		            startService(intent);
		        } else if (this.playlist != null) {
		        	this.playlist.moveToPrevious();
		        	
        			BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
		        	
        			if (listAdapter != null) {
        				
        				listAdapter.notifyDataSetChanged();
        			}
        		} else {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
            } else if (id == R.id.next) {
		        if (isServicePlayingPlaylist()) {
		            Intent intent = new Intent(this.audioService.getNextAction(), null, this, 
	        	        this.audioService.getClass());

		            startService(intent);
		        } else if (this.playlist != null) {
		        	this.playlist.advance(TrackAdvanceReason.MANUAL);
		        	
        			BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
        			
        			if (listAdapter != null) {
        				listAdapter.notifyDataSetChanged();
        			}
            	} else {

		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
		    } else if (id == R.id.indicator_shuffle_box) {
		        // Toggles on the stored mode rather than the playlist's own.
		        if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
		    	    setPlaylistMode(PlayOrder.SHUFFLE, 
		    	    	getString(R.string.audio_shuffle_is_on));
		        } else {
		    	    setPlaylistMode(PlayOrder.SEQUENTIAL, 
		                getString(R.string.audio_shuffle_is_off));
		        }
		    } else if (id == R.id.indicator_repeat_box) {
		        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
		        RepeatMode mode = getRepeatMode();
		        
		        switch (mode) {
		        case OFF:
			        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		        	
		        	break;
		        case ONE_TRACK:
			        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

		        	break;
		        case ALL_TRACKS:
	    	        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
		        	break;
	        	default:
	        		break;
		        }
		    }
        }
	}
	
    /**
     * The group id chooses the action and the item id carries the list position, as
     * onCreateContextMenu adds them, so listOffset plus the id gives the playlist index. Unknown
     * groups and id -1 go to the superclass.
     */
    @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true; 
      
        int id = item.getItemId();
	  
        if (id != -1) {
            int index = this.listOffset + id; 

            switch (item.getGroupId()) {
            // Groups 1 to 3 set the row as ringtone, notification or alarm sound when that feature
            // is enabled.
            case 1:
	            if (this.ringtoneEnabled) {
           	        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
            case 2:
	            if (this.notificationEnabled) {
           	        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	            }
	        	break;
            case 3:
    	        if (this.alarmEnabled) {
               	    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
    	        }
    	    	break;
            // Shares the chosen row rather than the playing track, falling back to the app name.
            case 4:
            	if (this.shareEnabled) {
            		Intent intent;
            		
            		if (this.playlist != null) {
            			AudioItem selectedItem = this.playlist.getItem(index);
            			
            			if (selectedItem != null) {
            				String shareText = getListeningText(selectedItem);
            				
            				if (shareText.length() == 0) {
            					shareText = getString(R.string.listening_to, 
            						ActionBarHelper.getAppName(this, this.activityIndex));
            				}
            				
            				intent = new Intent(Intent.ACTION_SEND);
            				
            				intent.setType("text/plain");
            				
            				intent.putExtra(Intent.EXTRA_TEXT, shareText);
            			} else {
            				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            				
            				intent = null;
            			}
            		} else {
            			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            			
            			intent = null;
            		}
            		
            		if (intent != null) {
            			startActivity(intent);
            		}
            	}
            	break;
            // Opens the progress dialog; onPrepareDialog then starts the info fetch for
            // currentItem.
            case 6:
                if (this.playlist != null) {
        	        AudioItem selectedItem = this.playlist.getItem(index);
        	        
        	        if (selectedItem != null) {
        	        	this.currentItem = selectedItem;
        	        	
        	        	showDialog(3);
        	        }
                }
                break;
            // Downloads cacheable, non-live items, directly while the cache service is connected
            // and otherwise through a download intent. This group asks for autoplay after the
            // download; the next one doesn't.
            case 11:
                if (this.playlist != null) {
        	        AudioItem selectedItem = this.playlist.getItem(index);
        	        
        	        if (selectedItem != null && selectedItem.isCacheable() && 
        	        	!selectedItem.getType().isLiveStream()) {
        	        	String uri = selectedItem.getUri();
        	        	
        	        	if (this.audioCacheService != null) {
        	        		 this.audioCacheService.download(uri, false, true);
        	        	} else {
    	        	        Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DOWNLOAD", 
    	        	        	null, getApplicationContext(), AudioCacheService.class);
    
    	        	        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", uri);
    	        	        
    	        	        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", true);
    
    	    		        startService(intent);
        	        	}
        	        }
                }
	    	    	
        		break;
                
            case 12:
                if (this.playlist != null) {
        	        AudioItem selectedItem = this.playlist.getItem(index);
        	        
        	        if (selectedItem != null && selectedItem.isCacheable() && 
        	        	!selectedItem.getType().isLiveStream()) {
        	        	String uri = selectedItem.getUri();
        	        	
        	        	if (this.audioCacheService != null) {
        	        		 this.audioCacheService.download(uri, false, false);
        	        	} else {
    	        	        Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DOWNLOAD", 
    	        	        	null, getApplicationContext(), AudioCacheService.class);
    
    	        	        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", uri);
    	        	        
    	        	        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", false);
    
    	    		        startService(intent);
        	        	}
        	        }
                }
	    	    	
        		break;

            // Cancelling a download needs the connected cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
        	        AudioItem selectedItem = this.playlist.getItem(index);
        	        
        	        if (selectedItem != null) {
        	        	this.audioCacheService.cancelDownload(selectedItem.getUri());
        	        }
                }
	    	    	
        		break;

            // Groups 14 and 15 both play the row.
            case 14:
        		playTrack(index);
        	
        		break;
            case 15:
        		playTrack(index);

        		break;

            // Pause and stop act only on the row the service is currently playing from this list;
            // other rows do nothing.
            case 16:
            	if (this.audioService != null && this.playlist != null) {
            		boolean isServicePlayingPlaylist = this.playlist.matches(this.audioService.getPlaylist());
            		boolean isCurrentTrack = isServicePlayingPlaylist && this.playlist.isCurrentIndex(index);
            		
  	        	    if (isServicePlayingPlaylist && isCurrentTrack) {

	                	this.audioService.setPlayerType(0);

	                	this.audioService.setUserRequested(true);

	    	            Intent intent = new Intent(this.audioService.getPauseAction(), null, this, 
	                	    this.audioService.getClass());

	    	            startService(intent);
	    			}
            	}
            	
        		break;
            case 17:
            	if (this.audioService != null && this.playlist != null) {

            		boolean isServicePlayingPlaylist = this.playlist.matches(this.audioService.getPlaylist());
            		boolean isCurrentTrack = isServicePlayingPlaylist && this.playlist.isCurrentIndex(index);
            		
  	        	    if (isServicePlayingPlaylist && isCurrentTrack) {

	                	this.audioService.setPlayerType(0);

	                	this.audioService.setUserRequested(true);

	    	            Intent intent = new Intent(this.audioService.getStopAction(), null, this, 
	                	    this.audioService.getClass());

	    	            startService(intent);
	    			}
            	}
            	
        		break;
            // Restarts the current track from 0 and clears its resume point. Any other track only
            // has its resume point cleared. The list is redrawn when either happened.
            case 18:
            	if (this.audioService != null && this.playlist != null) {
            		boolean changed = false;
            		
            		boolean isServicePlayingPlaylist = this.playlist.matches(this.audioService.getPlaylist());
            		boolean isCurrentTrack = isServicePlayingPlaylist && this.playlist.isCurrentIndex(index);
            		
  	        	    if (isServicePlayingPlaylist && isCurrentTrack) {

	                	this.audioService.setPlayerType(0);

	                	this.audioService.setUserRequested(true);

	                	this.audioService.seekTo(0);
	                	
	                	changed = true;
	                	
	                	if (this.audioCacheService != null) {
	                		this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
	                	}
            		} else if (this.audioCacheService != null) {

	                	this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
	                	
	                	changed = true;
                	}
  	        	    
  	        	    if (changed) {
            			BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

            			if (listAdapter != null) {

        	                listAdapter.notifyDataSetChanged();
        	            }
  	        	    }
	            }
            	
        		break;
            // Deletes the row's cached file, directly or through a delete intent when the cache
            // service isn't connected.
            case 19:
                if (this.playlist != null) {
        	        AudioItem selectedItem = this.playlist.getItem(index);
        	        
        	        if (selectedItem != null) {
        	        	String uri = selectedItem.getUri();
        	        	
        	        	if (this.audioCacheService != null) {
        	        		 this.audioCacheService.deleteCachedFile(uri);
        	        	} else {
    	        	        Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DELETE", 
    	        	        	null, getApplicationContext(), AudioCacheService.class);
    
    	        	        intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", uri);
    	        	        
    	    		        startService(intent);
        	        	}
        	        }
                }

            	break;

            default:
                result = super.onContextItemSelected(item);
		    }
        } else {
		    result = super.onContextItemSelected(item);
        }
        
		return result;
	}
	
	/**
	 * Builds the screen: inflates the controls, wires the buttons, sets up the action bar and
	 * background, restores dialog and refresh state, then gets the playlist by building it from
	 * resources, by asking the manager to load it, or by waiting for a manager job already
	 * running.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

        // The controls are inflated into the stub; if inflation yields no view the stub is hidden.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        
        if (musicControlsViewStub != null) {
        	
        	musicControlsViewStub.setLayoutResource(R.layout.music_controls);
        	
        	musicControlsViewStub.setInflatedId(ViewStub.NO_ID);
        	
        	View inflatedView = musicControlsViewStub.inflate();
        	
	        if (inflatedView != null) {
	            TextView trackTitle = (TextView) inflatedView.findViewById(R.id.track_title);
	            
	            if (trackTitle != null) {
	            	// An unparsable color keeps the layout's own text color.
	            	try {
						trackTitle.setTextColor(ColorUtil.parseColor("#bebebe"));
					}

					catch (IllegalArgumentException e) {

					}
	            }
	        } else {
	        	musicControlsViewStub.setVisibility(View.GONE);
	        }
        }
        
	    if (this.playButton == null) {
		    this.playButton = (ImageButton) findViewById(R.id.play);
	    }
	    
	    if (this.playButton != null) {
	    	this.playButton.setOnClickListener(this);
	    }
	    
	    if (this.pauseButton == null) {
		    this.pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
	    
	    if (this.pauseButton != null) {
	    	this.pauseButton.setOnClickListener(this);
	    }
	    
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
            
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        
        View shuffle = findViewById(R.id.indicator_shuffle_box);
        
	    if (shuffle != null) {
	    	shuffle.setOnClickListener(this);
	    }
	    
	    View repeat = findViewById(R.id.indicator_repeat_box);
	    
	    if (repeat != null) {
	    	repeat.setOnClickListener(this);
	    }
	    
        // The theme index is read once per instance.
        if (this.activityIndex == -1) {
		    this.activityIndex = ActionBarHelper.getThemeIndex(this);
        }
        
        ActionBar bar = getSupportActionBar();
        
        if (bar != null) {
    		ActionBarHelper.setupActionBar(bar, false, titleHelper.getTitle(this, "list"));
    		
        	ActionBarHelper.applyTheme(this, bar, this.activityIndex);
        }

        ListView listView = getListView();

        // Long-pressing a row opens the menu built by onCreateContextMenu.
        registerForContextMenu(listView);
        
        this.backgroundImage = (ImageView) findViewById(R.id.background_image);
        
        if (this.backgroundImage != null) {
            ImageUtil.loadImage(this.backgroundImage, getResources(), R.drawable.audio148191_background_image);
        }
        
        View frosting = findViewById(R.id.background_frosting);
        
        if (frosting != null) {
    		frosting.setBackgroundColor(0x7f333333);
        }
        
	    boolean wasShowingTrackInfo = false;
	    
        // A pending info fetch counts as showing track info, which makes the playlist load below
        // use a max age of 0.
        if (savedInstanceState != null) {
        	wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	
        	this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
            this.currentItem = savedInstanceState.getParcelable("GettingTrackInfo");
            
            if (this.currentItem != null) {
            	
            	wasShowingTrackInfo = true;
            }
            
        	this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	
        	this.trackInfoScrollY  = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	this.statusText = savedInstanceState.getString("StatusText");

            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            
    	    // Saved under this key by onSaveInstanceState; the spinner is shown once the menu
    	    // exists.
    	    this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    	    
    	    this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    	    
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.needsListRefresh = false;

        // With no manager job running for this screen, the playlist is loaded from its JSON file
        // when it needs expanding, otherwise built straight from the resource arrays and shown.
        if (!Audio148191_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.needsExpansion(this, 
            	R.array.Audio148191_track_types, R.array.Audio148191_track_files);
            
            if (this.playlistExpandable) {
        	    this.needRefreshAction = true;
	            
                loadPlaylist(wasShowingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
    		this.playlist = (new PlaylistExpander(this)).setId("Audio148191/playlist_613059_341420_148191")
            	.setResources(this, R.array.Audio148191_track_files, R.array.Audio148191_track_titles, 
            		R.array.Audio148191_track_descriptions, R.array.Audio148191_track_types)
            	.setUpdateMode(PlaylistUpdateMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).
            	setRepeatMode(getRepeatMode()).setSource(getClass().getName()).build();
		        
                updateListView(listView);
            }
        } else {
            // While the manager is busy its reply will bring the playlist; a fresh start only
            // recomputes whether the refresh action is needed, and a running expansion shows the
            // spinner.
            if (savedInstanceState == null) {
            	this.needRefreshAction = this.playlistExpandable = Playlist.needsExpansion(this, 
	            	R.array.Audio148191_track_types, R.array.Audio148191_track_files);
            }
	        
            if (Audio148191_PlaylistManager.isExpanding(this)) {
	            showRefreshProgress();
            }
        }

        // Volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		ThemeHelper.apply(this);

        Display display = 
        	((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null) {
        	this.displayRotation = display.getRotation();
        }
	}

    /**
     * Adds entries only for a valid index: track info when the item exists, then ringtone (only
     * with a phone), notification, alarm and share as enabled. Each uses the action as group and
     * the list position as id, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    super.onCreateContextMenu(menu, v, menuInfo);

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    
    int index = info.position + this.listOffset;
    
    if (this.playlist != null && this.playlist.isValidIndex(index)) {
	    AudioItem item = this.playlist.getItem(index);
	    
	    if (item != null) {
	    	menu.setHeaderTitle(item.getTitle());
	    	
	    	menu.add(6, info.position, 
	    		0, R.string.audio_context_menu_track_info);
	    } else {
	    	menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }
    
	    if (this.ringtoneEnabled && hasTelephony()) {
		    menu.add(1, 
			    info.position, 0, R.string.audio_context_menu_ringtone);
	    }
	    
	    if (this.notificationEnabled) {
		    menu.add(2, 
		    	info.position, 0, R.string.audio_context_menu_notification_sound);
	    }
	
	    if (this.alarmEnabled) {
		    menu.add(3, 
		    	info.position, 0, R.string.audio_context_menu_alarm_sound);
	    }
	    
	    if (this.shareEnabled) {
	        menu.add(4, 
	        	info.position, 0, R.string.audio_context_menu_share);
		}
	}
	
	}

	/**
	 * Id 0 is the about dialog, 2 the track-info dialog, 3 the progress dialog shown while
	 * fetching info.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case 0:
			
			dialog = AboutDialogFactory.createAboutDialog(this);
			
			break;
			
		case 2:

	    	// Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's fields.
	    	this.trackInfoView = LayoutInflater.from(this).
                inflate(R.layout.audio_track_info, null);

	    	dialog = (new AlertDialog.Builder(this)).
	    		setTitle(R.string.track_info_dialog_title).
	    		setView(this.trackInfoView).
	    		setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this)).
	    		setOnCancelListener(new TrackInfoCancelListener(this)).
	    		create();
			
			break;
		case 3:

	        ProgressDialog progressDialog = new ProgressDialog(this);

	        dialog = progressDialog;
	        
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        
	        progressDialog.setIndeterminate(true);
	        
	        progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
	    
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (this.shareActionEnabled) {
	    	
	    	MenuItem menuItem = menu.findItem(R.id.share);

	        if (menuItem != null) {	        	
	        	ShareActionProvider shareActionProvider = (ShareActionProvider) menuItem.getActionProvider();
	        	
        	    if (shareActionProvider != null) {
	        	    shareActionProvider.setShareHistoryFileName("share_history.xml");
		       	    
		       	    // The share intent is built once here, so the action provider shares the track
		       	    // that was current when the menu was created.
		       	    shareActionProvider.setShareIntent(createShareIntent());
	        	}
	        }
	    } else {
	    	menu.removeItem(R.id.share);
	    }
	    
	    ActionBarHelper.addMenuItems(inflater, menu, false);
	    
	    // The refresh item exists only for expandable playlists; a spinner requested before the
	    // menu existed is shown now.
	    if (this.needRefreshAction) {
		    this.refreshMenuItem = menu.findItem(R.id.refresh);
		    
    	    if (this.refreshInProgress) {
    	        showRefreshProgress();
    	    }
	    } else {
	    	this.refreshMenuItem = null;
		    
	    	menu.removeItem(R.id.refresh);
	    }
		
		return super.onCreateOptionsMenu(menu);
	}
	
    /**
     * LifecycleHelper and the superclass run first; then the info task is cancelled, the service
     * and item references dropped and the background drawables cleared.
     */
    @Override
	protected void onDestroy() {
		
        LifecycleHelper.onDestroy(this);
        
		super.onDestroy();
		
	    if (this.currentTask != null) {
	        this.currentTask.cancel(true);
	        	
	        this.currentTask = null;
	    }
	    
	    this.currentItem = null;
		
	    this.audioService = null;

	    if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);

            this.backgroundImage.setBackgroundDrawable(null);
	        
            this.backgroundImage = null;
	    }
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A tap plays the row.
		int index = this.listOffset + position;

		if (index >= 0) {
			playTrack(index);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    boolean handled = false;
	    
	    switch (item.getItemId()) {
	    case R.id.stop:
	        
	        if (this.audioService != null) {
	            
	        	Intent intent = new Intent(this.audioService.getStopAction(), null, this, 
	        	    this.audioService.getClass());

	            startService(intent);
	        }
	        
	        handled = true;
	        
	    	break;
	    case R.id.refresh:
	        
	    	// The scroll position is saved first so updateListView can restore it when the
	    	// expanded list arrives.
	    	savePlaybackPosition();
	        
	        expandPlaylist();
	    	
	    	handled = true;

	    	break;
	    case R.id.share:

	        // The menu action builds a fresh share intent, unlike the provider's, which was built
	        // with the menu.
	        startActivity(createShareIntent());
		    	
	    	handled = true;

			break;
		// The shuffle choices leave handled false, so the result is decided by ActionBarHelper and
		// the superclass.
		case R.id.shuffle_mode_on:
        	setPlaylistMode(PlayOrder.SHUFFLE, null);

			break;
		case R.id.shuffle_mode_off:
        	setPlaylistMode(PlayOrder.SEQUENTIAL, null);
	    	
			break;
		case R.id.repeat_mode_off:
	    	// Repeat choices count as handled only with a playlist.
	    	if (this.playlist != null) {
	        	setRepeatMode(RepeatMode.OFF, null);

			    handled = true;
	    	}
	    	
			break;
		case R.id.repeat_mode_single:
	    	if (this.playlist != null) {
	        	setRepeatMode(RepeatMode.ONE_TRACK, null);

			    handled = true;
	    	}
	    	
			break;
		case R.id.repeat_mode_all:
	    	if (this.playlist != null) {
	        	setRepeatMode(RepeatMode.ALL_TRACKS, null);

			    handled = true;
	    	}
	    	
			break;
		// Scrolls to the current track only when the service plays this list and an index is set;
		// otherwise a toast says there is none.
		case R.id.goto_current_track:
		    if (this.playlist != null) {
		    	AudioService service = this.audioService;
		    	if (service != null && this.playlist.matches(service.getPlaylist()) && this.playlist.getCurrentIndex() != -1) {
		    		getListView().setSelection(this.playlist.getCurrentIndex());
		    		handled = true;
		    		break;
		    	}
			}
		    
	        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    
		    handled = true;
		    
			break;
		default:
	        break;
	    }

	    // Unhandled items go to ActionBarHelper, then to the superclass.
	    return handled || 
	    	ActionBarHelper.handleMenuItem(this, item) || 
	    	super.onOptionsItemSelected(item);
	}
	
    /**
     * Each time the screen leaves the foreground, scroll position and player state are saved.
     */
    @Override
	protected void onPause() {
        
        LifecycleHelper.onPause(this);
        
		super.onPause();
		
		savePlaybackPosition();
		
        this.retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		
		// Each section of the info dialog is shown with its heading and divider only when its text
		// is non-empty, otherwise all three are hidden; a missing title shows the no-title string.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				
				if (titleView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					
					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
						
				        artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					
					if (artistView != null) {
				        artistView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					
					if (albumView != null) {
						albumView.setText(this.trackInfoAlbum);
						
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}


				View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					
					if (yearView != null) {
						yearView.setText(this.trackInfoYear);
						
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					
					if (shoutcastView != null) {
						shoutcastView.setText(this.trackInfoShoutcast);
						
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					
					if (descriptionView != null) {
						descriptionView.setText(this.trackInfoDescription);
						
						descriptionView.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
	    					// Posted on the scroll view so it runs after the new text is laid out.
	    					scrollView.post(new ScrollToBottomRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
            
            // Starts the fetch behind the progress dialog. A live stream fetches its page unless
            // its URI is the remembered bad one, which shows an empty result at once; a local item
            // reads metadata from its asset file; any other reads stream metadata. Results come
            // back through the callbacks.
            AudioItem item = this.currentItem;

            if (item != null) {
	            if (item.getType().isLiveStream()) {
        	        if (isNewTrack(item.getUri())) {
                        this.currentItem = item;

                        TrackLoadCallbackAlt callback = new TrackLoadCallbackAlt(this, item);
                        
                        HtmlFetchTask task = new HtmlFetchTask(callback);

    	                this.currentTask = task;
                        
                        task.execute(new String [] { item.getUri() });
        	        } else {
                        showTrackInfo(item, FetchResult.empty());
        	        }
	            } else {
	                this.currentItem = item;

	                TrackInfoCallbackAlt callback = new TrackInfoCallbackAlt(this, item);
	        		
	        		if (item.isLocal()) {
                        MetadataLoader task = new MetadataLoader(callback);
                        
                        this.currentTask = task;
                        
                        try {
                        	String uri = item.getUri();
                        	// The playlist may still be loading after a recreation; its folder is its id.
                        	String folder = this.playlist != null ? this.playlist.getFolder() : "Audio148191/playlist_613059_341420_148191";
                        	
                        	// Example: folder "f" and URI "a.mp3" give the asset path "f/a.mp3"; a
                        	// null or empty folder leaves the URI as it is.
                        	if (folder != null && !"".equals(folder)) {
	                        	uri = folder + "/" + uri;
                        	}
                        	
							task.execute(getAssets().openFd(uri));
						}

                        catch (IOException e) {

            				// A missing asset ends the fetch and posts TrackErrorRunnable for the
            				// item.
            				e.printStackTrace();
            				
                            this.currentTask = null;
                            
                            this.currentItem = null;

                            if (this.uiHandler != null) {
                                this.uiHandler.post(new TrackErrorRunnable(this, item));
                            }

						}
	        		} else {
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        
                        this.currentTask = task;
                        
                        task.execute(new String [] { item.getUri() });
	        		}
	            }
            } else {
	            // Without an item, NoTrackRunnable is posted.
	            if (this.uiHandler != null) {
	                this.uiHandler.post(new NoTrackRunnable(this));
	            }
            }
		}
	}

    /**
     * Ticks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

		if (shuffle != null) {
			SubMenu shuffleMenu = shuffle.getSubMenu();

			if (shuffleMenu != null) {
		        MenuItem submenuItem = shuffleMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? 
		        	R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		        
        	    if (submenuItem != null) {
	        	    submenuItem.setChecked(true);
        	    }
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);

		if (repeat != null) {
			SubMenu repeatMenu = repeat.getSubMenu();

			if (repeatMenu != null) {
		        RepeatMode mode = getRepeatMode();
		        int id;
		        
		        switch (mode) {
		        case OFF:
		        	id = R.id.repeat_mode_off;
			        	
		        	break;
		        case ONE_TRACK:
		        	id = R.id.repeat_mode_single;

		        	break;
		        case ALL_TRACKS:
		        	id = R.id.repeat_mode_all;
		        	break;
	        	default:
	        		id = R.id.repeat_mode_off;
	        		
			        break;
		        }
		        
		        MenuItem submenuItem = repeatMenu.findItem(id);
		        
        	    if (submenuItem != null) {
	        	    submenuItem.setChecked(true);
        	    }
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
    
    /**
     * Re-syncs an expandable playlist with the manager's last status: EXPANDED runs the expansion
     * again, SAVED reloads with a day's max age, other statuses do nothing.
     */
    @Override
	protected void onRestart() {
        
        super.onRestart();

        if (this.playlistExpandable) {
            LifecycleHelper.onRestart();
        
            PlaylistStatus status = Audio148191_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
            	loadPlaylist(DateUtils.DAY_IN_MILLIS);
        	}
        }
	}
	
    /**
     * Only stores the list state; onResume applies it.
     */
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        this.listState = savedInstanceState.getParcelable("listState");
	}	
    
    @Override
	protected void onResume() {
	    super.onResume();
	    
	    // Applied once, then dropped so a later resume doesn't jump back to it.
	    if (this.listState != null) {
	    	getListView().onRestoreInstanceState(this.listState);
	    	
	    	this.listState = null;
	    }
	    
        LifecycleHelper.onResume(this);
	}
	
	/**
	 * Flags a configuration change; nothing beyond the superclass's object is retained.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
        this.retainingConfig = true;
        
        return super.onRetainNonConfigurationInstance();
    }	

    /**
     * Saves what onCreate reads back: list scroll, a pending fetch item, the bad URI, dialog texts
     * and scroll, refresh flags, expandability and the title.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
	    
        super.onSaveInstanceState(outState);
        
        this.listState = getListView().onSaveInstanceState();
        
        outState.putParcelable("listState", this.listState);
	    
        if (this.currentItem != null) {
        	outState.putParcelable("GettingTrackInfo", this.currentItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    	// The scroll offset is taken from the live dialog only while it shows; otherwise nothing
    	// is stored and onCreate reads 0.
    	if (this.showingTrackInfo && this.trackInfoView != null) {
    		View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
    		
    		if (scrollView != null) {
    			this.trackInfoScrollY = scrollView.getScrollY();

    			outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
    		}
    	}

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
    
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        
    	outState.putString("StatusText", this.statusText);
	}

    /**
     * Applies the theme, refreshes the default play mode, binds the service once and registers the
     * three receivers, each only if not already registered; onStop undoes both. updateSeekBar runs
     * last to show the current state.
     */
    @Override
	protected void onStart() {
	    
	    super.onStart();
	    
        LifecycleHelper.onStart(this);

        ActionBarHelper.applyTheme(this, getSupportActionBar(), this.activityIndex);
        
        this.audioSourceType = PodcastPreferences.getDefaultPlayMode(this);
        
	    // bindRequested stops a second bind while the first is pending.
	    if (!this.serviceBound && !this.bindRequested) {
	        this.bindRequested = true;
	    
	        // The bind intent carries player type 0.
	        Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.audio.action.START", null, this, 
	        	AudioService.class);

            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PLAYER_TYPE", 0);
            
	        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
	    }
	    
	    if (this.audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.STATE_CHANGED");
	        
	        filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        
	        filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.POSITION_CHANGED");
	        
	        filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.TRACK_CHANGED");
	        
	        filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.ERROR");
	    
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        this.audioServiceReceiver = new Audio148191$AudioServiceReceiver(this);
	        
	        if (this.audioServiceReceiver != null) {
	            registerReceiver(this.audioServiceReceiver, filter);
	        }
	    }
	    
	    if (this.setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter(
	        	"com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.RINGTONE_SET");
	        
	        filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.ERROR");
	    
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        this.setRingtoneReceiver = new Audio148191$SetRingtoneReceiver(this);
	        
	        if (this.setRingtoneReceiver != null) {
	            registerReceiver(this.setRingtoneReceiver, filter);
	        }
	    }
	    
	    if (this.playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter(
	        	"com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        
	        filter.addAction(
	        	"com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        
	        filter.addAction(
	        	"com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        
	        filter.addAction(
	        	"com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        
	        filter.addAction(
	        	"com.velmezo.kenziemusicstudio.azan.prayer.time.Audio148191.PlaylistManager.broadcast.ERROR");
	    
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        this.playlistManagerReceiver = new Audio148191$PlaylistManagerReceiver(this);
	        
	        if (this.playlistManagerReceiver != null) {
	        	registerReceiver(this.playlistManagerReceiver, filter);
	        }
	    }
	    
        updateSeekBar();
	}
	
    @Override
	protected void onStop() {
        
        super.onStop();
		
        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio148191_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }
        
        if (this.metadataTask != null) {
        	this.metadataTask.cancel(true);
        	
        	this.metadataTask = null;
        }
	    
	    // Unbinds when bound or merely requested, so a pending bind is released too.
	    if (this.serviceBound || this.bindRequested) {
	        unbindService(this.audioServiceConnection);

	        this.serviceBound = false;
	        
	        this.bindRequested = false;
	    }
	    
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
	    	
            this.audioServiceReceiver = null;
        }
        
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
	    	
        	this.setRingtoneReceiver = null;
        }
        
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
	    	
        	this.playlistManagerReceiver = null;
        }
        
        // Cached views are dropped so the next start looks them up again and updateSeekBar
        // re-reads the title.
        this.trackTitleView = null;
	    
	    this.seekBar = null;

	    hideRefreshProgress();
	    
	    LifecycleHelper.onStop(this);
	}
	
    @Override
	protected void onUserLeaveHint() {
	}
}
