/*
 * Drives the podcast list screen through Robolectric as a user would. Each test launches the
 * screen from its launcher intent and waits until the feed has expanded to four episodes, both
 * services are bound and the podcast's cache file is loaded. It then acts through the callbacks
 * the framework itself would call for row taps, the long-press menu and the options menu. Helpers
 * turn those callbacks into one-line steps, and Host.until or Host.pump is called before
 * assertions so that work started by an action can finish. Episode URLs point at the local host on
 * port 8931; one test serves a slow file from its own server.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The podcast list, started from its launcher entry and used as a user would: row taps, the rows'
 * long-press menu and the options menu. The feed and the episodes come from the stub host.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast23005Test
{
	/**
	 * The first episode's URL as the feed gives it. Its cache file path and resume point are both
	 * looked up by this string.
	 */
	private static final String EPISODE_1 = "http://localhost:8931/podcast/episode1.ogg";

	private Podcast23005 screen;

	@Before
	public void start() throws Exception
	{
		// The host is started before the screen is built, so the feed that the screen fetches on
		// launch can be reached.
		Host.start();
		// setup() runs the activity through create, start and resume. Service binding and feed
		// expansion begin here but finish later, hence the wait below.
		screen = Robolectric.buildActivity(Podcast23005.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// the feed is expanded into its episodes, and the podcast's cache file is loaded
		Host.until(() -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 4 && screen.audioService != null
				&& screen.audioCacheService != null && "Podcast23005_cache.dat".equals(screen.audioCacheService.loadedCacheFile));
	}

	/** Long-presses the row and picks the entry of that title, which the menu must offer. */
	private void choose(final int position, final String title)
	{
		// The screen's own onCreateContextMenu fills a RoboMenu seen through a ContextMenu proxy.
		// The setHeader calls belong to ContextMenu alone, which a plain Menu cannot receive, so
		// the proxy answers them by returning itself, keeping chained header calls working. Every
		// other call is forwarded to the RoboMenu.
		final RoboMenu menu = new RoboMenu(screen);
		final ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
				(proxy, method, args) -> method.getName().startsWith("setHeader") ? proxy : method.invoke(menu, args));
		// The menu info carries the position as both position and id, with no target view. The
		// screen learns from it which row was pressed.
		screen.onCreateContextMenu(contextMenu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
		// Items are matched by their displayed title, so choose depends on the menu's exact text.
		final RoboMenuItem item = menu.findMenuItem(title);
		assertNotNull(title + " is offered", item);
		screen.onContextItemSelected(item);
	}

	/** Opens the options menu, as the action bar builds it, and picks the item, which must be shown. */
	private Menu option(final int id)
	{
		// The framework menu is wrapped as the action bar wraps it. Visibility is read on the
		// inner menu, while the wrapped item is passed to onOptionsItemSelected, as the screen
		// would receive it. The inner menu is returned so a caller can still inspect an item's
		// action view afterwards.
		final Menu menu = new MenuBuilder(screen);
		final MenuWrapper options = new MenuWrapper(menu);
		screen.onCreateOptionsMenu(options);
		screen.onPrepareOptionsMenu(options);
		assertTrue(menu.findItem(id).isVisible());
		screen.onOptionsItemSelected(options.findItem(id));
		return menu;
	}

	private String row(final int position, final int id)
	{
		// Passing no view to recycle makes the adapter build a fresh row, so the text reflects the
		// adapter's state at this moment.
		final View row = screen.getListAdapter().getView(position, null, screen.getListView());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String dialogText(final int id)
	{
		// Reads from whichever dialog was shown last.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private void download(final int position) throws Exception
	{
		// The wait lasts until the row's status reads Downloaded, which covers the whole transfer
		// from the host.
		choose(position, "Download");
		Host.until(() -> row(position, R.id.row_status).equals("Downloaded"));
	}

	@Test
	public void theEpisodesShowWithTitlesAndDates()
	{
		assertEquals("Fajr: the dawn prayer", row(0, R.id.row_title));
		assertEquals("Dhuhr: the noon prayer", row(1, R.id.row_title));
		assertEquals("Dec 14, 2026", row(1, R.id.row_description));
		assertEquals("Makkah live", row(3, R.id.row_title));
		// An episode that is neither downloaded nor playing has an empty status.
		assertEquals("", row(0, R.id.row_status));
	}

	@Test
	public void aRemoteEpisodeStreamsPausesAndStops() throws Exception
	{
		choose(0, "Stream");
		Host.until(() -> screen.audioService.isPlaying());
		// Streaming plays the remote URL without a cached copy. The current index follows the
		// chosen row, and that row shows its playing marker.
		assertTrue(screen.audioService.isStreaming());
		assertTrue(screen.playlist.isCurrentIndex(0));
		assertEquals(View.VISIBLE, screen.getListAdapter().getView(0, null, screen.getListView()).findViewById(R.id.row_playing).getVisibility());

		choose(0, "Pause");
		// No condition is awaited for Pause and Stop; a single pump is expected to be enough for
		// the service to reflect them.
		Host.pump();
		assertTrue(screen.audioService.isPaused());
		choose(0, "Stop");
		Host.pump();
		assertTrue(screen.audioService.isStopped());
	}

	@Test
	public void downloadShowsTheRowDownloadedAndPlayThenPlaysTheCachedFile() throws Exception
	{
		download(1);
		// The cached file's path is derived from the episode's URI, and the file must be on disk
		// once the row shows Downloaded.
		assertTrue(new File(screen.audioCacheService.getFilePath(screen.playlist.getUri(1))).exists());

		// Play on a downloaded row uses the cached file rather than streaming.
		choose(1, "Play");
		Host.until(() -> screen.audioService.isPlaying());
		assertTrue(screen.audioService.isPlayingCachedFile());
		assertTrue(screen.playlist.isCurrentIndex(1));
	}

	@Test
	public void playingAnotherEpisodeWhileOneIsPausedPlaysThatOneAndPausedResumes() throws Exception
	{
		// A resume point of 2000 ms is stored for episode 0 only. The later check that episode 1
		// starts below 1000 ms shows this point is not carried over to a different episode.
		screen.audioCacheService.setProgress(EPISODE_1, 2000);
		choose(0, "Stream");
		Host.until(() -> screen.audioService.isPlaying());
		choose(0, "Pause");
		Host.pump();
		// Episode 1 is downloaded while episode 0 stays paused.
		download(1);

		choose(1, "Play");
		Host.until(() -> screen.audioService.isPlaying());
		assertTrue(screen.audioService.isPlayingCachedFile());
		assertTrue("from its start, not the first's 2 s", screen.audioService.getCurrentPosition() < 1000);
		// Switching episodes clears episode 0's status and marks episode 1 as Playing.
		assertEquals("", row(0, R.id.row_status));
		assertEquals("Playing", row(1, R.id.row_status));

		// Pausing and then playing the same episode resumes it in place. After a seek to 1500, the
		// position must be 1500 or more again.
		screen.audioService.seekTo(1500);
		choose(1, "Pause");
		Host.pump();
		choose(1, "Play");
		Host.pump();
		assertTrue(screen.audioService.isPlaying());
		assertTrue("resumed where it paused", screen.audioService.getCurrentPosition() >= 1500);
	}

	@Test
	public void downloadAndPlayPlaysTheEpisodeOnceDownloaded() throws Exception
	{
		// Playback starts only once the download has finished, so the service must report the
		// cached file rather than a stream.
		choose(2, "Download and play");
		Host.until(() -> screen.audioService.isPlaying());
		assertTrue(screen.audioService.isPlayingCachedFile());
		assertTrue(screen.playlist.isCurrentIndex(2));
		assertEquals("Playing", row(2, R.id.row_status));
	}

	@Test
	public void cancelStopsADownload() throws Exception
	{
		// an episode whose host sends it slowly, for ten seconds
		final HttpServer slowHost = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Port 0 makes the system pick a free port. The thread pool lets the sleeping handler run
		// on its own thread.
		slowHost.setExecutor(Executors.newCachedThreadPool());
		slowHost.createContext("/slow.ogg", exchange ->
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			// A length of 0 makes the response chunked, so the client never learns the total size.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				// 500 writes of 1000 bytes with 20 ms pauses: 500,000 bytes over about 10 s, long
				// enough to cancel partway.
				for (int i = 0; i < 500; i++)
				{
					out.write(new byte[1000]);
					out.flush();
					Thread.sleep(20);
				}
			}
			catch (IOException | InterruptedException e)
			{
				// the download was cancelled
			}
		});
		slowHost.start();
		try
		{
			final String url = "http://localhost:" + slowHost.getAddress().getPort() + "/slow.ogg";
			// Row 0's track is swapped for the slow URL in the playlist's own track list, so the
			// row's menu acts on it without a new feed.
			screen.playlist.getTracks().set(0, new AudioItem(url, "A long episode", null, TrackType.REMOTE));
			choose(0, "Download");
			// The wait makes sure the transfer is under way before it is cancelled.
			Host.until(() -> row(0, R.id.row_status).equals("Downloading"));

			choose(0, "Cancel download");
			Host.until(() -> row(0, R.id.row_status).equals("Download cancelled"));
			// Cancelling must leave no cache entry and no partial file, so the cache directory
			// must be empty.
			assertFalse(screen.audioCacheService.isCached(url));
			assertEquals(0, new File(screen.audioCacheService.getDirectory()).list().length);
		}
		finally
		{
			// stop(0) closes the server at once, and the finally block does so even when an
			// assertion above failed.
			slowHost.stop(0);
		}
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception
	{
		download(0);
		// The path is taken before the deletion so that its absence can be checked afterwards.
		final File file = new File(screen.audioCacheService.getFilePath(EPISODE_1));

		choose(0, "Delete download");
		// Deletion is confirmed by a toast, and the wait holds until that text is the latest
		// toast.
		Host.until(() -> "The downloaded file was deleted.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(file.exists());
		assertEquals("", row(0, R.id.row_status));
	}

	@Test
	public void rewindClearsTheResumePoint() throws Exception
	{
		// the episode screen kept a resume point, where playing starts
		screen.audioCacheService.setProgress(EPISODE_1, 2000);
		// Streaming starts exactly at the stored resume point of 2000 ms.
		choose(0, "Stream");
		Host.until(() -> screen.audioService.isPlaying());
		assertEquals(2000, screen.audioService.getCurrentPosition());

		// Rewind both clears the stored resume point and moves playback to 0.
		choose(0, "Rewind");
		Host.pump();
		assertEquals(0, screen.audioCacheService.getProgress(EPISODE_1));
		assertEquals(0, screen.audioService.getCurrentPosition());
	}

	@Test
	public void tappingAnEpisodeOpensItsScreen()
	{
		// A plain tap on a row opens the episode screen instead of playing. The index travels in
		// the TRACK_INDEX extra, and the same playlist instance is handed over as the manager's
		// current playlist.
		shadowOf(screen.getListView()).performItemClick(1);
		Host.pump();
		final Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getPackageName() + ".Podcast23005_Episode", intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
		assertSame(screen.playlist, Podcast23005_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void refreshExpandsTheFeedAgainWithTheSpinnerShown() throws Exception
	{
		// The old playlist is kept to show that a refresh builds a new instance.
		final Playlist before = screen.playlist;
		final Menu menu = option(R.id.refresh);
		// While the feed is expanded again, the refresh item carries an action view, the spinner.
		// The view is removed when expansion ends, and that removal is what the wait watches for.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		Host.until(() -> menu.findItem(R.id.refresh).getActionView() == null);
		assertTrue(screen.playlist != before);
		assertEquals(4, screen.getListAdapter().getCount());
	}

	@Test
	public void stopAndGoToCurrentTrack() throws Exception
	{
		// The menu is built here without option() because option() asserts visibility, and this
		// item must start hidden.
		final Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(new MenuWrapper(menu));
		screen.onPrepareOptionsMenu(new MenuWrapper(menu));
		assertFalse("shown only while an episode plays", menu.findItem(R.id.goto_current_track).isVisible());

		choose(2, "Stream");
		Host.until(() -> screen.audioService.isPlaying());
		// With episode 2 streaming, the item is shown and opens the episode screen at index 2.
		option(R.id.goto_current_track);
		final Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getPackageName() + ".Podcast23005_Episode", intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));

		option(R.id.stop);
		Host.pump();
		assertTrue(screen.audioService.isStopped());
	}

	@Test
	public void preferencesShareAndAbout()
	{
		// Preferences opens the podcast settings screen.
		option(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		choose(0, "Share");
		final String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		// The shared text names the episode title and, in parentheses, the podcast and the
		// speaker. The rest up to the closing parenthesis is not checked, and the episode URL ends
		// the text.
		assertTrue(text, text.startsWith("Listening to Fajr: the dawn prayer (Prayer Time Podcast, Imam Yusuf, "));
		assertTrue(text, text.endsWith(") " + EPISODE_1));

		option(R.id.about);
		// About shows a dialog titled with the app's name.
		assertEquals("About Azan Prayer Time", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void trackInfoShowsAnEpisodesDetails() throws Exception
	{
		choose(0, "Track info");
		// The flag is set when the info dialog shows and cleared when its positive button closes
		// it, so the wait and the final check bracket the dialog's life.
		Host.until(() -> screen.showingTrackInfo);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Fajr: the dawn prayer", dialogText(R.id.title_text));
		assertEquals("Imam Yusuf", dialogText(R.id.artist_text));
		assertEquals("Prayer Time Podcast", dialogText(R.id.album_text));
		assertEquals("2026", dialogText(R.id.year_text));
		assertEquals("Why the day starts before sunrise.", dialogText(R.id.description_text));

		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump();
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void trackInfoShowsALiveStreamsStatus() throws Exception
	{
		choose(3, "Track info");
		Host.until(() -> screen.showingTrackInfo);
		// For the live stream, only the end of the title is fixed. The dialog's stream status
		// field must report that the stream is on air.
		assertTrue(dialogText(R.id.title_text).endsWith("Fajr adhan from the Grand Mosque"));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith("The stream is on air."));
	}
}
