package com.velmezo.kenziemusicstudio.azan.prayer.time;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the device's part for the app under Robolectric, which only records the services the app
 * starts and binds: each started intent goes, parcelled as the system would, to one instance per
 * service class, and AudioService and AudioCacheService are bound to theirs. MediaPlayer gets the
 * media info of every bundled track and of every file the stand-in host (stubs/host) serves,
 * which runs on the port the playlists name.
 */
final class Host
{
	private static final Application app = RuntimeEnvironment.getApplication();
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static HttpServer stubHost;

	private Host()
	{
	}

	/** Called before a screen starts. */
	static void start() throws IOException
	{
		services.clear();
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
		bind(AudioCacheService.class);
		bind(AudioService.class);
		if (stubHost == null)
		{
			try
			{
				stubHost = StubHost.start(StubHost.PORT, root.toFile());
			}
			catch (final BindException e)
			{
				System.out.println("stub host: port " + StubHost.PORT + " in use, taken as running");
			}
		}
	}

	private static void bind(final Class<? extends Service> type)
	{
		final ServiceController<? extends Service> controller = service(type.getName());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), controller.get().onBind(new Intent(app, type)));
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

	/** Pumps until the condition holds, for ten seconds at most. */
	static void until(final BooleanSupplier done) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + 10000;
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

	/** Stops the stand-in host started here, so a later test class can start its own on the port. */
	static void stop()
	{
		if (stubHost != null)
		{
			stubHost.stop(0);
			stubHost = null;
		}
	}
}
