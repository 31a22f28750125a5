/*
 * doInBackground opens the URL on the worker thread and gathers six tags into one Metadata.
 * onPostExecute then hands that result to the callback on the main thread, so the callback is the
 * only consumer of the task's result.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL. A track that can't be read gives
 * Metadata.empty(); nothing is reported once the task was cancelled.
 */
final class StreamMetadataTask extends AsyncTask<String, Void, Metadata> implements BackgroundTask
{
	private final MetadataCallback callback;

	StreamMetadataTask(final MetadataCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Metadata doInBackground(final String... params)
	{
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Only params[0] is read. This overload is the one for a network source, and the empty
			// map sends no extra request headers.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return new MetadataBuilder()
					.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
					.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
					.build();
		}
		catch (final RuntimeException e)
		{
			// setDataSource throws IllegalArgumentException, a RuntimeException, when the source
			// can't be opened, so an unreachable or unreadable URL ends here instead of failing
			// the worker.
			return Metadata.empty();
		}
		finally
		{
			try
			{
				// The finally runs on both paths, so the native retriever is freed even after a
				// failure.
				retriever.release();
			}
			catch (final java.io.IOException e)
			{
				// nothing left to release
			}
		}
	}

	@Override
	protected void onPostExecute(final Metadata metadata)
	{
		// AsyncTask calls this on the main thread, so the callback may touch views.
		this.callback.onMetadataLoaded(metadata);
	}
}
