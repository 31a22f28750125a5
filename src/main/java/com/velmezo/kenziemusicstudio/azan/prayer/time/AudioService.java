package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over, through one MediaPlayer. The screens bind
 * it, call it directly through the binder (it runs in their process), send it PLAY, PAUSE, STOP,
 * previous and next, and follow it by its broadcasts. It keeps the shared playlist's current index
 * and player state up to date.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener
{
	private static final String PREFIX = "com.velmezo.kenziemusicstudio.azan.prayer.time.";

	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	// 0 for the Audio screens, 2 for the podcast screens; sent back with every state change.
	private int playerType;
	private boolean userRequested;
	// The key of the screen whose playlist this is.
	private String playlistKey;

	// Null while stopped.
	private MediaPlayer player;
	// The track the player holds; a paused player resumes only when that track is asked for.
	private AudioItem playerItem;
	private boolean streaming;
	private boolean playingCachedFile;
	// Where to start the track being prepared, in ms.
	private int startPosition;

	// The cache keeps each track's play state too, which the podcast screens show per episode.
	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			AudioService.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			AudioService.this.cacheService = null;
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final String action = intent.getAction();
		// A PLAY can come before any screen has handed over its playlist; there is nothing to play then.
		if (this.playlist == null)
		{
			return START_NOT_STICKY;
		}
		if (getPlayAction().equals(action))
		{
			this.playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", this.playerType);
			play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1), intent.getIntExtra(PREFIX + "extra.SEEK_TO", 0));
		}
		else if (getPauseAction().equals(action))
		{
			if (this.state == PlayerState.Playing)
			{
				this.player.pause();
				setState(PlayerState.Paused);
			}
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getPrevAction().equals(action))
		{
			if (this.playlist.moveToPrevious())
			{
				start(this.playlist.getCurrentIndex(), 0);
			}
		}
		else if (getNextAction().equals(action))
		{
			if (this.playlist.advance(TrackAdvanceReason.MANUAL))
			{
				start(this.playlist.getCurrentIndex(), 0);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		release();
		unbindService(this.cacheConnection);
		super.onDestroy();
	}

	/** Plays the track at the index (the first for none), or resumes it when it is the one paused. */
	private void play(final int index, final int position)
	{
		final int track = Math.max(index, 0);
		if (this.state == PlayerState.Paused && this.playlist.getItem(track).isSameAs(this.playerItem))
		{
			this.player.start();
			setState(PlayerState.Playing);
		}
		else
		{
			start(track, position);
		}
	}

	/**
	 * Makes the track at the index current and prepares it: a bundled track from the assets under
	 * the playlist's folder, a downloaded one from its cached file, anything else streamed from its
	 * URL. It plays once prepared.
	 */
	private void start(final int index, final int position)
	{
		// The track the player held stops as another takes its place.
		if (this.cacheService != null && this.player != null)
		{
			this.cacheService.setState(this.playerItem.getUri(), CacheState.STOPPED);
		}
		release();
		this.playlist.setCurrentIndex(index);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(PREFIX + "extra.TRACK_INDEX", index));
		final AudioItem item = this.playlist.getItem(index);
		this.playerItem = item;
		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		this.startPosition = position;
		setState(PlayerState.Preparing);
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.getTitle()));
		final String file = item.isLocal() ? null : AudioCacheMap.downloadedFile(item.getUri());
		this.playingCachedFile = file != null;
		this.streaming = !item.isLocal() && file == null;
		try
		{
			if (item.isLocal())
			{
				final AssetFileDescriptor asset = getAssets().openFd(this.playlist.getFolder() + "/" + item.getUri());
				this.player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
			}
			else
			{
				this.player.setDataSource(file != null ? file : item.getUri());
			}
			this.player.prepareAsync();
		}
		catch (final IOException e)
		{
			onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer)
	{
		mediaPlayer.start();
		setState(PlayerState.Playing);
		if (this.startPosition > 0)
		{
			seekTo(this.startPosition);
		}
	}

	/** What follows the end of a track is the playlist's to say, by its repeat mode and play order. */
	@Override
	public void onCompletion(final MediaPlayer mediaPlayer)
	{
		if (this.playlist.advance(TrackAdvanceReason.COMPLETED))
		{
			start(this.playlist.getCurrentIndex(), 0);
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra)
	{
		final String title = getCurrentItem().getTitle();
		stop();
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
		return true;
	}

	private void stop()
	{
		release();
		setState(PlayerState.Stopped);
	}

	private void release()
	{
		if (this.player != null)
		{
			this.player.release();
			this.player = null;
		}
	}

	private void setState(final PlayerState state)
	{
		this.state = state;
		this.playlist.setPlayerState(state);
		final AudioItem item = getCurrentItem();
		if (this.cacheService != null && item != null && state != PlayerState.Preparing)
		{
			this.cacheService.setState(item.getUri(), state == PlayerState.Paused ? CacheState.PAUSED : state == PlayerState.Stopped
					? CacheState.STOPPED : this.streaming ? CacheState.STREAMING : CacheState.PLAYING);
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", this.playerType).putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem()));
	}

	/** The screens' receivers declare the DEFAULT category, so every broadcast carries it. */
	private void broadcast(final Intent intent)
	{
		sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
	}

	/** The playlist that plays; null until a screen hands one over. */
	Playlist getPlaylist()
	{
		return this.playlist;
	}

	/** Keeps the screen's own instance, which the service then moves through. */
	void setPlaylist(final Playlist playlist)
	{
		this.playlist = playlist;
	}

	/** Takes the player type: 0 for the Audio screens, 2 for the podcast screens. */
	void setPlayerType(final int playerType)
	{
		this.playerType = playerType;
	}

	/** Set when a screen hands over its playlist for a user's request rather than to start on its own. */
	void setUserRequested(final boolean userRequested)
	{
		this.userRequested = userRequested;
	}

	void setPlaylistKey(final String playlistKey)
	{
		this.playlistKey = playlistKey;
	}

	PlayerState getState()
	{
		return this.state;
	}

	boolean isPlaying()
	{
		return this.state == PlayerState.Playing;
	}

	boolean isPaused()
	{
		return this.state == PlayerState.Paused;
	}

	boolean isStopped()
	{
		return this.state == PlayerState.Stopped;
	}

	boolean isBuffering()
	{
		return this.state == PlayerState.Preparing;
	}

	/** No track has been played yet. */
	boolean isIdle()
	{
		return getCurrentItem() == null;
	}

	/** Nothing has been played yet, and no screen has asked for anything. */
	boolean isAutoStartPending()
	{
		return !this.userRequested && isIdle();
	}

	/** A screen may start playback on its own until one has asked for it at the user's request. */
	boolean isAutoPlayEnabled()
	{
		return !this.userRequested;
	}

	/** A track is ready: its position and duration are known. */
	boolean isPrepared()
	{
		return this.state == PlayerState.Playing || this.state == PlayerState.Paused;
	}

	/** In ms; -1 when no track is ready. */
	int getCurrentPosition()
	{
		return isPrepared() ? this.player.getCurrentPosition() : -1;
	}

	/** In ms; -1 when no track is ready. */
	int getDuration()
	{
		return isPrepared() ? this.player.getDuration() : -1;
	}

	void seekTo(final int position)
	{
		if (isPrepared())
		{
			this.player.seekTo(position);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position)
					.putExtra(PREFIX + "extra.FILE", getCurrentItem().getUri()));
		}
	}

	/** Null when there is no current track. */
	AudioItem getCurrentItem()
	{
		return this.playlist != null ? this.playlist.getCurrentItem() : null;
	}

	int getTrackIndex()
	{
		return this.playlist != null ? this.playlist.getCurrentIndex() : -1;
	}

	/** The current track's title, or the no_track text while stopped. */
	String getTrackTitle()
	{
		return this.player != null ? getCurrentItem().getTitle() : getString(R.string.no_track);
	}

	/** The current track comes from the network. */
	boolean isStreaming()
	{
		return this.streaming;
	}

	boolean isPlayingCachedFile()
	{
		return this.playingCachedFile;
	}

	void setRepeatMode(final RepeatMode repeatMode)
	{
		if (this.playlist != null)
		{
			this.playlist.setRepeatMode(repeatMode);
		}
	}

	RepeatMode getRepeatMode()
	{
		return this.playlist != null ? this.playlist.getRepeatMode() : RepeatMode.OFF;
	}

	PlayOrder getPlayOrder()
	{
		return this.playlist != null ? this.playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
	}

	String getPlayAction()
	{
		return PREFIX + "audio.action.PLAY";
	}

	String getPauseAction()
	{
		return PREFIX + "audio.action.PAUSE";
	}

	String getStopAction()
	{
		return PREFIX + "audio.action.STOP";
	}

	String getPrevAction()
	{
		return PREFIX + "audio.action.PREVIOUS";
	}

	String getNextAction()
	{
		return PREFIX + "audio.action.NEXT";
	}
}
