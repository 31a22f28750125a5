/*
 * Runs the cache service against a local HTTP server on a free loopback port. Each test sends
 * action intents to one bound instance. pump() forwards whatever that instance starts onward to
 * other services, and until() keeps pumping until the broadcast or state being waited for appears.
 * A receiver registered in setUp collects every cache broadcast into a list. Assertions read the
 * cache through the instance taken from the binder. setUp must bind before any send, and a
 * download must report DOWNLOADED before its file path is read.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService driven by the intents and the binder the screens use. Robolectric only records
 * the services it starts, so pump() hands each started intent, parcelled as the system would, to
 * one instance per service class: FileDownloader, AudioCacheSaver and AudioCacheLoader.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Common prefix of every action, extra and broadcast name built below, e.g. P +
	 * "AudioCache.action.DOWNLOAD".
	 */
	private static final String P = "com.velmezo.kenziemusicstudio.azan.prayer.time.";
	/**
	 * The served audio body; setUp sets one byte so it is not all zeros, and assertArrayEquals can
	 * tell the real content from an equally long empty file.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A cached pool lets the slow body run on its own thread without holding up other requests;
	 * shutdownNow in tearDown interrupts its sleep.
	 */
	private final ExecutorService threads = Executors.newCachedThreadPool();
	/**
	 * Counts requests for /tone.mp3 only, so the overwrite test can tell a real refetch (2) from a
	 * cache hit (still 1).
	 */
	private final AtomicInteger audioRequests = new AtomicInteger();
	/**
	 * Filled by the receiver as the main looper runs, which pump() makes happen, so it only grows
	 * inside pump() or until().
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * One controller per service class name, made on first use, so later intents reach the same
	 * instance and its state.
	 */
	private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
	private HttpServer server;
	/**
	 * Written on a server thread and read by the test thread, hence volatile.
	 */
	private volatile String accept;
	/**
	 * Both are replaced by bind(), which the save/load test calls again after destroying the first
	 * instance.
	 */
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException
	{
		AUDIO[7] = 42;
		// Port 0 lets the system pick a free port; url() reads it back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(threads);
		server.createContext("/tone.mp3", exchange ->
		{
			audioRequests.incrementAndGet();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			reply(exchange, "audio/mpeg", AUDIO);
		});
		// Answers 200 with an HTML type, so the ERROR the test expects has to come from the
		// content type, not from the status.
		server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
		// a body that keeps coming for ten seconds, to be cancelled
		server.createContext("/slow.mp3", exchange ->
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 makes the body chunked, so the client cannot know its size in advance.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				// 500 writes of the first 1000 bytes, 20 ms apart: 500,000 bytes in all.
				for (int i = 0; i < 500; i++)
				{
					out.write(AUDIO, 0, 1000);
					out.flush();
					Thread.sleep(20);
				}
			}
			catch (IOException | InterruptedException e)
			{
			}
		});
		server.start();

		final IntentFilter filter = new IntentFilter();
		// Nine broadcast actions; the prefix is P + "AudioCache.broadcast.".
		for (final String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED", "ERROR"})
		{
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		// A filter that holds the default category still matches intents that carry no category,
		// so broadcasts are heard with or without it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// Every test starts with a created, bound service.
		bind();
	}

	@After
	public void tearDown()
	{
		// Stops at once, without waiting for open exchanges such as a slow body still being sent.
		server.stop(0);
		threads.shutdownNow();
	}

	private static void reply(final HttpExchange exchange, final String type, final byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		// Giving the exact length makes the body fixed-length; close() then ends the exchange.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private void bind()
	{
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// The binder is cast to ServiceBinder, whose getService() yields the running instance, so
		// tests call its methods directly as the screens do.
		service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).getService();
	}

	private String url(final String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void send(final String action, final String extra, final String value)
	{
		// The extra is named P + "extra." + extra; startCommand passes flags 0 and start id 1.
		controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value)).startCommand(0, 1);
	}

	private void download(final String url, final boolean autoplay, final boolean overwrite)
	{
		controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD")
			.putExtra(P + "extra.FROM_URI", url)
			.putExtra(P + "extra.AUTOPLAY", autoplay)
			.putExtra(P + "extra.OVERWRITE", overwrite)).startCommand(0, 1);
	}

	/**
	 * Downloads without autoplay or overwrite and returns the URL once its DOWNLOADED broadcast
	 * has arrived, so file path and state are settled.
	 */
	private String downloaded(final String path) throws Exception
	{
		final String url = url(path);
		download(url, false, false);
		until(() -> !received("DOWNLOADED", "FROM_URI", url).isEmpty());
		return url;
	}

	private List<Intent> received(final String action, final String extra, final String value)
	{
		final List<Intent> found = new ArrayList<>();
		for (final Intent intent : broadcasts)
		{
			// Calls equals on the expected value, so a broadcast that lacks the extra (null) does
			// not match and throws nothing.
			if (intent.getAction().equals(P + "AudioCache.broadcast." + action) && value.equals(intent.getStringExtra(P + "extra." + extra)))
			{
				found.add(intent);
			}
		}
		return found;
	}

	private void pump() throws Exception
	{
		// Idling first delivers posted broadcasts and runs due main-thread work before the started
		// services are read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Pops the recorded starts in order; a service started while one is handled is picked up
		// by the same loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			final Parcel parcel = Parcel.obtain();
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			final Intent delivered = Intent.CREATOR.createFromParcel(parcel);
			// Without the app's class loader, Parcelable extras of the app's own types could not
			// be read back from the parcel.
			delivered.setExtrasClassLoader(getClass().getClassLoader());
			parcel.recycle();
			final String name = intent.getComponent().getClassName();
			if (!started.containsKey(name))
			{
				started.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
			}
			started.get(name).withIntent(delivered).startCommand(0, 1);
		}
	}

	/**
	 * Checks the condition before each wait, so it returns at once if already true, and otherwise
	 * fails after ten seconds.
	 */
	private void until(final BooleanSupplier done) throws Exception
	{
		final long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep leaves time for server and download threads between pumps.
			Thread.sleep(10);
			pump();
		}
	}

	@Test
	public void downloadingAnAudioFileCachesItAndReportsDownloaded() throws Exception
	{
		final String url = url("/tone.mp3");
		download(url, true, false);
		until(() -> !received("DOWNLOADED", "FROM_URI", url).isEmpty());

		// The autoplay flag sent with DOWNLOAD comes back on the DOWNLOADED broadcast.
		assertTrue(received("DOWNLOADED", "FROM_URI", url).get(0).getBooleanExtra(P + "extra.AUTOPLAY", false));
		// The service asked the server for audio via the Accept header.
		assertEquals("audio/*", accept);
		assertTrue(service.isCached(url));
		assertEquals(CacheState.DOWNLOADED, service.getState(url));
		final File file = new File(service.getFilePath(url));
		assertEquals(new File(service.getDirectory()), file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void anHtmlPageOrAMissingFileEndsInAnErrorAndCachesNothing() throws Exception
	{
		// page.html is rejected for its type; /missing.mp3 matches no context, so the JDK server
		// answers 404.
		for (final String url : new String[] {url("/page.html"), url("/missing.mp3")})
		{
			download(url, false, false);
			until(() -> !received("ERROR", "FROM_URI", url).isEmpty());

			assertFalse(received("ERROR", "FROM_URI", url).get(0).getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
			assertFalse(service.isCached(url));
			assertEquals(CacheState.ERROR, service.getState(url));
		}
		// Neither failure leaves a partial file behind in the cache directory.
		assertEquals(0, new File(service.getDirectory()).list().length);
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		final String url = url("/slow.mp3");
		download(url, false, false);
		// Waits until the transfer is running, so the cancel meets a download in progress rather
		// than a queued one.
		until(() -> service.getState(url) == CacheState.DOWNLOADING);

		service.cancelDownload(url);
		// The body would take ten seconds, so CANCELLED has to come from the cancel within
		// until()'s ten-second limit.
		until(() -> service.getState(url) == CacheState.CANCELLED);

		assertFalse(service.isCached(url));
		// The partly written file is removed on cancel.
		assertEquals(0, new File(service.getDirectory()).list().length);
	}

	@Test
	public void deleteRemovesTheFileAndReportsDeleted() throws Exception
	{
		final String url = downloaded("/tone.mp3");
		final File file = new File(service.getFilePath(url));
		// the device is offline by then, which a local file's deletion does not need
		shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		send("DELETE", "FROM_URI", url);
		until(() -> !received("DELETED", "FROM_URI", url).isEmpty());

		assertFalse(file.exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void aSavedCacheLoadsBackWithItsItemsStatesAndPositions() throws Exception
	{
		final String url = downloaded("/tone.mp3");
		final String path = service.getFilePath(url);
		final String other = "http://example.com/other.mp3";
		// The two-argument form keeps the downloaded state; the three-argument one sets PAUSED for
		// a URL that was never fetched.
		service.setProgress(url, 61000);
		service.setProgress(other, 5000, CacheState.PAUSED);
		send("SAVE_CACHE", "FILENAME", "Podcast23005_cache.dat");
		until(() -> !received("SAVED", "FILENAME", "Podcast23005_cache.dat").isEmpty());

		// a new service instance reads the map back
		controller.destroy();
		// A fresh instance, so whatever the asserts find below must come from the loaded file.
		bind();
		send("LOAD_CACHE", "FILENAME", "Podcast23005_cache.dat");
		until(() -> !received("LOADED", "FILENAME", "Podcast23005_cache.dat").isEmpty());

		assertTrue(service.isCached(url));
		assertEquals(CacheState.DOWNLOADED, service.getState(url));
		assertEquals(61000, service.getProgress(url));
		assertEquals(path, service.getFilePath(url));
		// The PAUSED entry survives the round trip but still counts as not cached, since no file
		// was ever fetched for it.
		assertFalse(service.isCached(other));
		assertEquals(CacheState.PAUSED, service.getState(other));
		assertEquals(5000, service.getProgress(other));

		// the loaded map still reports its changes to the screens
		service.setState(url, CacheState.PLAYING);
		// Delivers the STATUS_CHANGE broadcast posted by setState.
		pump();
		final List<Intent> changes = received("STATUS_CHANGE", "FILE", url);
		// The last change is taken because earlier state changes for the same URL were broadcast
		// too.
		assertEquals("PLAYING", changes.get(changes.size() - 1).getStringExtra(P + "extra.STATUS"));
	}

	@Test
	public void aCachedFileIsDownloadedAgainOnlyWithOverwrite() throws Exception
	{
		final String url = downloaded("/tone.mp3");

		download(url, false, false);
		// Without overwrite a cached URL is answered from the cache: no second request reaches the
		// server.
		until(() -> !received("ALREADY_IN_CACHE", "FROM_URI", url).isEmpty());
		assertEquals(1, audioRequests.get());

		download(url, false, true);
		until(() -> received("DOWNLOADED", "FROM_URI", url).size() == 2);
		assertEquals(2, audioRequests.get());
		// The default of true means this passes only if the extra is present and false, as sent.
		assertFalse(received("DOWNLOADED", "FROM_URI", url).get(1).getBooleanExtra(P + "extra.AUTOPLAY", true));
	}
}
