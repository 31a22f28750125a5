package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Playlist} from the four parallel track resource arrays (files, titles,
 * descriptions, types). Bundled tracks, remote files and live streams become one item each; a
 * podcast feed is fetched and becomes one item per episode, so a playlist with a feed must be
 * built off the main thread (by its playlist manager). Every setter returns this builder.
 * Expanding can be cancelled from another thread; build then gives null.
 */
public class PlaylistExpander
{
	private volatile CancellationState state = CancellationState.PENDING;

	private String id;
	private String title;
	private String description;
	private String source;
	private String link;
	private String imageUrl;
	private long timestamp;
	private PlaylistUpdateMode updateMode = PlaylistUpdateMode.AUTOMATIC;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public PlaylistExpander(final Context context)
	{
	}

	public PlaylistExpander(final String id, final String title)
	{
		this.id = id;
		this.title = title;
	}

	/** The playlist's id, which is also the assets folder of its bundled tracks. */
	PlaylistExpander setId(final String id)
	{
		this.id = id;
		return this;
	}

	PlaylistExpander setDescription(final String description)
	{
		this.description = description;
		return this;
	}

	/** The class name of the screen that plays the playlist. */
	PlaylistExpander setSource(final String source)
	{
		this.source = source;
		return this;
	}

	PlaylistExpander setLink(final String link)
	{
		this.link = link;
		return this;
	}

	PlaylistExpander setImageUrl(final String imageUrl)
	{
		this.imageUrl = imageUrl;
		return this;
	}

	/** When the playlist was first made, in milliseconds since the epoch; its age counts from it. */
	PlaylistExpander setTimestamp(final long timestamp)
	{
		this.timestamp = timestamp;
		return this;
	}

	PlaylistExpander setUpdateMode(final PlaylistUpdateMode updateMode)
	{
		this.updateMode = updateMode;
		return this;
	}

	PlaylistExpander setPlayOrder(final PlayOrder playOrder)
	{
		this.playOrder = playOrder;
		return this;
	}

	PlaylistExpander setRepeatMode(final RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		return this;
	}

	/** Tracks the playlist already holds, kept before the ones added. */
	PlaylistExpander setTracks(final List<AudioItem> tracks)
	{
		if (tracks != null)
		{
			this.tracks.addAll(tracks);
		}
		return this;
	}

	PlaylistExpander setResources(final Context context, final int filesId, final int titlesId, final int descriptionsId, final int typesId)
	{
		final Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
				resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
	}

	/** Adds the entries of the four parallel arrays, fetching the episodes of each podcast feed. */
	PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types)
	{
		this.state = CancellationState.RUNNING;
		try
		{
			for (int i = 0; i < files.length && !isCancelled(); i++)
			{
				final TrackType type = TrackType.parse(types[i]);
				if (type.needsExpansion())
				{
					addEpisodes(files[i]);
				}
				else
				{
					this.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			}
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			this.state = CancellationState.FAILED;
		}
		catch (final XmlPullParserException e)
		{
			e.printStackTrace();
			this.state = CancellationState.FAILED;
		}
		return this;
	}

	/** Reads an RSS feed: each item with an enclosure becomes a remote episode. */
	private void addEpisodes(final String feedUrl) throws IOException, XmlPullParserException
	{
		final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
		try
		{
			final InputStream in = connection.getInputStream();
			final XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			String channelImage = null, channelTitle = null;
			String episodeTitle = null, description = null, uri = null, date = null, author = null, subtitle = null, duration = null, image = null, episodeLink = null;
			boolean inItem = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next())
			{
				final String name = parser.getName();
				if (event == XmlPullParser.START_TAG)
				{
					if ("item".equals(name))
					{
						inItem = true;
						episodeTitle = description = uri = date = author = subtitle = duration = image = episodeLink = null;
					}
					else if ("enclosure".equals(name))
					{
						uri = parser.getAttributeValue(null, "url");
					}
					else if ("itunes:image".equals(name))
					{
						if (inItem)
						{
							image = parser.getAttributeValue(null, "href");
						}
						else
						{
							channelImage = parser.getAttributeValue(null, "href");
						}
					}
					else if (!inItem && channelTitle == null && "title".equals(name) && parser.next() == XmlPullParser.TEXT)
					{
						channelTitle = parser.getText().trim();
					}
					else if (inItem && parser.next() == XmlPullParser.TEXT)
					{
						final String text = parser.getText().trim();
						if ("title".equals(name)) episodeTitle = text;
						else if ("description".equals(name)) description = text;
						else if ("pubDate".equals(name)) date = text;
						else if ("itunes:author".equals(name)) author = text;
						else if ("itunes:subtitle".equals(name)) subtitle = text;
						else if ("itunes:duration".equals(name)) duration = text;
						else if ("link".equals(name)) episodeLink = text;
					}
				}
				else if (event == XmlPullParser.END_TAG && "item".equals(name))
				{
					inItem = false;
					if (uri != null)
					{
						final AudioItem episode = new AudioItem(uri, episodeTitle, description, TrackType.REMOTE);
						episode.date = date;
						episode.artist = author;
						episode.album = channelTitle;
						episode.year = year(date);
						episode.subtitle = subtitle;
						episode.duration = seconds(duration);
						episode.coverUrl = image != null ? image : channelImage;
						episode.link = episodeLink;
						this.tracks.add(episode);
					}
				}
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	/** The year of a feed's date, such as "Mon, 07 Dec 2026 05:00:00 +0000"; null when it has none. */
	private static String year(final String date)
	{
		final java.util.Date parsed = date != null ? DateParser.parse(date) : null;
		if (parsed == null)
		{
			return null;
		}
		final java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(parsed);
		return String.valueOf(calendar.get(java.util.Calendar.YEAR));
	}

	/** An itunes:duration, "[[h:]m:]s", in seconds; 0 when there is none. */
	private static int seconds(final String duration)
	{
		int seconds = 0;
		if (duration != null && duration.length() > 0)
		{
			for (final String part : duration.split(":"))
			{
				seconds = seconds * 60 + Integer.parseInt(part.trim());
			}
		}
		return seconds;
	}

	/** The playlist, or null when expanding failed or was cancelled. */
	Playlist build()
	{
		if (this.state == CancellationState.FAILED || isCancelled())
		{
			return null;
		}
		this.state = CancellationState.FINISHED;
		final Playlist playlist = new Playlist(this.id, this.title, this.description, this.source, this.link, this.imageUrl,
				this.timestamp > 0 ? this.timestamp : System.currentTimeMillis(), this.updateMode, this.tracks);
		playlist.setPlayOrder(this.playOrder);
		playlist.setRepeatMode(this.repeatMode);
		return playlist;
	}

	void cancel()
	{
		this.state = CancellationState.CANCELLED;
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
}
