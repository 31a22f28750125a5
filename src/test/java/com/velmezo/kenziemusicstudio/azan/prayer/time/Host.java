package com.velmezo.kenziemusicstudio.azan.prayer.time;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the device's part for the app under Robolectric, which only records the services the app
 * starts and binds: each started intent goes, parcelled as the system would, to one instance per
 * service class, and AudioService and AudioCacheService are bound to theirs. MediaPlayer gets the
 * media info of every bundled track and of every file the stand-in host (stubs/host) serves,
 * which runs on the port the playlists name. The external storage, where downloads go, is mounted.
 */
final class Host
{
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static HttpServer stubHost;

	private Host()
	{
	}

	/** Called before a screen starts. */
	static void start() throws IOException
	{
		final Application app = RuntimeEnvironment.getApplication();
		services.clear();
		// a device with its storage mounted
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (final String folder : new String[] {"Audio148177/playlist_613059_341420_148177", "Audio148184/playlist_613059_341420_148184",
				"Audio148191/playlist_613059_341420_148191"})
		{
			for (final String name : app.getAssets().list(folder))
			{
				final AssetFileDescriptor asset = app.getAssets().openFd(folder + "/" + name);
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
						new ShadowMediaPlayer.MediaInfo(3000, 0));
				asset.close();
			}
		}
		final Path root = new File("stubs/host").toPath();
		final List<Path> files;
		try (Stream<Path> walk = Files.walk(root))
		{
			files = walk.filter(path -> path.toString().endsWith(".ogg")).collect(Collectors.toList());
		}
		for (final Path file : files)
		{
			final String url = "http://localhost:" + StubHost.PORT + "/" + root.relativize(file).toString().replace(File.separatorChar, '/');
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioCacheMap.EMPTY.generateFilePath(url)), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		// AudioService binds the cache service as it is created
		bind(AudioCacheService.class, "com.velmezo.kenziemusicstudio.azan.prayer.time.AudioCache.action.START");
		bind(AudioService.class, null);
		serveStubs();
	}

	/** Starts the stand-in host once, unless one already runs on its port. */
	static void serveStubs() throws IOException
	{
		if (stubHost == null)
		{
			try
			{
				stubHost = StubHost.start(StubHost.PORT, new File("stubs/host"));
			}
			catch (final BindException e)
			{
				System.out.println("stub host: port " + StubHost.PORT + " in use, taken as running");
			}
		}
	}

	/** With no action the service answers every bind; with one, the binds the screens make with that action. */
	private static void bind(final Class<? extends Service> type, final String action)
	{
		final Application app = RuntimeEnvironment.getApplication();
		final IBinder binder = service(type.getName()).get().onBind(new Intent(app, type));
		if (action == null)
		{
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
		}
		else
		{
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), new ComponentName(app, type), binder);
		}
	}

	private static ServiceController<? extends Service> service(final String name)
	{
		try
		{
			if (!services.containsKey(name))
			{
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
			}
			return services.get(name);
		}
		catch (final ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Hands the started intents to their services and runs what the main thread has due. */
	static void pump()
	{
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			final Parcel parcel = Parcel.obtain();
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			final Intent delivered = Intent.CREATOR.createFromParcel(parcel);
			delivered.setExtrasClassLoader(Host.class.getClassLoader());
			parcel.recycle();
			service(intent.getComponent().getClassName()).withIntent(delivered).startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Pumps until the condition holds, for thirty seconds at most. */
	static void until(final BooleanSupplier done) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + 30000;
		pump();
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			pump();
		}
	}

	/**
	 * What Podcast23005 hands its episode screen when a row is tapped: the podcast's playlist in
	 * Podcast23005_PlaylistManager's slot, which the manager fills by expanding the stand-in
	 * host's feed unless a playlist is there already, and the intent with the row's index.
	 */
	static Intent podcastEpisode(final int index) throws InterruptedException
	{
		final Application app = RuntimeEnvironment.getApplication();
		if (Podcast23005_PlaylistManager.getCurrentPlaylist() == null)
		{
			final String extra = "com.velmezo.kenziemusicstudio.azan.prayer.time.PlaylistManager.extra.";
			Podcast23005_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(app).setId("Podcast23005/podcast_playlist_613059_341420_23005")
					.setUpdateMode(PlaylistUpdateMode.MANUAL).setSource(Podcast23005_Episode.class.getName()).build());
			app.startService(new Intent("com.velmezo.kenziemusicstudio.azan.prayer.time.Podcast23005.PlaylistManager.action.EXPAND", null, app,
					Podcast23005_PlaylistManager.class).putExtra(extra + "FILES_RES_ID", R.array.Podcast23005_track_files)
					.putExtra(extra + "TITLES_RES_ID", R.array.Podcast23005_track_titles)
					.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Podcast23005_track_descriptions)
					.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Podcast23005_track_types));
			until(() -> Podcast23005_PlaylistManager.getCurrentPlaylist().size() > 0);
		}
		return new Intent(app, Podcast23005_Episode.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("TRACK_INDEX", index);
	}
}
