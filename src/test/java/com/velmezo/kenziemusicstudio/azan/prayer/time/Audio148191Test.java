/*
 * Drives the Audio148191 activity under Robolectric, whose six-row playlist mixes live streams, a
 * bundled dua and podcast episodes, through item clicks, view clicks, bare options items and
 * context items. Before each test, start() calls Host.start() and then open(), which builds the
 * activity from a launcher intent and returns only once six rows and the audio service are
 * present; reopening after destroy is how stored modes are checked. Dialog text is read from the
 * latest shown dialog, so each read follows the action that opened it. The last test makes one
 * stream fail and follows the lastBadHtml field into a second info request.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.MenuBuilder;

/**
 * The live radio screen, started from its launcher entry and used as a user would: row taps, the
 * control buttons, the options menu and the rows' context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio148191Test
{
	/**
	 * Kept so tests can destroy the activity and open a fresh one.
	 */
	private ActivityController<Audio148191> controller;
	private Audio148191 screen;

	@Before
	public void start() throws Exception
	{
		Host.start();
		open();
	}

	private void open() throws Exception
	{
		controller = Robolectric.buildActivity(Audio148191.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		screen = controller.get();
		// Six rows and a non-null audioService are awaited, so tests index rows 0 to 5 and use the
		// service directly.
		Host.until(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 6 && screen.audioService != null);
	}

	private void tapRow(final int position) throws Exception
	{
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
		// Only the id is set, so no real menu is built; callers pump when the result is posted.
		screen.onOptionsItemSelected(new RoboMenuItem(id));
	}

	private void contextItem(final int group, final int position)
	{
		final RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		// No Host.pump() follows; callers wait on the condition they need.
		screen.onContextItemSelected(item);
	}

	private void layOut()
	{
		final View root = screen.getWindow().getDecorView();
		// At 300 pixels high, six rows do not all fit, so the last can be scrolled out of view.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 300);
	}

	private String text(final int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String dialogText(final int id)
	{
		// Reads the latest dialog rather than searching, so it throws if no dialog is shown or the
		// id is missing from it.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void thePlaylistShowsTheStreamsTheDuaAndThePodcastsEpisodes()
	{
		// Rows 0, 2 and 5 pin the order: a stream first, the dua, then an episode last.
		assertEquals("Makkah live", ((AudioItem) screen.getListAdapter().getItem(0)).getTitle());
		assertEquals("Dua after the azan", ((AudioItem) screen.getListAdapter().getItem(2)).getTitle());
		assertEquals("Maghrib: the sunset prayer", ((AudioItem) screen.getListAdapter().getItem(5)).getTitle());
	}

	@Test
	public void playThenTappingARowPlaysItAndTheControlsFollow() throws Exception
	{
		// Play with nothing chosen starts the first stream
		click(R.id.play);
		Host.until(() -> screen.audioService.isPlaying());
		assertEquals("Makkah live", text(R.id.track_title));
		tapRow(2);
		assertEquals("Dua after the azan", text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The bar's maximum of 3000 ms matches the 0:03 total.
		assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(screen.playlist.isCurrentIndex(2));
	}

	@Test
	public void pauseStopPreviousNextAndSeeking() throws Exception
	{
		tapRow(2);
		click(R.id.pause);
		assertTrue(screen.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(screen.audioService.isPlaying());
		// From row 2, next plays row 3 and prev returns to row 2.
		click(R.id.next);
		Host.until(() -> screen.audioService.isPlaying());
		assertEquals("Fajr: the dawn prayer", text(R.id.track_title));
		click(R.id.prev);
		Host.until(() -> screen.audioService.isPlaying());
		assertTrue(screen.playlist.isCurrentIndex(2));

		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		seekBar.setProgress(2000);
		// The listener is called with fromUser true; here the position must equal 2000 exactly
		// right after the pump.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		Host.pump();
		assertEquals(2000, screen.audioService.getCurrentPosition());
		assertEquals("0:02", text(R.id.time_current));

		option(R.id.stop);
		Host.pump();
		assertTrue(screen.audioService.isStopped());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenuSteerPlaybackAndPersist() throws Exception
	{
		click(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
		click(R.id.indicator_repeat_box);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		option(R.id.shuffle_mode_off);
		option(R.id.repeat_mode_single);
		assertEquals(PlayOrder.SEQUENTIAL, screen.playlist.getPlayOrder());

		// the current track plays again at its end
		tapRow(3);
		// 3000 ms reaches the end of row 3; with ONE_TRACK the same index plays again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		Host.until(() -> screen.audioService.isPlaying());
		assertTrue(screen.playlist.isCurrentIndex(3));

		controller.pause().stop().destroy();
		open();
		assertEquals(RepeatMode.ONE_TRACK, screen.getRepeatMode());
		// getPlaylistMode is this screen's getter for the play order.
		assertEquals(PlayOrder.SEQUENTIAL, screen.getPlaylistMode());
	}

	@Test
	public void shareSendsWhatIsPlaying() throws Exception
	{
		tapRow(2);
		option(R.id.share);
		assertEquals("Listening to Dua after the azan", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// a row's share names the episode's author, feed and year, and its address
		contextItem(4, 3);
		// A podcast episode's share adds author, feed title and year in parentheses, then its
		// address.
		assertEquals("Listening to Fajr: the dawn prayer (Imam Yusuf, Prayer Time Podcast, 2026) http://localhost:8931/podcast/episode1.ogg",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsABundledTracksTags() throws Exception
	{
		final AssetFileDescriptor dua = screen.getAssets().openFd("Audio148191/playlist_613059_341420_148191/dua_after_azan.ogg");
		// The artist tag is tied to the exact asset descriptor, offset and length of the bundled
		// dua, so only that source returns it.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(dua.getFileDescriptor(), dua.getStartOffset(), dua.getLength()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sheikh Ali");
		contextItem(6, 2);
		Host.until(() -> screen.showingTrackInfo);
		assertEquals("Dua after the azan", dialogText(R.id.title_text));
		assertEquals("Sheikh Ali", dialogText(R.id.artist_text));
	}

	@Test
	public void trackInfoShowsALiveStreamsStatus() throws Exception
	{
		contextItem(6, 0);
		// The wait is on non-empty status text, which fills in after the dialog is first shown.
		Host.until(() -> dialogText(R.id.shoutcast_text).length() > 0);
		assertTrue(dialogText(R.id.title_text).endsWith("Fajr adhan from the Grand Mosque"));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is on air."));
	}

	@Test
	public void ringtoneNotificationAndAlarmSoundsAreSet() throws Exception
	{
		// the device's storage is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// All three sounds come from row 2, the bundled dua, whose file name ends the notification
		// URI.
		contextItem(1, 2);
		contextItem(2, 2);
		contextItem(3, 2);
		Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION).toString().endsWith("dua_after_azan.ogg"));

		// Row 1 is a stream, so the alarm request is refused with a toast.
		contextItem(3, 1);
		assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsThePodcastAgainWithTheSpinnerShown() throws Exception
	{
		// The options menu is created through a MenuWrapper around a MenuBuilder, so the test can
		// read the refresh item's action view from the builder while option() dispatches only the
		// id.
		final MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(new MenuWrapper(menu));
		option(R.id.refresh);
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		Host.until(() -> menu.findItem(R.id.refresh).getActionView() == null);
		// After the refresh the podcast still yields six rows.
		assertEquals(6, screen.getListAdapter().getCount());
	}

	@Test
	public void goToCurrentTrackAndAbout() throws Exception
	{
		option(R.id.goto_current_track);
		assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
		// the last row plays, and the list is scrolled back to the top of a small window
		tapRow(5);
		ShadowToast.reset();
		screen.getListView().setSelection(0);
		layOut();
		// Row 5 is below the visible rows before goto_current_track scrolls to it.
		assertTrue(screen.getListView().getLastVisiblePosition() < 5);
		option(R.id.goto_current_track);
		layOut();
		assertEquals(5, screen.getListView().getLastVisiblePosition());
		assertEquals(0, ShadowToast.shownToastCount());
		option(R.id.about);
		assertEquals("About Azan Prayer Time", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void aStreamWhoseStatusPageFailedShowsItsInfoWithoutStatusNextTime() throws Exception
	{
		// Row 1 becomes a stream item, and the media player shadow is made to throw an IOException
		// for that same data source.
		screen.playlist.getTracks().set(1, new AudioItem("http://localhost:1/live.ogg", "Silent live", null, TrackType.STREAM));
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:1/live.ogg"), new IOException("off air"));
		contextItem(6, 1);
		// lastBadHtml holding the stream's address marks that its status request failed; the test
		// waits on that field.
		Host.until(() -> "http://localhost:1/live.ogg".equals(screen.lastBadHtml));
		// the user gives up waiting on the progress dialog, then asks again
		ShadowDialog.getLatestDialog().cancel();
		Host.pump();
		// Cancelling closes the progress dialog left from the failed request.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// On the second request, info opens with shoutcast_text hidden, so the address recorded in
		// lastBadHtml makes the screen show the info without its status.
		contextItem(6, 1);
		Host.until(() -> screen.showingTrackInfo);
		assertEquals("Silent live", dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}
}
