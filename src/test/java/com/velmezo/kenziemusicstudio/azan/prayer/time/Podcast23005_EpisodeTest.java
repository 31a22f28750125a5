/*
 * Drives the episode screen through Robolectric: play, pause, seek, download, cancel, delete and
 * rewind, along with its options menu and the long-press menu on the play button. Before each test
 * the host is started, the shared current playlist is cleared so the playlist is expanded afresh,
 * and the first episode is opened. open and leave build and tear down the activity, which lets a
 * test check state that outlives the screen in the audio service and the cache. Slow downloads
 * route one URL through a throttling local server installed as the default proxy selector, and the
 * after-method puts the original selector back.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The episode screen as a user drives it, opened as a tap on an episode's row in Podcast23005
 * opens it, with the podcast's playlist expanded by its manager from the stand-in host's feed.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast23005_EpisodeTest
{
	/**
	 * Episode 0's URL. Resume points and the downloaded file's path are both looked up by this
	 * string.
	 */
	private static final String EPISODE1 = "http://localhost:8931/podcast/episode1.ogg";
	/**
	 * The default selector is captured when the test instance is created, before any test replaces
	 * it. This lets the after-method restore it and lets the slow selector pass other URLs on to
	 * it.
	 */
	private final ProxySelector network = ProxySelector.getDefault();
	private HttpServer slowLink;
	private ActivityController<Podcast23005_Episode> controller;
	private Podcast23005_Episode screen;

	@Before
	public void openTheFirstEpisode() throws Exception
	{
		Host.start();
		Podcast23005_PlaylistManager.setCurrentPlaylist(null);
		open(0);
	}

	@After
	public void restoreTheNetwork()
	{
		// The default selector is shared by the whole JVM, so without this step later tests would
		// keep routing that URL to a server that has been stopped.
		ProxySelector.setDefault(network);
		if (slowLink != null)
		{
			slowLink.stop(0);
		}
	}

	/** Opens the episode at the index, once the screen has its services and the cache is loaded. */
	private void open(final int index) throws Exception
	{
		// The intent comes from Host.podcastEpisode for the index. setup() runs the activity
		// through create, start and resume.
		controller = Robolectric.buildActivity(Podcast23005_Episode.class, Host.podcastEpisode(index)).setup();
		screen = controller.get();
		// The wait covers the service bindings and the loading of the podcast's cache file, since
		// saved positions and downloaded state are read from that file.
		Host.until(() -> screen.audioService != null && screen.audioCacheService != null
				&& "Podcast23005_cache.dat".equals(screen.audioCacheService.loadedCacheFile));
	}

	/** Back to Podcast23005, which closes the screen. */
	private void leave()
	{
		// Leaving runs pause, stop and destroy in the order the framework uses, so whatever the
		// screen saves on the way out is saved before the next open.
		controller.pause().stop().destroy();
	}

	private String text(final int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(final int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private SeekBar seekBar()
	{
		return (SeekBar) screen.findViewById(R.id.seekbar);
	}

	private ProgressBar downloadBar()
	{
		return (ProgressBar) screen.findViewById(R.id.download_progress);
	}

	private void tap(final int id) throws Exception
	{
		// The click runs the view's listener, and the pump then lets any work it posted run before
		// the caller asserts.
		screen.findViewById(id).performClick();
		Host.pump();
	}

	/** The options menu as the user opens it: built, then prepared. */
	private Menu options()
	{
		// Items are read only after both calls, so visibility is seen as the user would see it.
		final Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void choose(final int item) throws Exception
	{
		assertTrue(options().findItem(item).isVisible());
		// Asserting visibility first keeps a test from picking an item the user could not see.
		// clickMenuItem then sends the selection through the activity.
		shadowOf(screen).clickMenuItem(item);
		Host.pump();
	}

	/** Long-presses the play button and picks the entry with the title from the menu that opens. */
	private void longPressAndChoose(final String title) throws Exception
	{
		// The long click opens an AlertDialog list. Titles are read from its adapter, so a missing
		// entry fails with the full list in the message.
		screen.findViewById(R.id.play).performLongClick();
		final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
		{
			titles.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		assertTrue(titles.toString(), titles.contains(title));
		((ShadowAlertDialog) shadowOf(menu)).clickOnItem(titles.indexOf(title));
		Host.pump();
	}

	/** Drags the seek bar's thumb to the position. */
	private void seek(final int millis) throws Exception
	{
		// setProgress alone reports the change with fromUser false, so the listener is called
		// again with true, as a real drag reports it.
		seekBar().setProgress(millis);
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), millis, true);
		Host.pump();
	}

	private void play() throws Exception
	{
		tap(R.id.play);
		// play() is done only when the status reads Streaming, so it suits an episode that has not
		// been downloaded.
		Host.until(() -> "Streaming".equals(text(R.id.status_text)));
	}

	private static void wait(final int millis)
	{
		// idleFor advances the main looper's clock, so progress updates and delayed messages due
		// in that span run without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** From now on the device's connection brings the file at the URL slowly, 100 bytes every 100 ms. */
	private void slowNetworkFor(final String url) throws IOException
	{
		// The body is read from the host's files at the URL's path, so the slow copy is byte for
		// byte the episode the host serves.
		final byte[] body = Files.readAllBytes(new File("stubs/host" + URI.create(url).getPath()).toPath());
		// Port 0 makes the system pick a free port.
		slowLink = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		slowLink.createContext("/", exchange ->
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			// Unlike a length of 0, the full length is declared up front, so the client knows the
			// total size while the bytes trickle in.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				// 100 bytes every 100 ms is 1000 bytes a second, so a 4000-byte file takes about 4
				// s.
				for (int i = 0; i < body.length; i += 100)
				{
					out.write(body, i, Math.min(100, body.length - i));
					out.flush();
					Thread.sleep(100);
				}
			}
			catch (IOException | InterruptedException e)
			{
				// the download was cancelled
			}
		});
		slowLink.start();
		// Only the exact URL is sent to the slow server, acting as an HTTP proxy, whose "/"
		// context answers any path with the bytes read above. Every other URI goes to the saved
		// selector.
		ProxySelector.setDefault(new ProxySelector()
		{
			@Override
			public List<Proxy> select(final URI uri)
			{
				return uri.toString().equals(url) ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, slowLink.getAddress())) : network.select(uri);
			}

			@Override
			public void connectFailed(final URI uri, final SocketAddress address, final IOException e)
			{
			}
		});
	}

	private File downloadedFile()
	{
		// An empty cache map's generateFilePath depends only on the URL, so this is where the
		// screen's cache is expected to write the file.
		return new File(AudioCacheMap.EMPTY.generateFilePath(EPISODE1));
	}

	@Test
	public void theEpisodesDetailsShow()
	{
		assertEquals("Fajr: the dawn prayer", text(R.id.title_text));
		// The position is shown one-based, followed by the number of episodes.
		assertEquals("1 of 4", text(R.id.track_text));
		assertTrue(shown(R.id.date_text));
		// the feed's date is shown as a span of time or a day, not as the feed gives it
		assertNotEquals("Mon, 07 Dec 2026 05:00:00 +0000", text(R.id.date_text));
		assertTrue(shown(R.id.artist_heading));
		assertEquals("Imam Yusuf", text(R.id.artist_text));
		assertEquals("Why the day starts before sunrise.", text(R.id.description_text));
		// The total comes from the episode's length of 3000 ms. That length is also the seek bar's
		// maximum, so bar progress is in milliseconds.
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(3000, seekBar().getMax());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
	}

	@Test
	public void playStartsTheEpisodeAndTheScreenFollows() throws Exception
	{
		play();

		assertEquals(EPISODE1, screen.audioService.getCurrentItem().getUri());
		assertTrue(screen.audioService.isStreaming());
		assertFalse(shown(R.id.play));
		assertTrue(shown(R.id.pause));
		// One second of looper time must move the bar to at least 1000 and the current time to
		// 0:01.
		wait(1000);
		assertTrue(seekBar().getProgress() >= 1000);
		assertEquals("0:01", text(R.id.time_current));
		assertEquals("0:03", text(R.id.time_total));
	}

	@Test
	public void pauseAndSeekWorkAndTheScreenShowsThePositionWhenOpenedAgain() throws Exception
	{
		play();
		// A seek by the user to 1500 moves the service to exactly that position.
		seek(1500);
		assertEquals(1500, screen.audioService.getCurrentPosition());
		tap(R.id.pause);
		Host.until(() -> "Paused".equals(text(R.id.status_text)));
		assertTrue(shown(R.id.play));
		assertTrue(screen.audioService.isPaused());

		// Reopening builds a new activity, which shows the paused position of 1500 and the saved
		// progress. 1500 ms reads as 0:01, so seconds are rounded down.
		leave();
		open(0);

		assertEquals(1500, seekBar().getProgress());
		assertEquals("0:01", text(R.id.time_current));
		assertEquals("Paused", text(R.id.status_text));
		assertEquals(1500, screen.audioCacheService.getProgress(EPISODE1));
		// playing on, the status follows
		play();
	}

	@Test
	public void downloadShowsItsProgressInTheBarAndEndsDownloaded() throws Exception
	{
		slowNetworkFor(EPISODE1);
		choose(R.id.download);

		// The bar appears once the first bytes arrive. Its maximum and the status prefix are
		// checked while the slow transfer is still running.
		Host.until(() -> downloadBar().getVisibility() == View.VISIBLE && downloadBar().getProgress() > 0);
		assertEquals(4, downloadBar().getMax());
		assertTrue(text(R.id.status_text), text(R.id.status_text).startsWith("Downloading "));
		Host.until(() -> "Downloaded".equals(text(R.id.status_text)));
		assertFalse(shown(R.id.download_progress));
		// Once the download is done, the file exists at the cache path and the Download item is
		// hidden.
		assertTrue(downloadedFile().exists());
		assertFalse(options().findItem(R.id.download).isVisible());
	}

	@Test
	public void cancelStopsTheDownload() throws Exception
	{
		slowNetworkFor(EPISODE1);
		choose(R.id.download);
		Host.until(() -> downloadBar().getVisibility() == View.VISIBLE);

		// Cancelling partway hides the bar and leaves no file, and Download is offered again.
		choose(R.id.cancel_download);
		Host.until(() -> "Download cancelled".equals(text(R.id.status_text)));
		assertFalse(shown(R.id.download_progress));
		assertFalse(downloadedFile().exists());
		assertTrue(options().findItem(R.id.download).isVisible());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception
	{
		// With no slow proxy set up, the download from the host runs at full speed.
		longPressAndChoose("Download");
		Host.until(() -> "Downloaded".equals(text(R.id.status_text)));
		assertTrue(downloadedFile().exists());

		longPressAndChoose("Delete download");
		// Deleting shows Deleted and a toast. After 4500 ms of looper time the status must be
		// empty again.
		Host.until(() -> "Deleted".equals(text(R.id.status_text)));
		assertFalse(downloadedFile().exists());
		assertEquals("The downloaded file was deleted.", ShadowToast.getTextOfLatestToast());
		wait(4500);
		assertEquals("", text(R.id.status_text));
		assertTrue(options().findItem(R.id.download).isVisible());
	}

	@Test
	public void rewindReturnsToTheStart() throws Exception
	{
		play();
		seek(1500);

		// Rewind resets the bar, the time shown, the player's position and the saved resume point
		// together.
		choose(R.id.rewind);

		assertEquals(0, seekBar().getProgress());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, screen.audioService.getCurrentPosition());
		assertEquals(0, screen.audioCacheService.getProgress(EPISODE1));
	}

	@Test
	public void goToCurrentTrackShowsTheEpisodePlaying() throws Exception
	{
		// Episode 0 keeps playing after its screen closes. On episode 1's screen, Go to current
		// track switches the view to the playing episode, and the item is then hidden because the
		// shown episode is the current one.
		play();
		leave();
		open(1);
		assertEquals("Dhuhr: the noon prayer", text(R.id.title_text));

		choose(R.id.goto_current_track);

		assertEquals("Fajr: the dawn prayer", text(R.id.title_text));
		assertEquals("1 of 4", text(R.id.track_text));
		assertTrue(shown(R.id.pause));
		assertFalse(options().findItem(R.id.goto_current_track).isVisible());
	}

	@Test
	public void shareSendsTheEpisodeToTheAppChosen() throws Exception
	{
		// An activity that accepts plain-text sends is registered, giving the share provider a
		// target to list as the submenu's first item.
		final ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(mail);
		final IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(screen.getPackageManager()).addIntentFilterForActivity(mail, send);

		// The action provider fills the submenu with apps, and invoking the first item starts the
		// send aimed at that app's component.
		final SubMenu apps = new MenuBuilder(screen).addSubMenu("share");
		options().findItem(R.id.share).getActionProvider().onPrepareSubMenu(apps);
		((MenuItemImpl) apps.getItem(0)).invoke();

		final Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(mail, sent.getComponent());
		final String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		// The text opens with the title and speaker, only part of the parenthesised details is
		// fixed, and the episode URL ends it.
		assertTrue(text, text.startsWith("Listening to Fajr: the dawn prayer (Imam Yusuf, Dawn, Dec "));
		assertTrue(text, text.endsWith(") " + EPISODE1));
	}

	@Test
	public void preferencesOpenThePodcastSettings() throws Exception
	{
		choose(R.id.preferences);

		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsTheAboutDialog() throws Exception
	{
		choose(R.id.about);

		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("About Azan Prayer Time", ((ShadowAlertDialog) shadowOf(dialog)).getTitle().toString());
	}

	@Test
	public void inTheDownloadPlayModePlayDownloadsTheEpisodeAndThenPlaysTheFile() throws Exception
	{
		// The play mode is saved and the screen reopened before playing. In DOWNLOAD mode, Play
		// fetches the file and then plays the cached copy instead of streaming.
		PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
		leave();
		open(0);

		tap(R.id.play);
		Host.until(() -> screen.audioService.isPlaying());

		assertTrue(downloadedFile().exists());
		assertTrue(screen.audioService.isPlayingCachedFile());
		assertTrue(shown(R.id.pause));
	}

	@Test
	public void openedWithoutAnEpisodeItsMenusOfferOnlyPlay() throws Exception
	{
		leave();
		// The intent names no episode. With nothing to download the Download item stays hidden,
		// yet the long-press menu must still offer Play.
		controller = Robolectric.buildActivity(Podcast23005_Episode.class, new Intent(screen, Podcast23005_Episode.class)).setup();
		screen = controller.get();
		Host.until(() -> screen.audioCacheService != null && "Podcast23005_cache.dat".equals(screen.audioCacheService.loadedCacheFile));
		assertFalse(options().findItem(R.id.download).isVisible());
		longPressAndChoose("Play");
	}

	@Test
	public void anEpisodesPositionComesBackFromTheCacheOnceAnotherEpisodePlays() throws Exception
	{
		// Episode 0 is paused at 1500 ms, then episode 1 plays in its place. Reopening episode 0
		// must bring back its position from the cache, and must show Play because episode 0 is no
		// longer the one playing.
		play();
		seek(1500);
		tap(R.id.pause);
		leave();
		open(1);
		play();
		leave();

		open(0);

		assertEquals(1500, seekBar().getProgress());
		assertEquals("0:01", text(R.id.time_current));
		assertTrue(shown(R.id.play));
	}
}
