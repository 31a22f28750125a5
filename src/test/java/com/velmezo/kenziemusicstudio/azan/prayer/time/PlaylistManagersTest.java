/*
 * Tests each screen's playlist manager by building a fresh IntentService per intent and running
 * handleIntent on the test thread. Results are read from the broadcasts the shadow application
 * recorded, and from each manager's static readStatus and getCurrentPlaylist. Those are called by
 * reflection, so one helper serves all four classes. The static current-playlist slot outlives
 * each built service, so cycle() sets and clears it between sends. Remote feeds come from the
 * local host started once for the class.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.IntentServiceController;

/** Each screen's playlist manager, driven by the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
	/**
	 * Shared by every manager; only the action and broadcast prefixes carry the screen's name.
	 */
	private static final String EXTRA = "com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.";
	/**
	 * Starts the local feed host once for the whole class; remote URIs point at localhost:8931.
	 */
	@BeforeClass
	public static void startHost() throws Exception
	{
		Host.serveStubs();
	}

	@Test
	public void audio148177ExpandsItsAzanFeedAfterTheBundledTracks() throws Exception
	{
		final List<AudioItem> tracks = cycle(Audio148177_PlaylistManager.class, "Audio148177", R.array.Audio148177_track_files,
				R.array.Audio148177_track_titles, R.array.Audio148177_track_descriptions, R.array.Audio148177_track_types);
		// Five tracks: the bundled ones first, a live stream at index 2, then a remote track from
		// the local host at index 4.
		assertEquals(5, tracks.size());
		assertEquals("azan_makkah.ogg", tracks.get(0).getUri());
		assertTrue(tracks.get(2).getType().isLiveStream());
		assertEquals("http://localhost:8931/azan/azan_cairo.ogg", tracks.get(4).getUri());
		assertEquals(TrackType.REMOTE, tracks.get(4).getType());
	}

	@Test
	public void audio148184() throws Exception
	{
		final List<AudioItem> tracks = cycle(Audio148184_PlaylistManager.class, "Audio148184", R.array.Audio148184_track_files,
				R.array.Audio148184_track_titles, R.array.Audio148184_track_descriptions, R.array.Audio148184_track_types);
		assertEquals("Takbir of Eid", tracks.get(0).getTitle());
		assertEquals(4, tracks.size());
	}

	@Test
	public void audio148191() throws Exception
	{
		final List<AudioItem> tracks = cycle(Audio148191_PlaylistManager.class, "Audio148191", R.array.Audio148191_track_files,
				R.array.Audio148191_track_titles, R.array.Audio148191_track_descriptions, R.array.Audio148191_track_types);
		assertTrue(tracks.get(0).getType().isLiveStream());
		// Six tracks, the first a live stream, with the podcast's first episode at index 3.
		assertEquals(6, tracks.size());
		assertEquals("http://localhost:8931/podcast/episode1.ogg", tracks.get(3).getUri());
	}

	@Test
	public void podcastExpandsItsFeedIntoEpisodes() throws Exception
	{
		final List<AudioItem> tracks = cycle(Podcast23005_PlaylistManager.class, "Podcast23005", R.array.Podcast23005_track_files,
				R.array.Podcast23005_track_titles, R.array.Podcast23005_track_descriptions, R.array.Podcast23005_track_types);
		assertEquals(4, tracks.size());
		final AudioItem first = tracks.get(0);
		assertEquals("Fajr: the dawn prayer", first.getTitle());
		assertEquals("http://localhost:8931/podcast/episode1.ogg", first.getUri());
		// Per-item fields parsed from the feed: date, artist, album, year, duration and cover URL.
		assertEquals("Mon, 07 Dec 2026 05:00:00 +0000", first.date);
		assertEquals("Imam Yusuf", first.getArtist());
		assertEquals("Prayer Time Podcast", first.getAlbum());
		assertEquals("2026", first.getYear());
		assertEquals(3, first.duration);
		assertEquals(3, tracks.get(2).duration);
		assertEquals("http://localhost:8931/podcast/cover.png", first.coverUrl);
		assertTrue(tracks.get(3).getType().isLiveStream());
	}

	@Test
	public void expandingWithoutAPlaylistIsAnError()
	{
		// With the slot empty, EXPAND has nothing to fill.
		Podcast23005_PlaylistManager.setCurrentPlaylist(null);
		send(Podcast23005_PlaylistManager.class, "Podcast23005", "EXPAND", new Intent());
		// The error goes out as a broadcast and is also stored where readStatus finds it.
		assertEquals("ERROR " + PlaylistStatus.ERROR_EXPANDING, lastBroadcast("Podcast23005"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast23005_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void aCancelBeforeAnExpandIsReportedOnceAsACancel() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		for (final Class<? extends IntentService> manager : List.of(Audio148177_PlaylistManager.class, Audio148184_PlaylistManager.class,
				Audio148191_PlaylistManager.class, Podcast23005_PlaylistManager.class))
		{
			// e.g. "Audio148177_PlaylistManager" gives "Audio148177", the name used in action and
			// broadcast prefixes.
			final String screen = manager.getSimpleName().replace("_PlaylistManager", "");
			final String action = "com.velmezo.kenziemusicstudio.azan.prayer.time." + screen + ".PlaylistManager.action.";
			manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, new PlaylistExpander(app).setId(screen + "/playlist").build());
			final IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, new Intent(action + "EXPAND")).create();
			// The CANCEL reaches the instance before handleIntent runs the EXPAND it was built
			// with.
			service.get().onStartCommand(new Intent(action + "CANCEL"), 0, 1);
			// Counts earlier broadcasts so only those from this expand are compared; the screen
			// name labels a failing manager.
			final int before = broadcasts(screen).size();
			service.handleIntent();
			final List<String> sent = broadcasts(screen);
			assertEquals(screen, List.of("ERROR " + PlaylistStatus.CANCELLED_EXPANDING), sent.subList(before, sent.size()));
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(manager));
		}
	}

	/**
	 * LOAD of a missing file, EXPAND and save, LOAD again, then LOAD of a stale file, as a screen
	 * does; returns the tracks the second LOAD read back.
	 */
	private static List<AudioItem> cycle(final Class<? extends IntentService> manager, final String screen, final int files, final int titles,
			final int descriptions, final int types) throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		// One file per screen, e.g. "Audio148184_playlist.json".
		final String filename = screen + "_playlist.json";
		final Intent load = new Intent().putExtra(EXTRA + "FILENAME", filename);

		send(manager, screen, "LOAD", load);
		// No file saved yet, so the first LOAD reports NOT_FOUND.
		assertEquals("PLAYLIST_NOT_LOADED " + PlaylistStatus.NOT_FOUND, lastBroadcast(screen));
		assertEquals(PlaylistStatus.NOT_FOUND, status(manager));

		// the screen puts an empty shell in the manager's slot, then asks for it to be expanded
		final Playlist shell = new PlaylistExpander(app).setId(screen + "/playlist").setSource(screen).build();
		manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, shell);
		// The LOAD extras plus resource IDs and SAVE_AFTER_EXPANDING, so the expand is followed by
		// a save.
		send(manager, screen, "EXPAND", new Intent(load).putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		final List<String> sent = broadcasts(screen);
		// On success the STATUS extra is absent, so it prints as "null".
		assertEquals("PLAYLIST_EXPANDED null", sent.get(sent.size() - 2));
		assertEquals("PLAYLIST_SAVED null", sent.get(sent.size() - 1));
		assertEquals(PlaylistStatus.SAVED, status(manager));
		final Playlist expanded = current(manager);

		// Clearing the slot makes the second LOAD read the saved file.
		manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
		send(manager, screen, "LOAD", load);
		assertEquals("PLAYLIST_LOADED null", lastBroadcast(screen));
		assertEquals(PlaylistStatus.FRESH, status(manager));
		final Playlist loaded = current(manager);
		assertEquals(expanded.getId(), loaded.getId());
		assertEquals(expanded.size(), loaded.size());
		for (int i = 0; i < expanded.size(); i++)
		{
			assertEquals(expanded.getItem(i).getUri(), loaded.getItem(i).getUri());
			assertEquals(expanded.getItem(i).getTitle(), loaded.getItem(i).getTitle());
			assertEquals(expanded.getItem(i).getType(), loaded.getItem(i).getType());
		}

		// e.g. a file saved at time t and loaded at t + 5 ms is 5 ms old, more than the 1 ms
		// limit, so the LOAD reports STALE.
		Thread.sleep(5);
		send(manager, screen, "LOAD", new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("PLAYLIST_NOT_LOADED " + PlaylistStatus.STALE, lastBroadcast(screen));
		return loaded.getTracks();
	}

	private static void send(final Class<? extends IntentService> manager, final String screen, final String action, final Intent intent)
	{
		// Copies the given intent's extras and sets the screen's action on the copy.
		final Intent sent = new Intent(intent).setAction("com.velmezo.kenziemusicstudio.azan.prayer.time." + screen + ".PlaylistManager.action." + action);
		// A new service per call; handleIntent runs onHandleIntent synchronously, so its
		// broadcasts are recorded when this returns.
		Robolectric.buildIntentService(manager, sent).create().handleIntent();
	}

	/** The manager's broadcasts as "NAME STATUS". */
	private static List<String> broadcasts(final String screen)
	{
		final String prefix = "com.velmezo.kenziemusicstudio.azan.prayer.time." + screen + ".PlaylistManager.broadcast.";
		final List<String> names = new ArrayList<String>();
		// The shadow application records every broadcast sent in the test, so its prefix is used
		// to keep only this screen's.
		for (final Intent intent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
		{
			if (intent.getAction().startsWith(prefix))
			{
				names.add(intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return names;
	}

	private static String lastBroadcast(final String screen)
	{
		final List<String> sent = broadcasts(screen);
		// Throws if the screen has sent nothing yet.
		return sent.get(sent.size() - 1);
	}

	private static PlaylistStatus status(final Class<?> manager) throws Exception
	{
		// Looked up by its exact parameter type, ContextWrapper, which the application instance
		// is.
		return (PlaylistStatus) manager.getDeclaredMethod("readStatus", android.content.ContextWrapper.class).invoke(null, RuntimeEnvironment.getApplication());
	}

	private static Playlist current(final Class<?> manager) throws Exception
	{
		return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}
}
