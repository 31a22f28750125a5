/*
 * Activity that shows one episode of the shared podcast playlist: title, relative date, artist,
 * description, position in the list, a seek bar, and play/pause controls, plus options and context
 * menus to stream, play, pause, stop, rewind, download, cancel a download and delete the cached
 * file. onStart takes the playlist from Podcast23005_PlaylistManager, loads the track, binds
 * AudioService and AudioCacheService and registers three broadcast receivers. onStop saves the
 * cache, unbinds the services and unregisters the receivers, so the service fields can be null at
 * any time and most methods check them. The receivers, listeners and connection objects are given
 * this activity and read or write its package-visible fields. trackIndex picks the item
 * everywhere, through getCurrentUri and playlist.getItem.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast23005_Episode extends SherlockActivity
{
	/**
	 * Dialog id handled by onCreateDialog.
	 */
	private static final int DIALOG_ABOUT = 0;

	/**
	 * Context menu item ids, matched in onContextItemSelected; addMenuItem checks an id before
	 * adding, so no item appears twice.
	 */
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_DELETE = 19;

	/**
	 * Gates the download items in both the context menu and onPrepareOptionsMenu; nothing in this
	 * class assigns it after initialisation.
	 */
	private static boolean downloadsEnabled = true;

	/** Activity index within application resource arrays. */
	int activityIndex = -1;
	/**
	 * One shared instance; onCreate uses it for the action bar's title with the "list" key.
	 */
	private static TitleHelper titleHelper = new TitleHelper();

	/** Index within playlist of the track being played in this activity. */
	int trackIndex = -1;

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of setting up its share
	 * intent.
	 */
	private boolean shareEnabled = true;

	/**
	 * Package-visible so the cache and downloader receivers can look it up lazily and show or hide
	 * it.
	 */
	ProgressBar downloadProgress;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Taken from Podcast23005_PlaylistManager in onStart or onNewIntent; while it is null,
	 * loadTrack does nothing and getCurrentUri returns "".
	 */
	Playlist playlist;

	/**
	 * Bound audio service, or null when unbound; onStop sets it to null.
	 */
	AudioService audioService;
	/**
	 * audioBound and audioBinding together keep the service from being bound twice: onStart binds
	 * only when both are false, and onStop unbinds when either is true, then clears both.
	 */
	boolean audioBound;
	private boolean audioBinding;
	private Podcast23005_Episode$AudioServiceReceiver audioServiceReceiver;

	/**
	 * Bound cache service, or null; every use here is guarded or has an intent-based fallback, and
	 * onStop sets it to null.
	 */
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private Podcast23005_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast23005_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Starts as STREAM and is replaced in onStart from the user's preferences; MENU_PLAY passes it
	 * to startPlayback.
	 */
	PlayMode playMode = PlayMode.STREAM;

	/**
	 * Created with the activity; the cache receiver posts its delayed reminder on this handler.
	 */
	final Handler handler = new Handler();

	private PlayListener playListener = new PlayListener(this);
	private PauseListener pauseListener = new PauseListener(this);
	private ServiceConnection audioConnection = new AudioConnection(this);
	private ServiceConnection cacheConnection = new CacheConnection(this);

	/**
	 * Started and stopped by the playback state handlers; its ticks go to a ProgressTickListener
	 * built with this activity.
	 */
	private LoadingIndicator progressTimer = new LoadingIndicator(new ProgressTickListener(this));
	//handles seek bar position updates
	Runnable progressUpdater = new EpisodeProgressUpdater(this);

	/**
	 * Looks the seek bar up once and caches it; onStop clears the field, so it is fetched again
	 * after a restart.
	 */
	final SeekBar getSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Example: the cache reports DOWNLOADED for the URI, so DOWNLOADED is returned; with cache
	 * state NONE or no bound cache service, the fallback is returned instead.
	 */
	final CacheState resolveState(String uri, CacheState fallback)
	{
		CacheState state = audioCacheService != null ?
			audioCacheService.getState(uri) :
			CacheState.NONE;
		if(state == CacheState.NONE)
		{
			state = fallback;
		}
		return state;
	}

	/** Handles content setup for item.
	 * @param index Index within the playlist of the item to load.
	 */
	void loadTrack(int index)
	{
		if(playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if(item != null)
			{
				// trackIndex changes only when the playlist has an item at that index, so an
				// invalid index leaves the screen as it was.
				trackIndex = index;

				String titleText = item.getTitle();
				String descriptionText = item.getDescription();
				String dateText = "";

				// A parseable date is shown relative to now at minute resolution, with abbreviated
				// units and month; an unparseable one is shown as given; an empty or missing date
				// later hides the date view.
				if(item.getDate() != null &&
				   item.getDate().length() > 0)
				{
					Date actualDate = DateParser.parse(item.getDate());
					Date today = new Date();
					if(actualDate != null)
					{
						CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(
							actualDate.getTime(),
							today.getTime(),
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE
								| DateUtils.FORMAT_ABBREV_MONTH);
						dateText = relativeTime.toString();
					}
					else
					{
						dateText = item.getDate();
					}
				}

				TextView titleView = (TextView)findViewById(R.id.title_text);
				if(titleView != null)
				{
					titleView.setText(titleText);
				}

				//set position in playlist text
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if(trackIndex != -1 && playlist != null)
				{
					// The position is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12
					// to the x_of_y string.
					String positionText = getString(
						R.string.x_of_y,
						trackIndex + 1,
						playlist.size());
					if(trackText != null)
					{
						trackText.setText(positionText);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(trackText != null)
					{
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateView = (TextView)findViewById(R.id.date_text);
				if(dateText == null ||
					dateText.length() == 0)
				{
					if(dateView != null)
					{
						dateView.setVisibility(View.GONE);
					}
				}
				else
				{
					if(dateView != null)
					{
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				}

				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if(descriptionView != null)
				{
					if(descriptionText != null)
					{
						descriptionView.setText(descriptionText);
					}
					else
					{
						descriptionView.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView)findViewById(R.id.artist_text);
				String artist = item.getArtist();


				if(artist != null && artist.length() > 0)
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistView != null)
					{
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if(artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				//handle file status
				String uri = item.getUri();
				// The status and saved position come from the cache before the duration is applied
				// below.
				refreshStatusFor(uri);
				restoreProgress(uri);

				// The duration is scaled by 1000 to give seek bar units; for example 90 gives a
				// max of 90000 and a total time formatted from 90000. With a duration of 0 or
				// less, the total time and max keep their earlier values.
				if(item.getDuration() > 0)
				{
					setTotalTime(TimeFormatter.format(item.getDuration() * 1000));
					if(getSeekBar() != null)
					{
						seekBar.setMax(item.getDuration() * 1000);
					}
				}
				// Both menu refreshes run here so the menus match the newly loaded track.
				updateGotoMenu();

				//handle menu items
				updateMenuItems();

				//set buttons to correct state and start timer if playing
				if(audioService != null)
				{
					updateButtons(audioService.isPlaying());
					PlayerState state = audioService.getState();
					if(state == PlayerState.Playing)
					{
						syncProgress();
						startProgressTimer();
						updateStatus(resolveState(getCurrentUri(), CacheState.PLAYING));
					}
					else if(state == PlayerState.Paused)
					{
						stopProgressTimer();
						updateStatus(CacheState.PAUSED);
					}
					else if(state == PlayerState.Stopped)
					{
						resetProgress();
						stopProgressTimer();
						updateStatus(resolveState(getCurrentUri(), CacheState.STOPPED));
					}
					else if(state == PlayerState.Preparing)
					{
						startProgressTimer();
						if(playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if(currentItem != null &&
							   currentItem.isRemote())
							{
								if(audioCacheService == null ||
								   audioCacheService.isCached(currentItem.getUri()) == false)
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}

				String activityTitle = "Podcast (" + ActionBarHelper.getActivityTitle(
					Podcast23005_Episode.this,
					activityIndex) +
					")";

			}
		}
	}

	void startPlaybackService(Intent intent)
	{
		// The service is started as well as bound, so it keeps running after this activity unbinds
		// in onStop.
		startService(intent);

		// Only the first call binds, with the same PLAY intent; when already bound the seek bar is
		// synced right away instead.
		if(audioBound == false)
		{
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			syncProgress();
		}
	}

	private static void addMenuItem(ContextMenu menu, int menuId, int titleId)
	{
		// Skips ids already in the menu.
		if(menu.findItem(menuId) == null)
		{
			menu.add(0, menuId, 0, titleId);
		}
	}

	void updateStatus(CacheState state)
	{
		if(statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if(statusView != null)
		{
			// STOPPED and READY clear the status text; every other state shows its label.
			boolean showStatus = true;

			//clear the status text for stopped and ready states
			if(state == CacheState.STOPPED)
			{
				showStatus = false;
			}
			else if(state == CacheState.READY)
			{
				showStatus = false;
			}

			if(showStatus)
			{
				statusView.setText(state.getLabel(this));
			}
			else
			{
				statusView.setText("");
			}
		}
	}

	final void startPlayback(PlayMode mode)
	{
		// Nothing happens without a playlist or when trackIndex is not a valid index in it.
		if(playlist != null &&
			playlist.isValidIndex(trackIndex))
		{
			// A bound service is given this playlist and player type 2 before the PLAY intent
			// arrives; the PLAY intent carries the same track index and type.
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(2);
				audioService.setUserRequested(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
			{
				// Branch order: local items play at once; live streams do nothing; remote items
				// need the cache service and then play from cache, stream, or start a download, in
				// that order of preference.
				if(item.isLocal() == true)
				{
					//play these items directly
					Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.audio.action.PLAY",
						null,
						getApplicationContext(),
						AudioService.class);
					intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PLAYER_TYPE", 2);

					//get seek position
					int seekPosition = getSeekPosition();
					intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.SEEK_TO", seekPosition);
					//set cache to current position
					audioCacheService.setProgress(item.getUri(), seekPosition);
					updateStatus(CacheState.PLAYING);
					startPlaybackService(intent);
				}
				else if(item.getType().isLiveStream() == true)
				{
					//no action for this item type
				}
				else if(item.isRemote() == true)
				{
					if(audioCacheService != null)
					{
						if(audioCacheService.isCached(item.getUri()))
						{
							//already in cache, so play
							Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class);
							intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PLAYER_TYPE", 2);

							//get seek position
							int seekPosition = getSeekPosition();
							intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.SEEK_TO", seekPosition);
							//set cache to current position
							audioCacheService.setProgress(item.getUri(), seekPosition);

							// A cached item reports STREAMING only when the service is already
							// streaming this same item; otherwise PLAYING.
							if(audioService != null &&
							   AudioItem.isSame(audioService.getCurrentItem(), item) &&
							   audioService.isStreaming())
							{
								updateStatus(CacheState.STREAMING);
							}
							else
							{
								updateStatus(CacheState.PLAYING);
							}
							startPlaybackService(intent);
						}
						else
						{
							// An uncached item is streamed only in STREAM mode; in any other mode
							// it is downloaded, and only when isDownloadable agrees.
							if(mode == PlayMode.STREAM)
							{
								Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.audio.action.PLAY",
									null,
									getApplicationContext(),
									AudioService.class);
								intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PLAYER_TYPE", 2);

								//get seek position
								int seekPosition = getSeekPosition();
								intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.SEEK_TO", seekPosition);
								//set cache to current position
								audioCacheService.setProgress(item.getUri(), seekPosition);

								// When streaming is requested but the service is already playing
								// this same item from a cached file, the status shows PLAYING
								// instead.
								if(audioService != null &&
								   AudioItem.isSame(audioService.getCurrentItem(), item) &&
								   audioService.isPlayingCachedFile())
								{
									updateStatus(CacheState.PLAYING);
								}
								else
								{
									updateStatus(CacheState.STREAMING);
								}
								startPlaybackService(intent);
							}
							else if(isDownloadable(item.getUri()))
							{
								//not in cache, download and play
								String fileToDownload = item.getUri();
								if(fileToDownload != null &&
								   fileToDownload.length() > 0)
								{
									if(ConnectivityUtils.isExternalStorageAvailable())
									{
										// The current seek position is stored first, then the
										// download is started with the same arguments as the
										// context menu's "download and play" item; a false result
										// shows a toast.
										audioCacheService.setProgress(item.getUri(), getSeekPosition());
										if(audioCacheService.download(fileToDownload, false, true) == false)
										{
											//download could not be started
											Toast.makeText(
												Podcast23005_Episode.this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										//external storage not available
										Toast.makeText(
											Podcast23005_Episode.this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
					{
						//audio cache service is not available
						Toast.makeText(
							Podcast23005_Episode.this,
							R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Shows pause and hides play when showPause is true, or the reverse; the shared buttons area
	 * switches its click listener to match.
	 */
	void updateButtons(final boolean showPause)
	{
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if(buttonsView != null)
		{
			buttonsView.setOnClickListener(
				showPause ? pauseListener : playListener);
		}
		if(playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without a bound cache service or when the file is queued, downloading, downloaded or
	 * playing; for example a PAUSED or NONE file is downloadable.
	 */
	private boolean isDownloadable(String uri)
	{
		boolean downloadable = false;
		if(audioCacheService != null)
		{
			CacheState state = audioCacheService.getState(uri);
			if(state != CacheState.QUEUED &&
			   state != CacheState.DOWNLOADING &&
			   state != CacheState.DOWNLOADED &&
			   state != CacheState.PLAYING)
			{
				downloadable = true;
			}
		}
		return downloadable;
	}

	/**
	 * True only when the bound service holds a playlist that this playlist matches; stop and
	 * rewind require it.
	 */
	private boolean isPlaylistInService()
	{
		boolean inService = false;
		if(audioService != null &&
		   playlist != null)
		{
			if(playlist.matches(audioService.getPlaylist()))
			{
				inService = true;
			}
		}
		return inService;
	}

	/**
	 * Used for the cancel download items; true only for QUEUED or DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		boolean queued = false;
		if(audioCacheService != null)
		{
			CacheState state = audioCacheService.getState(uri);
			if(state == CacheState.QUEUED ||
			   state == CacheState.DOWNLOADING)
			{
				queued = true;
			}
		}
		return queued;
	}

	/**
	 * True when the service has this playlist and is on this screen's track, whether it is
	 * playing, paused or stopped.
	 */
	final boolean isPlayingCurrent()
	{
		boolean isPlaying = false;
		if(audioService != null &&
		   playlist != null)
		{
			if(playlist.matches(audioService.getPlaylist()))
			{
				if(audioService.getTrackIndex() == trackIndex)
				{
					isPlaying = true;
				}
			}
		}
		return isPlaying;
	}

	final boolean isCurrentFile(String uri)
	{
		boolean isCurrent = false;
		if(uri != null &&
			uri.length() > 0)
		{
			String currentUri = getCurrentUri();
			if(uri.equals(currentUri))
			{
				isCurrent = true;
			}
		}
		return isCurrent;
	}

	/**
	 * Does nothing unless the service is on this playlist and track. The cache is marked PAUSED
	 * before the PAUSE intent is sent.
	 */
	final void pausePlayback()
	{
		if(audioService != null &&
		   playlist != null)
		{
			boolean isPlaying = false;
			if(playlist.matches(audioService.getPlaylist()))
			{
				if(audioService.getTrackIndex() == trackIndex)
				{
					isPlaying = true;
				}
			}

			if(isPlaying)
			{
				//mark the file as paused in the cache
				if(audioCacheService != null)
				{
					audioCacheService.setState(getCurrentUri(), CacheState.PAUSED);
				}

				Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.audio.action.PAUSE",
					null,
					getApplicationContext(),
					AudioService.class);
				startService(intent);
			}
		}
	}

	final void setStatusText(String statusText)
	{
		if(statusView == null)
		{
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if(statusView != null)
		{
			statusView.setText(statusText);
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar.
	 */
	private int getSeekPosition()
	{
		int seekPosition = 0;
		if(getSeekBar() != null)
		{
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Does nothing without a bound cache service, so the status keeps its previous text.
	 */
	final void refreshStatusFor(String uri)
	{
		if(audioCacheService != null)
		{
			CacheState state = audioCacheService.getState(uri);
			updateStatus(state);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no track at trackIndex. The receivers
	 * reject empty URIs before comparing, so that value never matches a broadcast.
	 */
	final String getCurrentUri()
	{
		return playlist != null && playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).getUri() : "";
	}

	/**
	 * Only a positive cached position is applied; 0 leaves the seek bar and time text as they are.
	 */
	final void restoreProgress(String uri)
	{
		if(audioCacheService != null)
		{
			int cachePosition = audioCacheService.getProgress(uri);
			if(cachePosition > 0 &&
			   getSeekBar() != null)
			{
				seekBar.setProgress(cachePosition);
				setCurrentTime(TimeFormatter.format(cachePosition));
			}
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored the item. The menu is invalidated only
	 * when visibility actually changes.
	 */
	final void updateGotoMenu()
	{
		if(gotoTrackItem != null)
		{
			final boolean oldVisible = gotoTrackItem.isVisible();
			boolean newVisible = false;
			if(audioService != null &&
			   trackIndex != -1)
			{
				//don't display the "Go to current track" menu item under certain conditions:
				//1) If no audio service
				//2) if no track index exists
				//3) if this playlist is not the one in the audio service
				//4) if this track is also the current track
				boolean samePlaylist = isPlaylistInService();
				// This compares the playlist's own current index with the shown track, not the
				// service's track index.
				int currentIndex = playlist != null ?
					playlist.getCurrentIndex() :
					-1;
				boolean isCurrent = currentIndex == trackIndex;
				if(samePlaylist == false ||
				   isCurrent)
				{
					newVisible = false;
				}
				else
				{
					newVisible = true;
				}
			}

			if(oldVisible != newVisible)
			{
				gotoTrackItem.setVisible(newVisible);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String timeText)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu but changes an item only when its
	 * visibility differs, and invalidates the menu only if something changed. Without a cache
	 * service or playlist, all three items are hidden.
	 */
	final void updateMenuItems()
	{
		boolean needsUpdate = false;
		if(audioCacheService != null &&
		   playlist != null)
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemoteUncached = item != null &&
				item.isRemote() &&
				audioCacheService.isCached(uri) == false;

			if(downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean newVisible = isRemoteUncached && isDownloadable(uri);
				if(visible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					needsUpdate = true;
				}
			}

			if(cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean downloading = isRemoteUncached &&
					(audioCacheService != null &&
					audioCacheService.getState(uri) == CacheState.DOWNLOADING);
				if(visible != downloading)
				{
					cancelDownloadItem.setVisible(downloading);
					needsUpdate = true;
				}
			}

			if(deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean visibleNew = isRemoteUncached &&
					audioCacheService.isCached(getCurrentUri());
				if(visible != visibleNew)
				{
					deleteItem.setVisible(visibleNew);
					needsUpdate = true;
				}
			}
		}
		else
		{
			if(downloadItem != null &&
			   downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				needsUpdate = true;
			}
			if(cancelDownloadItem != null &&
			   cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				needsUpdate = true;
			}
			if(deleteItem != null &&
			   deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				needsUpdate = true;
			}
		}

		if(needsUpdate)
		{
			invalidateOptionsMenu();
		}
	}

	/**
	 * Looks up the time view once and caches it; startProgressTimer depends on this field having
	 * been set.
	 */
	final void setCurrentTime(String timeText)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Sets the seek bar to 0 and the time text to "0:00".
	 */
	final void resetProgress()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The seek bar is always looked up again here. Nothing happens without a seek bar or a bound
	 * audio service.
	 */
	final void syncProgress()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null &&
		   audioService != null)
		{
			//handle seek bar
			boolean isPlaying = false;
			if(playlist != null &&
			   playlist.matches(audioService.getPlaylist()))
			{
				if(audioService.getTrackIndex() == trackIndex)
				{
					isPlaying = true;
				}
			}
			// When the service is prepared and on this track, max, position and total come from
			// the service, and the progress updater is posted 1000 ms later only while it is
			// playing. Otherwise the cached progress for the shown item is used.
			if(audioService.isPrepared() &&
			   isPlaying)
			{
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getCurrentPosition();
				if(progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				final int total = audioService.getDuration();
				if(total > 0)
				{
					setTotalTime(TimeFormatter.format(total));
				}
				else
				{
					setTotalTime("0:00");
				}

				if(audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				//nothing is playing, so load item progress from cache
				AudioItem item = null;
				if(playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}
				if(audioCacheService != null &&
					item != null)
				{
					int progress = audioCacheService.getProgress(item.getUri());
					if(progress > 0)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					// With no cache service or no item, only the bar is reset; the time text keeps
					// its previous value.
					seekBar.setProgress(0);
				}
			}
			// A new SeekListener is attached on every call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekListener(this));

			//handle pause / play buttons
			updateButtons(audioService.isPlaying() && isPlaying);
		}
	}

	final void stopProgressTimer()
	{
		if(progressTimer != null)
		{
			progressTimer.stop();
		}
	}

	final void startProgressTimer()
	{
		// The timer starts only once currentTimeView has been set by setCurrentTime; before that
		// the call does nothing.
		if(progressTimer != null &&
		   currentTimeView != null)
		{
			progressTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed()
	{
		// LifecycleHelper is told about the back press before the activity finishes.
		LifecycleHelper.onBackPressed(this);
		finish();
	}

	@Override public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
			// Both download cases use the bound cache service when present; otherwise they send a
			// DOWNLOAD intent to the service with the URI and an AUTOPLAY flag (true here, false
			// for plain download).
			case MENU_DOWNLOAD_AND_PLAY:
				if(audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false, true);
				}
				else
				{
					Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
					intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", true);
					startService(intent);
				}
				handled = true;
				break;

			case MENU_DOWNLOAD:
				if(audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false, false);
				}
				else
				{
					Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
					intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", false);
					startService(intent);
				}
				handled = true;
				break;

			// Cancelling needs a bound cache service; without it the item is still reported as
			// handled.
			case MENU_CANCEL_DOWNLOAD:
				if(audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				handled = true;
				break;

			case MENU_STREAM:
				startPlayback(PlayMode.STREAM);
				handled = true;
				break;

			case MENU_PLAY:
				startPlayback(playMode);
				handled = true;
				break;

			// Pause runs only when the service is on this track; pausePlayback repeats that check.
			case MENU_PAUSE:
				if(isPlayingCurrent())
				{
					pausePlayback();
				}
				handled = true;
				break;

			case MENU_STOP:
				if(isPlaylistInService())
				{
					Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				handled = true;
				break;

			// Rewind seeks the service to 0 and clears the cached progress of the playlist's
			// current item; this screen's seek bar is reset only when it shows that same track.
			case MENU_REWIND:
				if(isPlaylistInService())
				{
					audioService.seekTo(0);

					if(audioCacheService != null &&
						playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
						{
							audioCacheService.setProgress(currentItem.getUri(), 0);
						}
					}

					if(getSeekBar() != null &&
						isPlayingCurrent())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				handled = true;
				break;

			case MENU_DELETE:
				if(audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class);
					intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				handled = true;
				break;

			// Unknown ids fall through to the superclass.
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //activity setup
        setContentView(R.layout.podcast_episode_podcast23005);

	    //handle download progress status text view
	    TextView downloadStatusView = (TextView)findViewById(R.id.status_text);
	    if(downloadStatusView != null)
	    {
		    try
		    {
			    // An IllegalArgumentException from parsing the colour is swallowed, so the status
			    // text keeps its layout colour.
			    downloadStatusView.setTextColor(ColorUtil.parseColor("#bebebe"));
		    }
		    catch(IllegalArgumentException e)
		    {
			    //invalid color value
		    }
	    }

        //handle buttons and context menus
        if(playButton == null)
        {
            // The play and pause buttons get their click listeners and a context menu; the buttons
            // area only gets the context menu here, and updateButtons later sets its click
            // listener.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if(buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        //action bar setup
        if(activityIndex == -1)
        {
            int currentActivityIndex = -1;
            // Each entry of activity_000_classes is prefixed with the package name and compared
            // with the Podcast23005 class name; the first match's array position becomes
            // activityIndex, and no match leaves it at -1.
            for(int arrayType : new int[] {R.array.activity_000_classes})
            {
                String[] arr = getResources().getStringArray(arrayType);
                String packageClassName = "com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005";
                for(int i = 0; i < arr.length; i++)
                {
                    String className = getPackageName() + "." + arr[i];
                    if(packageClassName.equals(className))
                    {
                        currentActivityIndex = i;
                        break;
                    }
                }
                if(currentActivityIndex != -1)
                {
                    break;
                }
            }
            activityIndex = currentActivityIndex;
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            ActionBarHelper.setupActionBar(
                actionBar,
                true,
                titleHelper.getTitle(
                    Podcast23005_Episode.this,
                    "list"));
            // A found index selects the activity's title; -1 falls back to the app name.
            if(activityIndex >= 0)
            {
                String title = ActionBarHelper.getActivityTitle(
                        Podcast23005_Episode.this,
                        activityIndex);
                ActionBarHelper.setTitle(
                    actionBar,
                    title);
            }
            else
            {
                ActionBarHelper.setTitle(
                    actionBar,
                    getString(R.string.app_name));
            }
        }

	    //background image setup and frosting
	    backgroundImage = (ImageView)findViewById(R.id.background_image);
	    if(backgroundImage != null)
	    {
		    ImageUtil.loadImage(backgroundImage, getResources(), R.drawable.podcast23005_background_image);
	    }

	    View frostingView = findViewById(R.id.background_frosting);
	    if(frostingView != null)
	    {
		    frostingView.setBackgroundColor(0x7f333333);
	    }

        //restore state if necessary
        if(savedInstanceState != null)
        {
            // Reads the "Track" key that onSaveInstanceState writes.
            trackIndex = savedInstanceState.getInt("Track");

            if(playlist != null &&
               trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }

        //load the track given by the launching intent
        if(playlist != null &&
           trackIndex == -1)
        {
            Intent intent = getIntent();
            if(intent != null)
            {
                int index = intent.getIntExtra(
                    "TRACK_INDEX",
                    -1);
                playlist = Podcast23005_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        LifecycleHelper.onCreate(this, null);

	    //set media volume control to media stream for lifetime of this activity
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Items are added only when both the cache service and the playlist exist; otherwise the
        // menu shows just its header.
        if(menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if(audioCacheService != null &&
               playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                // A remote, uncached item gets download, cancel and stream choices plus pause and
                // stop while this track plays. Any other item gets play, pause and stop depending
                // on the service state.
                if(item != null &&
                    item.isRemote() &&
                    audioCacheService.isCached(getCurrentUri()) == false)
                {
                    if(downloadsEnabled &&
                        isDownloadable(getCurrentUri()))
                    {
                        addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    if(isQueuedOrDownloading(getCurrentUri()))
                    {
                        addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }

                    //streaming is offered unless the file is already streaming, downloading, downloaded, playing or paused
                    String uri = getCurrentUri();
                    boolean streamable = false;
                    if(audioCacheService != null)
                    {
                        CacheState state = audioCacheService.getState(uri);
                        if(state != CacheState.STREAMING &&
                           state != CacheState.DOWNLOADING &&
                           state != CacheState.DOWNLOADED &&
                           state != CacheState.PLAYING &&
                           state != CacheState.PAUSED)
                        {
                            streamable = true;
                        }
                    }
                    if(streamable)
                    {
                        addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                    }

                    // isPlayingCurrent is false without a bound service, so the following
                    // isPlaying and isPaused calls only run when the service exists.
                    if(isPlayingCurrent() &&
                       audioService.isPlaying())
                    {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if(isPlayingCurrent() &&
                       (audioService.isPlaying() ||
                        audioService.isPaused()))
                    {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
                else if(audioService != null)
                {
                    if(isPlayingCurrent() == false ||
                        audioService.isPlaying() == false)
                    {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if(isPlayingCurrent() &&
                       audioService.isPlaying())
                    {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if(isPlayingCurrent() &&
                        (audioService.isPlaying() ||
                        audioService.isPaused()))
                    {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    if(isPlayingCurrent() == false ||
                        audioService.isPlaying() == false)
                    {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
                // Rewind is offered only when the seek bar shows a position above 0.
                if(seekBar != null)
                {
                    int progress = seekBar.getProgress();

                    if(progress > 0)
                    {
                        addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered whenever the current file is in the cache.
                if(audioCacheService.isCached(getCurrentUri()))
                {
                    addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case DIALOG_ABOUT:
                // Only the about dialog is built here; other ids go to the superclass.
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        //keep references to menu items
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                final String shareHistoryFilename = "share_history.xml";

                ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if(shareActionProvider != null)
                {
                    shareActionProvider.setShareHistoryFileName(shareHistoryFilename);
                    String subjectData = "";
                    {
                        String title = getTitle().toString();
                        String author = "";
                        String subtitle = "";
                        String dateText = "";
                        String link = "";

                        if(playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if(item != null)
                            {
                                title = item.getTitle();
                                author = item.getArtist();
                                subtitle = item.getSubtitle();
                                dateText = item.getDate();
                                link = item.getUri();

                                boolean hasAuthor = (author != null && author.length() > 0);
                                boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                                boolean hasDate = (dateText != null && dateText.length() > 0);

                                // Example: title "Ep 1", artist "A", no subtitle and a parseable
                                // date give "Ep 1 (A, <date>) <uri>". A date that does not parse
                                // is left out, and with no artist, subtitle or date the
                                // parentheses are skipped.
                                if(hasAuthor ||
                                    hasSubtitle ||
                                    hasDate)
                                {
                                    title += " (";
                                    if(hasAuthor)
                                    {
                                        title += author;
                                        if(hasSubtitle)
                                        {
                                            title += ", " + subtitle;
                                        }
                                        if(hasDate)
                                        {
                                            Date parsedDate = DateParser.parse(dateText);
                                            if(parsedDate != null)
                                            {
                                                dateText = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                                title += ", " + dateText;
                                            }
                                        }
                                    }
                                    else if(hasSubtitle)
                                    {
                                        title += subtitle;
                                        if(hasDate)
                                        {
                                            Date parsedDate = DateParser.parse(dateText);
                                            if(parsedDate != null)
                                            {
                                                dateText = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                                title += ", " + dateText;
                                            }
                                        }
                                    }
                                    else if(hasDate)
                                    {
                                        Date parsedDate = DateParser.parse(dateText);
                                        if(parsedDate != null)
                                        {
                                            dateText = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                            title += dateText;
                                        }
                                    }
                                    title += ")";
                                }

                                title += " ";
                                title += link;
                                subjectData = title;
                            }
                        }
                        else
                        {
                            // With no playlist the activity title is shared; with a playlist but
                            // no item at trackIndex, subjectData stays "".
                            subjectData = title;
                        }
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // The share text is the listening_to string filled with the built subject.
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subjectData));
                    shareActionProvider.setShareIntent(intent);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(inflater, menu, true);

        // The action bar helper adds its own items before the superclass finishes the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override protected void onDestroy()
    {
        // LifecycleHelper is notified before the superclass's onDestroy.
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

	    if(backgroundImage != null)
	    {
		    // The background image's drawables are released and the field cleared when the
		    // activity is destroyed.
		    backgroundImage.setImageDrawable(null);
		    backgroundImage.setBackgroundDrawable(null);
		    backgroundImage = null;
	    }
    }

    @Override protected void onNewIntent(Intent intent)
    {
        if(intent != null)
        {
            setIntent(intent);

            // The playlist is replaced only when the manager returns one; an intent without
            // TRACK_INDEX (-1) leaves the shown track unchanged.
            Playlist intentPlaylist = Podcast23005_PlaylistManager.getCurrentPlaylist();
            if(intentPlaylist != null)
            {
                playlist = intentPlaylist;
            }

            int index = intent.getIntExtra(
                "TRACK_INDEX",
                -1);
            if(index != -1)
            {
                loadTrack(index);
            }
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            // The options menu actions mirror the context menu ones, with the same fallbacks to
            // service intents when the cache service is not bound.
            case R.id.download:
                if(audioCacheService != null)
                {
                    audioCacheService.download(getCurrentUri(), false, false);
                }
                else
                {
                    Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                    intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.AUTOPLAY", false);
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.cancel_download:
                if(audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                handled = true;
                break;

            case R.id.preferences:
                startActivity(new Intent(this,
                        PodcastPreferences.class));
                handled = true;
                break;

            // Jumps to the playlist's current track, or shows a toast when there is none or no
            // playlist.
            case R.id.goto_current_track:
                if(playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    if(currentTrack != -1)
                    {
                        loadTrack(currentTrack);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.stop:
                if(isPlaylistInService())
                {
                    Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.rewind:
                if(isPlaylistInService())
                {
                    audioService.seekTo(0);

                    //also reset the cached position of the playlist's current item
                    if(audioCacheService != null &&
                        playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.getUri(), 0);
                        }
                    }

                    if(getSeekBar() != null &&
                        isPlayingCurrent())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                handled = true;
                break;

            case R.id.delete:
                if(audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else
                {
                    Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                    intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                // Unknown items go to ActionBarHelper first, then to the superclass.
                handled = ActionBarHelper.handleMenuItem(this, item);

                if(handled == false)
                {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
        }
        return handled;
    }

    @Override protected void onPause()
    {
        LifecycleHelper.onPause(this);

        super.onPause();
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch(id)
        {
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Example: the screen shows track 2 and the playlist's current index is 4 with the same
        // playlist in the service, so the goto item is visible; current index -1 or 2 hides it.
        if(gotoTrackItem != null)
        {
            if(playlist != null &&
                audioService != null)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean isOtherTrack = currentTrack != -1 && currentTrack != trackIndex;
                gotoTrackItem.setVisible(samePlaylist && isOtherTrack);
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        // The download items stay hidden unless downloads are enabled and both the cache service
        // and the playlist exist.
        if(downloadsEnabled &&
            audioCacheService != null &&
           playlist != null)
        {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemoteUncached = item != null &&
                item.isRemote() &&
                audioCacheService.isCached(uri) == false;

            if(downloadItem != null)
            {
                downloadItem.setVisible(isRemoteUncached && isDownloadable(uri));
            }

            if(cancelDownloadItem != null)
            {
                // Unlike updateMenuItems, cancel is visible here for QUEUED files as well as
                // DOWNLOADING ones.
                cancelDownloadItem.setVisible(isRemoteUncached && isQueuedOrDownloading(uri));
            }

            if(deleteItem != null)
            {
                deleteItem.setVisible(isRemoteUncached && audioCacheService.isCached(getCurrentUri()));
            }
        }
        else
        {
            if(downloadItem != null)
            {
                downloadItem.setVisible(false);
            }

            if(cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if(deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume()
    {
        super.onResume();

        LifecycleHelper.onResume(this);
    }

    @Override public Object onRetainNonConfigurationInstance()
    {
        return super.onRetainNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored under "Track", which onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override protected void onStart()
    {
        super.onStart();

        LifecycleHelper.onStart(this);

        // The playlist is fetched on every start while it is still null, then the track is loaded
        // from trackIndex or, failing that, from the launching intent's TRACK_INDEX.
        if(playlist == null)
        {
            playlist = Podcast23005_PlaylistManager.getCurrentPlaylist();
        }
        if(playlist != null)
        {
            if(trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                //load the track given by the launching intent
                Intent intent = getIntent();
                if(intent != null)
                {
                    int index = intent.getIntExtra(
                        "TRACK_INDEX",
                        -1);
                    if(index != -1)
                    {
                        loadTrack(index);
                    }
                }
            }
        }

        // The play mode is re-read on each start, so preference changes apply when the screen
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(Podcast23005_Episode.this);

        if(audioBound == false &&
            audioBinding == false)
        {
            // The binding flag is set before bindService so a second onStart does not bind again;
            // onStop clears it.
            audioBinding = true;
            Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.audio.action.START",
                null,
                getApplicationContext(),
                AudioService.class);
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(cacheServiceBound == false &&
            cacheServiceBinding == false)
        {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.START",
                null,
                getApplicationContext(),
                AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so one instance is registered per start.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.STATE_CHANGED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.POSITION_CHANGED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.TRACK_CHANGED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast23005_Episode$AudioServiceReceiver(this);
            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast23005_Episode$FileDownloaderReceiver(this);
            if(fileDownloaderReceiver != null)
            {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if(audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.DELETED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.ERROR");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.LOADED");
            filter.addAction("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast23005_Episode$AudioCacheServiceReceiver(this);
            if(audioCacheReceiver != null)
            {
                registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Runs last, after binding and registration; it does nothing while the seek bar or
        // audioService is missing.
        syncProgress();
    }

    @Override protected void onStop()
    {
        super.onStop();

        //save changed cache files
        if(audioCacheService != null)
        {
            audioCacheService.saveCache("Podcast23005_cache.dat");
        }
        else
        {
            Intent intent = new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.SAVE_CACHE",
                null,
                getApplicationContext(),
                AudioCacheService.class);
            intent.putExtra("com.velmezo.kenziemusicstudio.azan.prayer.time.extra.FILENAME", "Podcast23005_cache.dat");
            startService(intent);
        }

        // Unbinding happens for a completed or pending bind, and the service fields are nulled so
        // later calls take their null paths.
        if(audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if(cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null)
        {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        //clear references to views
        statusView = null;
        seekBar = null;

        // LifecycleHelper is notified last, after services and receivers are released.
        LifecycleHelper.onStop(this);
    }

}
