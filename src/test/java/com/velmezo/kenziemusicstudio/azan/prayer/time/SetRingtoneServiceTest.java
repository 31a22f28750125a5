/*
 * Drives SetRingtoneService synchronously under Robolectric with a playlist built from bundled
 * resource arrays, then checks the sound it installs and the broadcasts it sends. Before each test
 * a receiver records the suffix of each RINGTONE_SET or ERROR action into heard. set() runs one
 * intent through the service, then idles the main looper so those broadcasts land before the
 * assertions.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** SetRingtoneService, started with the extras the screens send, heard through their receivers' filter. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Prefix shared by the extra keys and the action names; the receiver strips exactly this
	 * length so heard holds only suffixes like ERROR.
	 */
	private static final String P = "com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<String>();
	private Playlist playlist;

	@Before
	public void listen()
	{
		playlist = new PlaylistExpander(app).setId("Audio148184/playlist_613059_341420_148184").setResources(app, R.array.Audio148184_track_files,
				R.array.Audio148184_track_titles, R.array.Audio148184_track_descriptions, R.array.Audio148184_track_types).build();
		final IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				heard.add(intent.getAction().substring(P.length()));
			}
		}, filter);
	}

	@Test
	public void aBundledTrackBecomesTheDefaultSoundOfTheTypeAsked() throws Exception
	{
		final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < types.length; i++)
		{
			// i % 2 picks items 0, 1, 0 for ringtone, notification and alarm, so the first track
			// is set twice under two different types.
			final AudioItem item = playlist.getItem(i % 2);
			set(item, types[i]);
			final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			// The installed sound is read back through the content resolver from the type's
			// default URI and must match the asset at folder/uri byte for byte.
			assertArrayEquals(bytes(app.getAssets().open(playlist.getFolder() + "/" + item.getUri())),
					bytes(app.getContentResolver().openInputStream(sound)));
		}
		assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), heard);
	}

	@Test
	public void aTrackItCannotReadIsAnError()
	{
		// a remote track that was never downloaded
		set(playlist.getItem(2), RingtoneManager.TYPE_RINGTONE);
		assertEquals(Arrays.asList("ERROR"), heard);
		// A failed set must leave the ringtone default unset, so its URI stays null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	private void set(final AudioItem item, final int type)
	{
		Robolectric.buildIntentService(SetRingtoneService.class, new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", playlist.getFolder()).putExtra(P + "RINGTONE_TYPE", type)).create().handleIntent();
		// Without idling, broadcasts posted to the main looper would not yet reach the receiver
		// and heard would still be empty.
		ShadowLooper.idleMainLooper();
	}

	private static byte[] bytes(final InputStream in) throws Exception
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		// Loops until read returns -1, copying only the n bytes each read actually filled.
		for (int n = in.read(buffer); n != -1; n = in.read(buffer))
		{
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
