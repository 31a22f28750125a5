/*
 * Exercises the Audio148184 activity as it is reached from its launcher entry, through view
 * clicks, list item clicks, a prepared options menu with sub-menus, and context items. The @Before
 * method marks external storage as mounted, finds among the package's MAIN/LAUNCHER activities the
 * one whose name ends in .Audio148184, builds it with that intent, pumps Host and lays the window
 * out 480 by 800 so the list rows exist as child views. Options go through menu(), which creates
 * and prepares the panel menu on each call, so checked sub-menu items and absent items can be
 * asserted and the handled result is returned. Helpers read text, drawable resource ids and the
 * stored repeat and play-order preferences back for comparison.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Audio148184 started from its launcher entry and driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio148184Test
{
	/**
	 * Replaced in theIndicatorsCycleShuffleAndRepeat by a second instance that must read the
	 * stored modes.
	 */
	private Audio148184 screen;

	@Before
	public void startFromTheLauncher() throws Exception
	{
		Host.start();
		// Set before the activity is built, so the screen sees mounted storage from its creation
		// onward; the ringtone test depends on it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Intent launch = null;
		// Queries the package manager as a launcher would; if several entries matched, the last
		// would win, and assertNotNull fails setup when none does.
		for (final ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0))
		{
			if (entry.activityInfo.name.endsWith(".Audio148184"))
			{
				// The class name is set on a copy of main, so the intent keeps its action and
				// category.
				launch = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			}
		}
		assertNotNull(launch);
		screen = Robolectric.buildActivity(Audio148184.class, launch).setup().get();
		Host.pump();
		// An 800-pixel-high window is tall enough for all four rows to be laid out, which
		// itsPlaylistShows relies on when it counts four children.
		layOut(800);
	}

	private void layOut(final int height)
	{
		final View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, height);
	}

	@Test
	public void itsPlaylistShows()
	{
		final ListView list = screen.getListView();
		// Four children equals the whole playlist only because of the 800-pixel layout in setup.
		assertEquals(4, list.getChildCount());
		assertEquals("Takbir of Eid", text(list.getChildAt(0), R.id.row_title));
		assertEquals("Live from the Prophet's Mosque.", text(list.getChildAt(3), R.id.row_description));
		assertEquals("Takbir", screen.getSupportActionBar().getTitle());
		// Compares the resource id the background drawable was created from, not the drawable
		// object.
		assertEquals(R.drawable.audio148184_background_image, shadowOf(((ImageView) screen.findViewById(R.id.background_image)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void playAndPauseWithTheControlsFollowing() throws Exception
	{
		// Play with nothing chosen starts row 0, Takbir of Eid.
		click(R.id.play);
		Host.until(() -> screen.audioService.isPlaying());
		assertEquals("Takbir of Eid", shown(R.id.track_title));
		assertEquals("0:03", shown(R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// The playing row's own view shows its row_playing marker.
		assertEquals(View.VISIBLE, screen.getListView().getChildAt(0).findViewById(R.id.row_playing).getVisibility());

		click(R.id.pause);
		assertTrue(screen.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// while paused the current time blinks
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// The first sample is taken after 500 ms and the second after another 500 ms; the test
		// needs them to differ but does not fix which state comes first.
		final int blink = screen.findViewById(R.id.time_current).getVisibility();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(blink != screen.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		Host.until(() -> screen.audioService.isPlaying());
		// Once playback resumes, the current time stays visible.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void aRowTapPlaysItsTrackAndNextAndPreviousMoveOn() throws Exception
	{
		final ListView list = screen.getListView();
		// Clicks the real child view with position and id both 1, as a touch on that row would.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Host.until(() -> screen.audioService.isPlaying());
		assertEquals("Takbir of Tashreeq", shown(R.id.track_title));

		click(R.id.next);
		// The condition also checks the track index, because isPlaying was already true for track
		// 1 before next was clicked.
		Host.until(() -> screen.audioService.isPlaying() && screen.audioService.getTrackIndex() == 2);
		assertEquals("Takbir at the mosque", shown(R.id.track_title));

		click(R.id.prev);
		Host.until(() -> screen.audioService.isPlaying() && screen.audioService.getTrackIndex() == 1);
		assertEquals("Takbir of Tashreeq", shown(R.id.track_title));
	}

	@Test
	public void theSeekBarSeeksAndStopResetsIt() throws Exception
	{
		click(R.id.play);
		Host.until(() -> screen.audioService.isPlaying());
		final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(3000, bar.getMax());
		// Only the listener is called, with fromUser true; the bar's progress is not set first,
		// and the seek still moves the service to at least 2000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		Host.pump();
		assertTrue(screen.audioService.getCurrentPosition() >= 2000);
		assertEquals("0:02", shown(R.id.time_current));

		// Stop through the prepared menu is handled, zeroes the bar, resets the time to 0:00 and
		// clears the title.
		assertTrue(option(R.id.stop));
		assertTrue(screen.audioService.isStopped());
		assertEquals(0, bar.getProgress());
		assertEquals("0:00", shown(R.id.time_current));
		assertEquals("", shown(R.id.track_title));
	}

	@Test
	public void theIndicatorsCycleShuffleAndRepeat()
	{
		click(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));

		click(R.id.indicator_repeat_box);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
		// Both modes are written to the preferences read by stored(), as repeat mode then play
		// order.
		assertEquals("ALL_TRACKS SHUFFLE", stored());

		// the next start shows and uses the stored modes
		screen = Robolectric.buildActivity(Audio148184.class).setup().get();
		// The second instance is built without the launcher intent; its indicators and playlist
		// must take the stored modes.
		Host.pump();
		assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
		assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
		assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
	}

	@Test
	public void theSubMenusSetRepeatAndShuffleWhichSteerWhatPlaysNext() throws Exception
	{
		// The selection of shuffle on returns false, which the test asserts; the repeat choice
		// that follows is stored together with SHUFFLE.
		assertFalse(option(R.id.shuffle_mode_on));
		option(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK SHUFFLE", stored());
		assertEquals(R.drawable.ic_indicator_repeat_one, drawable(R.id.indicator_repeat));
		// A newly prepared menu shows repeat single as checked, so preparing the menu sets the
		// check from the current mode.
		assertTrue(menu().findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());

		option(R.id.shuffle_mode_off);
		option(R.id.repeat_mode_all);
		final ListView list = screen.getListView();
		// Row 3 is the last track; the 3100 ms idle below passes its 3000 ms end, and with
		// ALL_TRACKS playback wraps to index 0.
		list.performItemClick(list.getChildAt(3), 3, 3);
		Host.until(() -> screen.audioService.isPlaying());
		// the last track ends: repeating all tracks starts again from the first
		ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
		Host.until(() -> screen.audioService.isPlaying());
		assertEquals(0, screen.audioService.getTrackIndex());
		// The sub-menu choices are stored just as the indicator taps are.
		assertEquals("ALL_TRACKS SEQUENTIAL", stored());
	}

	@Test
	public void shareSendsWhatIsPlaying() throws Exception
	{
		click(R.id.play);
		Host.until(() -> screen.audioService.isPlaying());
		assertTrue(option(R.id.share));
		final Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The share intent is ACTION_SEND with the current title in EXTRA_TEXT.
		assertEquals("Listening to Takbir of Eid", sent.getStringExtra(Intent.EXTRA_TEXT));
		// the action bar's share provider holds the same text
		final Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
		// The ActivityChooserModel class and its get method are looked up by name through
		// reflection; get is called with the history file name share_history.xml, and the test
		// compares the model's intent with what was sent.
		get.setAccessible(true);
		final Object model = get.invoke(null, screen, "share_history.xml");
		final Method intent = model.getClass().getMethod("getIntent");
		intent.setAccessible(true);
		assertEquals("Listening to Takbir of Eid", ((Intent) intent.invoke(model)).getStringExtra(Intent.EXTRA_TEXT));

		// Row 2 is shared from its context menu; its text carries the title and address with no
		// feed in parentheses.
		contextItem(4, 2);
		assertEquals("Listening to Takbir at the mosque http://localhost:8931/takbir/takbir_mosque.ogg",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfABundledTrack() throws Exception
	{
		contextItem(6, 0);
		Host.until(() -> screen.showingTrackInfo);
		final View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Takbir of Eid", text(info, R.id.title_text));
		// A bundled track has no stream status, so shoutcast_text is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusAndPlaysIt() throws Exception
	{
		// Track info for row 3, the live stream, both opens the dialog and starts playing it, so
		// the wait covers both.
		contextItem(6, 3);
		Host.until(() -> screen.showingTrackInfo && screen.audioService.isPlaying());
		final View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The title text holds the stream name, a blank line, then the stream's current title.
		assertEquals("Madinah live\n\nFajr adhan from the Grand Mosque", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("The stream is on air.\nListeners: 3 (5 unique)"));
		assertEquals("Live from the Prophet's Mosque.", text(info, R.id.description_text));
		assertEquals("Madinah live", screen.audioService.getCurrentItem().getTitle());
	}

	@Test
	public void aBundledTrackBecomesRingtoneNotificationAndAlarmSound() throws Exception
	{
		// Indexed by group minus one, so group 1 maps to ringtone, 2 to notification and 3 to
		// alarm; each type is awaited before the next is requested.
		final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = 1; group <= 3; group++)
		{
			final int type = types[group - 1];
			contextItem(group, 1);
			Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
		}
		// Row 3 is the stream, so using it as notification sound is refused with a toast.
		contextItem(2, 3);
		assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPlaylistBuiltInMemoryOffersNoRefresh()
	{
		// The prepared menu has no refresh item while stop is present, so the absence is not a
		// menu that failed to build.
		assertNull(menu().findItem(R.id.refresh));
		assertNotNull(menu().findItem(R.id.stop));
	}

	@Test
	public void goToCurrentTrack() throws Exception
	{
		assertTrue(option(R.id.goto_current_track));
		assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
		// the last row plays, and the list is scrolled back to the top of a small window
		final ListView list = screen.getListView();
		list.performItemClick(list.getChildAt(3), 3, 3);
		Host.until(() -> screen.audioService.isPlaying());
		ShadowToast.reset();
		list.setSelection(0);
		// At 300 pixels high, row 3 falls below the visible area after scrolling to the top.
		layOut(300);
		assertTrue(list.getLastVisiblePosition() < 3);
		assertTrue(option(R.id.goto_current_track));
		layOut(300);
		// goto_current_track scrolls so row 3, the one playing, is the last visible, and shows no
		// toast.
		assertEquals(3, list.getLastVisiblePosition());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void aboutOpensTheAboutDialog()
	{
		assertTrue(option(R.id.about));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("About Azan Prayer Time", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}

	private void click(final int id)
	{
		screen.findViewById(id).performClick();
		Host.pump();
	}

	/** The options menu as the user opens it. */
	private Menu menu()
	{
		// Built anew on each call, then created and prepared with a null view, so the items and
		// checks reflect the activity's state at that moment.
		final Menu menu = new MenuBuilder(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Chooses the item of the options menu, or of one of its sub-menus. */
	private boolean option(final int id)
	{
		final Menu menu = menu();
		MenuItem item = menu.findItem(id);
		// Searches the top level first, then each sub-menu in order, stopping at the first match;
		// assertNotNull fails the test when the id is in neither.
		for (int i = 0; item == null && i < menu.size(); i++)
		{
			item = menu.getItem(i).hasSubMenu() ? menu.getItem(i).getSubMenu().findItem(id) : null;
		}
		assertNotNull(item);
		// Dispatches through onMenuItemSelected with the options panel feature, the route a real
		// selection takes, and returns whether the activity handled it.
		final boolean handled = screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		Host.pump();
		return handled;
	}

	/** Chooses an entry of a row's context menu: the group names the entry, the id the row. */
	private void contextItem(final int group, final int row)
	{
		// The item id is the row position and the group id the action; unlike the other screens'
		// helpers this one pumps Host afterwards.
		final RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		Host.pump();
	}

	private int drawable(final int id)
	{
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The repeat mode and play order as stored for the next start. */
	private String stored()
	{
		// The preferences file is named after an AudioActivity class, not this screen; a missing
		// key appears as the text null.
		final SharedPreferences prefs = screen.getSharedPreferences("com.velmezo.kenziemusicstudio.azan.prayer.time.AudioActivity", 0);
		return prefs.getString("REPEAT_MODE", null) + " " + prefs.getString("PLAYLIST_MODE", null);
	}

	private String shown(final int id)
	{
		// Reads from the window's decor view, so views inside dialogs are not found.
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(final View root, final int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
