/*
 * Drives the Audio148177 activity under Robolectric with the inputs a user would produce: list
 * item clicks, view clicks, options items and context items built as RoboMenuItem objects. Before
 * each test, start() calls Host.start() and then open(), so controller and screen always point at
 * an activity whose adapter holds five tracks and whose audioService is set. Tests that check what
 * survives a restart destroy the controller and call open() again, or call recreate() and re-read
 * screen. Toasts and dialogs are read back through ShadowToast and ShadowDialog.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The launcher screen, used as a user would: taps, the options menu and the rows' context menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio148177Test
{
	/**
	 * Kept so tests can pause, stop, destroy or recreate the same activity; each open() replaces
	 * it.
	 */
	private ActivityController<Audio148177> controller;
	/**
	 * Must be re-read from the controller after recreate(), because recreate() builds a new
	 * activity instance.
	 */
	private Audio148177 screen;

	@Before
	public void start() throws Exception
	{
		// Host.start() runs before any activity is built, so whatever it sets up is in place when
		// open() creates the screen.
		Host.start();
		open();
	}

	private void open() throws Exception
	{
		// setup() takes the activity built from a launcher intent (MAIN plus LAUNCHER) through
		// create, start, resume and visible in one call.
		controller = Robolectric.buildActivity(Audio148177.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		screen = controller.get();
		// open() returns only once the adapter has five rows and audioService is non-null; the
		// tests index rows 0 to 4 and call audioService without further null checks.
		Host.until(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 5 && screen.audioService != null);
	}

	private void tapRow(final int position) throws Exception
	{
		// The ListView shadow reaches the activity's item click handler for that position; the
		// wait that follows lets callers read the controls as soon as tapRow returns.
		shadowOf(screen.getListView()).performItemClick(position);
		Host.until(() -> screen.audioService.isPlaying());
	}

	private void click(final int id) throws Exception
	{
		screen.findViewById(id).performClick();
		Host.pump();
	}

	private void option(final int id)
	{
		// The item carries only an id, so onOptionsItemSelected runs without any real menu; no
		// Host.pump() follows, so callers pump when the result is posted.
		screen.onOptionsItemSelected(new RoboMenuItem(id));
	}

	private void contextItem(final int group, final int position)
	{
		// The item id is the row position and the group id picks the action; in these tests 1 to 3
		// set ringtone, notification and alarm sounds, 4 shares and 6 shows track info.
		final RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	/** A small window, so that the list scrolls. */
	private void layOut()
	{
		final View root = screen.getWindow().getDecorView();
		// ListView visible positions only change on a layout pass, so tests call this after every
		// setSelection before reading first or last visible positions.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 400);
	}

	/** The track info dialog shown last. */
	private static Dialog infoDialog()
	{
		final java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks the shown dialogs from newest to oldest and takes the first that contains a
		// title_text view, so a progress or about dialog shown later is skipped; returns null when
		// none matches.
		for (int i = shown.size() - 1; i >= 0; i--)
		{
			if (shown.get(i).findViewById(R.id.title_text) != null)
			{
				return shown.get(i);
			}
		}
		return null;
	}

	private static String infoText(final int id)
	{
		// Throws NullPointerException if no info dialog is shown, so callers wait for the dialog
		// first.
		return ((TextView) infoDialog().findViewById(id)).getText().toString();
	}

	private String text(final int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void thePlaylistShowsItsTracks()
	{
		assertEquals("Azan from Makkah", ((AudioItem) screen.getListAdapter().getItem(0)).getTitle());
		assertEquals("Makkah live", ((AudioItem) screen.getListAdapter().getItem(2)).getTitle());
		assertEquals("Azan from Cairo", ((AudioItem) screen.getListAdapter().getItem(4)).getTitle());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() throws Exception
	{
		tapRow(1);
		assertEquals("Azan from Madinah", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// A maximum of 3000 means the seek bar counts milliseconds; 0:03 below is the same 3000 ms
		// as minutes and seconds.
		assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(screen.playlist.isCurrentIndex(1));
	}

	@Test
	public void pauseStopPreviousNextAndSeeking() throws Exception
	{
		tapRow(0);
		click(R.id.pause);
		assertTrue(screen.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(screen.audioService.isPlaying());
		// From row 0, next plays row 1 (Madinah) and prev returns to row 0.
		click(R.id.next);
		Host.until(() -> screen.audioService.isPlaying());
		assertEquals("Azan from Madinah", text(R.id.track_title));
		click(R.id.prev);
		Host.until(() -> screen.audioService.isPlaying());
		assertTrue(screen.playlist.isCurrentIndex(0));

		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		seekBar.setProgress(2000);
		// setProgress alone reports fromUser as false, so the listener is invoked directly with
		// true to act as a user drag; the service then seeks to at least 2000 ms and the label
		// reads 0:02.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		Host.pump();
		// At least, not equal, because playback may move on after the seek.
		assertTrue(screen.audioService.getCurrentPosition() >= 2000);
		assertEquals("0:02", text(R.id.time_current));

		option(R.id.stop);
		Host.pump();
		assertTrue(screen.audioService.isStopped());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatCycleSteerPlaybackAndPersist() throws Exception
	{
		// The shuffle box turns shuffle on; the repeat box then goes to one track on its first tap
		// and to all tracks on its second.
		click(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
		click(R.id.indicator_repeat_box);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		// The menu items then override what the indicators set: shuffle off and repeat single.
		option(R.id.shuffle_mode_off);
		option(R.id.repeat_mode_single);
		assertEquals(PlayOrder.SEQUENTIAL, screen.playlist.getPlayOrder());

		// the current track plays again at its end
		tapRow(1);
		// Advancing the main looper 3000 ms, the track's length, reaches its end; with ONE_TRACK
		// the same index 1 plays again instead of index 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		Host.until(() -> screen.audioService.isPlaying());
		assertTrue(screen.playlist.isCurrentIndex(1));

		// The new instance must read back the menu choices, not the earlier indicator states, so
		// the last choice is what gets stored.
		controller.pause().stop().destroy();
		open();
		assertEquals(RepeatMode.ONE_TRACK, screen.getRepeatMode());
		assertEquals(PlayOrder.SEQUENTIAL, screen.getShuffleMode());
	}

	@Test
	public void shareSendsWhatIsPlaying() throws Exception
	{
		tapRow(0);
		option(R.id.share);
		assertEquals("Listening to Azan from Makkah", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// a row's share names its feed and its address
		contextItem(4, 3);
		assertEquals("Listening to Azan from Al-Aqsa (More azan recordings) http://localhost:8931/azan/azan_aqsa.ogg",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsABundledTracksTagsAndALiveStreamsStatus() throws Exception
	{
		// the tags the file holds, as the device would read them
		final android.content.res.AssetFileDescriptor asset = screen.getAssets().openFd("Audio148177/playlist_613059_341420_148177/azan_makkah.ogg");
		// The artist tag is registered against the same file descriptor, offset and length as the
		// bundled asset, so the metadata shadow answers only for that data source.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
				android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sheikh Ali");
		contextItem(6, 0);
		Host.until(() -> screen.showingTrackInfo);
		assertEquals("Azan from Makkah", infoText(R.id.title_text));
		assertEquals("Sheikh Ali", infoText(R.id.artist_text));
		// No album tag was registered, so the album heading is hidden.
		assertEquals(View.GONE, infoDialog().findViewById(R.id.album_heading).getVisibility());

		// (Robolectric prepares a dialog only when it creates it, so the stream's info is asked for on a new screen)
		controller.pause().stop().destroy();
		open();
		// Row 2 is the live stream; its status text fills in later than the dialog, so the wait is
		// on non-empty shoutcast text.
		contextItem(6, 2);
		Host.until(() -> infoDialog() != null && infoText(R.id.shoutcast_text).length() > 0);
		// endsWith is used because the title text ends with the stream's current title and holds
		// other text before it.
		assertTrue(infoText(R.id.title_text).endsWith("Fajr adhan from the Grand Mosque"));
		assertTrue(infoText(R.id.shoutcast_text).startsWith("The stream is on air."));
		// the stream starts playing
		Host.until(() -> screen.audioService.isPlaying() && screen.playlist.isCurrentIndex(2));
	}

	@Test
	public void aTrackThatCantBePlayedGivesItsMessage() throws Exception
	{
		// Replaces row 0 in the playlist's own list with a local item whose file is named
		// missing.ogg; the click must then fail and the title view shows the error with the
		// track's title.
		screen.playlist.getTracks().set(0, new AudioItem("missing.ogg", "Lost azan", null, TrackType.LOCAL));
		shadowOf(screen.getListView()).performItemClick(0);
		Host.until(() -> text(R.id.track_title).equals("Unable to play Lost azan"));
	}

	@Test
	public void ringtoneNotificationAndAlarmSoundsAreSet() throws Exception
	{
		// Ringtone and alarm come from row 0 and the notification from row 1; the wait is on the
		// alarm, the last one requested.
		contextItem(1, 0);
		contextItem(2, 1);
		contextItem(3, 0);
		Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION).toString().endsWith("azan_madinah.ogg"));

		// Row 2 is a stream, so setting it as ringtone is refused with a toast.
		contextItem(1, 2);
		assertEquals("A live stream can't be set as ringtone.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithTheSpinnerShown() throws Exception
	{
		// A real MenuBuilder is filled through onCreatePanelMenu so the refresh item exists and
		// can carry an action view while the bare item from option() triggers the refresh.
		final android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(screen);
		screen.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		option(R.id.refresh);
		// The action view on the refresh item is the spinner shown while refreshing; once it is
		// cleared the list again has five rows.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		Host.until(() -> menu.findItem(R.id.refresh).getActionView() == null);
		assertEquals(5, screen.getListAdapter().getCount());
	}

	@Test
	public void goToCurrentTrackAndAbout() throws Exception
	{
		option(R.id.goto_current_track);
		assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
		// the last row plays, and the list is scrolled back to the top
		tapRow(4);
		// Toasts are reset so the later count of zero covers only the second goto_current_track.
		ShadowToast.reset();
		screen.getListView().setSelection(0);
		layOut();
		assertTrue(screen.getListView().getLastVisiblePosition() < 4);
		// With row 4 playing, goto_current_track scrolls the list so row 4 is the last visible,
		// without a toast.
		option(R.id.goto_current_track);
		layOut();
		assertEquals(4, screen.getListView().getLastVisiblePosition());
		assertEquals(0, ShadowToast.shownToastCount());
		option(R.id.about);
		assertEquals("About Azan Prayer Time", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void recreationKeepsTheListPositionAndAnOpenDialog() throws Exception
	{
		// Opens track info for row 1 and scrolls to row 3, so both the open dialog and a non-zero
		// first position must survive recreate().
		contextItem(6, 1);
		Host.until(() -> screen.showingTrackInfo);
		layOut();
		screen.getListView().setSelection(3);
		layOut();
		final int first = screen.getListView().getFirstVisiblePosition();
		assertTrue(first > 0);
		// recreate() rebuilds the activity with its saved instance state; the new instance has to
		// restore the list position and reopen the info dialog for the same track.
		controller.recreate();
		screen = controller.get();
		Host.until(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 5);
		layOut();
		assertEquals(first, screen.getListView().getFirstVisiblePosition());
		assertTrue(screen.showingTrackInfo);
		assertTrue(infoDialog().isShowing());
		assertEquals("Azan from Madinah", infoText(R.id.title_text));
	}
}
