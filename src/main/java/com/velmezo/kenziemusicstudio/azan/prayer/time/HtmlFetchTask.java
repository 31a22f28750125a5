package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the server a live stream comes from, given the stream's
 * uri, and hands the status to the callback; a page that can't be fetched or read goes to
 * onError with the uri. Nothing is reported once the task was cancelled.
 */
final class HtmlFetchTask extends AsyncTask<String, Void, FetchResult> implements BackgroundTask
{
	private final MediaCallback callback;
	private String uri;
	private int error;

	HtmlFetchTask(final MediaCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected FetchResult doInBackground(final String... params)
	{
		this.uri = params[0];
		try
		{
			final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(this.uri), "/7.html").openConnection();
			try
			{
				final InputStream in = connection.getInputStream();
				final ByteArrayOutputStream page = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					page.write(buffer, 0, n);
				}
				return FetchResult.parse(page.toString("UTF-8"));
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (final IOException e)
		{
			this.error = -1;
		}
		catch (final IllegalArgumentException e)
		{
			this.error = -3;
		}
		return null;
	}

	@Override
	protected void onPostExecute(final FetchResult result)
	{
		if (result != null)
		{
			this.callback.onResult(result);
		}
		else
		{
			this.callback.onError(this.uri, this.error);
		}
	}
}
