package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the app's
 * storage, sets it for the RINGTONE_TYPE asked, then broadcasts RINGTONE_SET, or ERROR when it
 * cannot read the track or set it.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.velmezo.kenziemusicstudio.azan.prayer.time.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try
		{
			final File file = new File(getExternalFilesDir(Environment.DIRECTORY_RINGTONES), new File(item.getUri()).getName());
			copy(open(item, folder), file);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
		}
		catch (final IOException | SecurityException e)
		{
			result = "ERROR";
		}
		sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
	}

	/** A bundled track from the assets under its playlist's folder, any other from its cached file. */
	private InputStream open(final AudioItem item, final String folder) throws IOException
	{
		if (item.isLocal())
		{
			return getAssets().open(folder + "/" + item.getUri());
		}
		final String file = AudioCacheMap.downloadedFile(item.getUri());
		if (file == null)
		{
			throw new FileNotFoundException(item.getUri());
		}
		return new FileInputStream(file);
	}

	private static void copy(final InputStream in, final File file) throws IOException
	{
		file.getParentFile().mkdirs();
		final OutputStream out = new FileOutputStream(file);
		try
		{
			final byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer))
			{
				out.write(buffer, 0, n);
			}
		}
		finally
		{
			in.close();
			out.close();
		}
	}
}
