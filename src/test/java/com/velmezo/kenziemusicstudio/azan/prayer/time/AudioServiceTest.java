/*
 * Tests the playback service under Robolectric's shadow MediaPlayer, with every track given a 3000
 * ms duration. Setup builds the Audio148184 playlist and registers media info for each track
 * source. It then binds a cache service so the player's bind reaches it, and hands the playlist
 * over. Tests call onStartCommand directly and idle the main looper. A receiver turns each
 * broadcast into a short string via describe(), so a test can compare the whole sequence.
 * finishTrack() advances the clock by one track length to make playback complete.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService, driven by the intents and binder calls the screens use, heard through their receivers' filter. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String P = "com.velmezo.kenziemusicstudio.azan.prayer.time.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts as describe() renders them, in delivery order; a test may clear it to compare
	 * only later events.
	 */
	private final List<String> heard = new ArrayList<String>();
	private Playlist playlist;
	private AudioService service;
	private AudioCacheService cache;

	@Before
	public void bindAndHandOverAPlaylist() throws Exception
	{
		playlist = playlist("Audio148184/playlist_613059_341420_148184");
		// Each source gets its media info as the device would read it: a bundled track by its place
		// in the package (the descriptor itself differs on each opening), the remote one by its URL.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (final AudioItem item : playlist.getTracks())
		{
			// A remote track is known to MediaPlayer by its URL; a bundled one is replaced below
			// by its asset descriptor.
			DataSource source = DataSource.toDataSource(item.getUri());
			if (item.isLocal())
			{
				final AssetFileDescriptor asset = app.getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
				source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
			}
			// Duration 3000 ms and no preparation delay, so prepare completes on the next idle.
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		final IntentFilter filter = new IntentFilter();
		// The player's broadcasts use P + "broadcast.", unlike the cache service's
		// "AudioCache.broadcast." names.
		for (final String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
		{
			filter.addAction(P + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				heard.add(describe(intent));
			}
		}, filter);

		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// Registered before AudioService is built, so its bind to the cache component gets this
		// instance and the test can read the play states it stores.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, AudioCacheService.class),
				cache.onBind(new Intent()));
		final AudioService created = Robolectric.buildService(AudioService.class).create().get();
		// Binds with the START action and player type 0, as the screens do, to get the service
		// instance.
		service = (AudioService) ((ServiceBinder) created.onBind(new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0))).getService();
		service.setPlaylist(playlist);
		service.setPlayerType(0);
	}

	@Test
	public void playPreparesAndPlaysTheTrackAtTheIndex()
	{
		play(1);
		// Playing index 1 first changes the track, then prepares, sets the title text and plays.
		assertEquals(Arrays.asList("TRACK_CHANGED 1", "Preparing takbir_tashreeq.ogg", "NOW_PLAYING_TEXT_CHANGED Takbir of Tashreeq",
				"Playing takbir_tashreeq.ogg"), heard);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(PlayerState.Playing, playlist.getPlayerState());
		// The 3000 ms comes from the media info registered in setup.
		assertEquals(3000, service.getDuration());
	}

	@Test
	public void pauseResumeSeekAndStop()
	{
		play(0);
		heard.clear();
		send(service.getPauseAction());
		// the cache keeps the track's play state
		assertEquals(CacheState.PAUSED, cache.getState("takbir_eid.ogg"));
		// Playing the same index again resumes: the expected list has no new TRACK_CHANGED or
		// Preparing.
		play(0);
		assertEquals(CacheState.PLAYING, cache.getState("takbir_eid.ogg"));
		service.seekTo(1500);
		// Runs the posted seek completion, which sends POSITION_CHANGED with 1500.
		idle();
		assertEquals(1500, service.getCurrentPosition());
		send(service.getStopAction());
		assertEquals(Arrays.asList("Paused takbir_eid.ogg", "Playing takbir_eid.ogg", "POSITION_CHANGED 1500 takbir_eid.ogg",
				"Stopped takbir_eid.ogg"), heard);
		// After stop the position reads -1 and the title falls back to the no-track string.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(app.getString(R.string.no_track), service.getTrackTitle());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist()
	{
		play(2);
		send(service.getNextAction());
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		// Index 3 is the remote track, so it is streamed.
		assertTrue(service.isStreaming());
		// nothing follows the last track
		send(service.getNextAction());
		assertEquals(3, playlist.getCurrentIndex());
		send(service.getPrevAction());
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aDownloadedTrackPlaysFromItsCachedFile() throws Exception
	{
		// Index 2's URI; writing any bytes at the path the cache would generate is enough for the
		// service to play the file.
		final String url = playlist.getUri(2);
		final java.io.File file = new java.io.File(AudioCacheMap.EMPTY.generateFilePath(url));
		file.getParentFile().mkdirs();
		java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});
		// MediaPlayer needs media info for the cached path, or the prepare would fail.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		play(2);
		assertTrue(service.isPlaying());
		assertTrue(service.isPlayingCachedFile());
		assertTrue(!service.isStreaming());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode()
	{
		play(3);
		// The default repeat mode stops at the end of the last track and keeps its index.
		finishTrack();
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(3, playlist.getCurrentIndex());

		service.setRepeatMode(RepeatMode.ONE_TRACK);
		play(3);
		finishTrack();
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals(3, playlist.getCurrentIndex());

		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS the end of index 3 wraps to index 0 and keeps playing.
		finishTrack();
		assertEquals(PlayerState.Playing, service.getState());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffledTracksEachPlayOnceThenPlaybackStops()
	{
		play(0);
		playlist.setPlayOrder(PlayOrder.SHUFFLE);
		playlist.shuffle();
		final Set<Integer> played = new HashSet<Integer>(Arrays.asList(0));
		finishTrack();
		played.add(playlist.getCurrentIndex());
		finishTrack();
		played.add(playlist.getCurrentIndex());
		finishTrack();
		played.add(playlist.getCurrentIndex());
		// Four distinct indices after three track ends: every track played once, none twice.
		assertEquals(4, played.size());
		finishTrack();
		// The fourth end has no unplayed track left, so playback stops.
		assertEquals(PlayerState.Stopped, service.getState());
	}

	@Test
	public void aMissingAssetEndsInAnError() throws Exception
	{
		// Same resource arrays but a folder that does not hold the asset, so opening track 0
		// fails.
		service.setPlaylist(playlist("Audio148184/missing"));
		play(0);
		// Only the last two broadcasts are checked: the stop, then the error naming the track
		// title.
		assertEquals(Arrays.asList("Stopped takbir_eid.ogg", "ERROR Unable to play Takbir of Eid"), heard.subList(heard.size() - 2, heard.size()));
		assertEquals(PlayerState.Stopped, service.getState());
	}

	private Playlist playlist(final String folder)
	{
		// The folder varies; the track files, titles, descriptions and types always come from the
		// Audio148184 arrays.
		return new PlaylistExpander(app).setId(folder).setResources(app, R.array.Audio148184_track_files, R.array.Audio148184_track_titles,
				R.array.Audio148184_track_descriptions, R.array.Audio148184_track_types).build();
	}

	private void play(final int index)
	{
		send(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index)
				.putExtra(P + "extra.PLAYER_TYPE", 0));
	}

	private void send(final String action)
	{
		send(new Intent(action, null, app, AudioService.class));
	}

	private void send(final Intent intent)
	{
		// Calls the instance directly rather than startService, then idles so posted work and
		// broadcasts run before asserts.
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	private static void idle()
	{
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays on to the end of the 3 s track. */
	private static void finishTrack()
	{
		// Moves the paused main-looper clock on by 3000 ms, the registered duration.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
	}

	private static String describe(final Intent intent)
	{
		final String action = intent.getAction().substring((P + "broadcast.").length());
		switch (action)
		{
		case "STATE_CHANGED":
			// State changes print as "state uri", taking the URI from the parceled current item.
			return intent.getStringExtra(P + "extra.STATE") + " " + ((AudioItem) intent.getParcelableExtra(P + "extra.CURRENT_ITEM")).getUri();
		case "TRACK_CHANGED":
			return action + " " + intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
		case "POSITION_CHANGED":
			return action + " " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1) + " " + intent.getStringExtra(P + "extra.FILE");
		case "NOW_PLAYING_TEXT_CHANGED":
			return action + " " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
		default:
			// Covers ERROR, the only other action in the filter.
			return action + " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
		}
	}
}
