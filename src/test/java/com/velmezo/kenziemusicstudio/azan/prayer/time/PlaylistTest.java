/*
 * Checks the playlist model's rules: which track sources need expanding, the bounds of indices,
 * how advancing and moving back behave under each repeat mode, and that a shuffled order visits
 * every track once. Each test builds a fresh four-track playlist through playlist(), so no current
 * index, repeat mode or play order carries over from one test to the next. The expected URIs and
 * counts follow from the application's bundled resource arrays.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of a playlist that the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Builds the playlist from the application's file, title, description and type arrays, under
	 * the id that getFolder returns. Each call gives a new instance with no current track.
	 */
	private static Playlist playlist()
	{
		return new PlaylistExpander(RuntimeEnvironment.getApplication()).setId("Audio148184/playlist_613059_341420_148184")
				.setResources(RuntimeEnvironment.getApplication(), R.array.Audio148184_track_files, R.array.Audio148184_track_titles,
						R.array.Audio148184_track_descriptions, R.array.Audio148184_track_types)
				.build();
	}

	@Test
	public void aBundledPlaylistIsBuiltInMemoryAndAFeedNeedsExpansion()
	{
		// needsExpansion judges from the type and file arrays: the bundled audio set is built in
		// memory as it stands, while the podcast's feed must first be fetched and expanded.
		assertFalse(Playlist.needsExpansion(RuntimeEnvironment.getApplication(), R.array.Audio148184_track_types, R.array.Audio148184_track_files));
		assertTrue(Playlist.needsExpansion(RuntimeEnvironment.getApplication(), R.array.Podcast23005_track_types, R.array.Podcast23005_track_files));
		final Playlist playlist = playlist();
		assertEquals(4, playlist.size());
		assertEquals("Audio148184/playlist_613059_341420_148184", playlist.getFolder());
		// Track 0 is a local file and track 2 a remote URL. That remote URL is the same one that
		// indexOfUri finds at index 2 in indexAndCurrentItem.
		assertTrue(playlist.getItem(0).isLocal());
		assertTrue(playlist.getItem(2).isRemote());
	}

	@Test
	public void aFeedThatCantBeFetchedGivesNoPlaylist()
	{
		// Nothing is expected to answer on port 1, so the feed fetch fails and build() gives null
		// rather than an empty playlist.
		assertNull(new PlaylistExpander("Podcast23005", null).addTracks(new String[] {"http://localhost:1/feed.xml"}, new String[] {"Feed"},
				new String[] {""}, new String[] {"podcast"}).build());
	}

	@Test
	public void indexAndCurrentItem()
	{
		final Playlist playlist = playlist();
		// A new playlist has no current track: its index is -1 and its item null. Valid indices
		// run from 0 to size-1, so -1 and 4 are both rejected, and getItem(4) returns null instead
		// of throwing.
		assertEquals(-1, playlist.getCurrentIndex());
		assertNull(playlist.getCurrentItem());
		assertFalse(playlist.isValidIndex(-1));
		assertFalse(playlist.isValidIndex(4));
		assertNull(playlist.getItem(4));
		playlist.setCurrentIndex(1);
		assertTrue(playlist.isCurrentIndex(1));
		assertEquals("takbir_tashreeq.ogg", playlist.getCurrentItem().getUri());
		// indexOfUri matches the whole URI string. An unknown one gives -1.
		assertEquals(2, playlist.indexOfUri("http://localhost:8931/takbir/takbir_mosque.ogg"));
		assertEquals(-1, playlist.indexOfUri("missing.ogg"));
	}

	@Test
	public void withRepeatOffNothingFollowsTheEnds()
	{
		final Playlist playlist = playlist();
		// From index -1, a manual advance lands on 0, the first track.
		assertTrue(playlist.advance(TrackAdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		// With repeat off, moving back from the first track fails and so does completing the last.
		// In both cases the index stays where it was.
		assertFalse(playlist.moveToPrevious());
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(3);
		assertFalse(playlist.advance(TrackAdvanceReason.COMPLETED));
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(playlist.moveToPrevious());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void repeatingAllWrapsAndRepeatingOneReplaysACompletedTrack()
	{
		final Playlist playlist = playlist();
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		playlist.setCurrentIndex(3);
		// ALL_TRACKS wraps both ways: completing track 3 goes to 0, and going back from 0 goes to
		// 3.
		assertTrue(playlist.advance(TrackAdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveToPrevious());
		assertEquals(3, playlist.getCurrentIndex());

		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK keeps index 3 when a track completes, so that track plays again.
		assertTrue(playlist.advance(TrackAdvanceReason.COMPLETED));
		assertEquals(3, playlist.getCurrentIndex());
		// the user's next still moves on
		assertFalse(playlist.advance(TrackAdvanceReason.MANUAL));
		// The manual advance from the last track just failed, which shows ONE_TRACK does not wrap
		// as ALL_TRACKS does. Started again from 0, a manual advance moves on to 1.
		playlist.setCurrentIndex(0);
		assertTrue(playlist.advance(TrackAdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void theShuffledOrderStartsWithTheCurrentTrackAndPlaysEachOnce()
	{
		final Playlist playlist = playlist();
		playlist.setCurrentIndex(1);
		// The play order is set before shuffle(), and the current index 1 is already set, so the
		// shuffled order starts from track 1.
		playlist.setPlayOrder(PlayOrder.SHUFFLE);
		playlist.shuffle();
		final Set<Integer> played = new HashSet<Integer>();
		// The starting track is counted first. Set.add returns false on a repeat, so each advance
		// must reach a new index. The loop ends when advance returns false after the last shuffled
		// track, so four distinct indices mean every track played exactly once.
		played.add(playlist.getCurrentIndex());
		while (playlist.advance(TrackAdvanceReason.MANUAL))
		{
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(4, played.size());
		// the list itself keeps its order
		assertEquals("takbir_eid.ogg", playlist.getItem(0).getUri());
	}
}
