package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist saved as JSON in a private file of the app. load reads the file and its timestamp,
 * toPlaylist then rebuilds the playlist. The timestamp is the playlist's own, so a playlist's age
 * counts from when it was expanded, not from when it was last saved.
 */
public class PlaylistFile
{
	/** Written from the main thread to cancel a load that runs on the worker thread. */
	volatile CancellationState state = CancellationState.PENDING;

	/** The saved playlist's timestamp, in milliseconds since the epoch. */
	long timestamp;

	private Playlist playlist;
	private JSONObject json;

	public PlaylistFile()
	{
	}

	public PlaylistFile(final Playlist playlist)
	{
		this.playlist = playlist;
	}

	/**
	 * @throws java.io.FileNotFoundException when there is no such file
	 * @throws IOException when it can't be read or isn't a saved playlist
	 */
	void load(final Context context, final String filename) throws IOException
	{
		this.state = CancellationState.RUNNING;
		final InputStream in = context.openFileInput(filename);
		try
		{
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
			{
				bytes.write(buffer, 0, n);
			}
			if (isCancelled())
			{
				return;
			}
			this.json = new JSONObject(bytes.toString("UTF-8"));
			this.timestamp = this.json.getLong("timestamp");
			this.state = CancellationState.FINISHED;
		}
		catch (final JSONException e)
		{
			this.state = CancellationState.FAILED;
			throw new IOException(e);
		}
		finally
		{
			in.close();
		}
	}

	Playlist toPlaylist(final Context context) throws IOException
	{
		try
		{
			final JSONArray array = this.json.getJSONArray("tracks");
			final List<AudioItem> tracks = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++)
			{
				final JSONObject track = array.getJSONObject(i);
				final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
						track.optString("description", null), TrackType.valueOf(track.getString("type")));
				item.date = track.optString("date", null);
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				item.subtitle = track.optString("subtitle", null);
				item.duration = track.optInt("duration");
				item.coverUrl = track.optString("coverUrl", null);
				item.link = track.optString("link", null);
				tracks.add(item);
			}
			return new Playlist(this.json.getString("id"), this.json.optString("title", null), this.json.optString("description", null),
					this.json.optString("source", null), this.json.optString("link", null), this.json.optString("imageUrl", null),
					this.timestamp, PlaylistUpdateMode.valueOf(this.json.getString("updateMode")), tracks);
		}
		catch (final JSONException e)
		{
			throw new IOException(e);
		}
	}

	void save(final Context context, final String filename) throws IOException
	{
		this.state = CancellationState.RUNNING;
		try
		{
			final JSONArray tracks = new JSONArray();
			for (final AudioItem item : this.playlist.getTracks())
			{
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
						.put("type", item.type.name()).put("date", item.date).put("artist", item.artist).put("album", item.album).put("year", item.year).put("subtitle", item.subtitle)
						.put("duration", item.duration).put("coverUrl", item.coverUrl).put("link", item.link));
			}
			final JSONObject json = new JSONObject().put("id", this.playlist.id).put("title", this.playlist.title)
					.put("description", this.playlist.description).put("source", this.playlist.source).put("link", this.playlist.link)
					.put("imageUrl", this.playlist.imageUrl).put("timestamp", this.playlist.timestamp)
					.put("updateMode", this.playlist.updateMode.name()).put("tracks", tracks);
			final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try
			{
				out.write(json.toString().getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			this.state = CancellationState.FINISHED;
		}
		catch (final JSONException e)
		{
			this.state = CancellationState.FAILED;
			throw new IOException(e);
		}
	}

	boolean isPending()
	{
		return this.state == CancellationState.PENDING;
	}

	boolean isRunning()
	{
		return this.state == CancellationState.RUNNING;
	}

	boolean isCancelled()
	{
		return this.state == CancellationState.CANCELLED;
	}

	/** The load ended without success, and was not cancelled. */
	boolean isFailed()
	{
		return this.state == CancellationState.FAILED;
	}
}
