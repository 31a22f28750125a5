package com.velmezo.kenziemusicstudio.azan.prayer.time;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a bundled track, a remote file, a live stream or a podcast episode.
 * The uri is the asset file name relative to the playlist's folder for a bundled track, and the
 * URL otherwise; it is also the key of the entry in the audio cache.
 */
public class AudioItem implements Parcelable
{
	final String uri;
	final String title;
	final String description;
	final TrackType type;

	// Filled in for podcast episodes from their feed; null otherwise. The artist is the episode's
	// author, the album its feed's title and the year that of its date. The duration is in seconds.
	String date;
	String artist;
	String album;
	String year;
	String subtitle;
	int duration;
	String coverUrl;
	String link;

	AudioItem(final String uri, final String title, final String description, final TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public String getUri()
	{
		return this.uri;
	}

	public String getTitle()
	{
		return this.title;
	}

	public String getDescription()
	{
		return this.description;
	}

	public TrackType getType()
	{
		return this.type;
	}

	/** A placeholder that is the same as no real item. */
	static AudioItem empty()
	{
		return new AudioItem("", null, null, TrackType.LOCAL);
	}

	/** The same entry: the same uri of the same type. False when either is null. */
	static boolean isSame(final AudioItem item, final AudioItem other)
	{
		return item != null && item.isSameAs(other);
	}

	boolean isSameAs(final AudioItem other)
	{
		return other != null && this.uri.equals(other.uri) && this.type == other.type;
	}

	/** The key of the item in the audio cache. */
	String getCacheId()
	{
		return this.uri;
	}

	String getArtist()
	{
		return this.artist;
	}

	String getAlbum()
	{
		return this.album;
	}

	String getYear()
	{
		return this.year;
	}

	/** The cover image's URL, null when there is none. */
	String getUrl()
	{
		return this.coverUrl;
	}

	/** Whether a share of the item names its uri too: a URL does, a bundled file's name does not. */
	boolean showsUri()
	{
		return !isLocal();
	}

	/** A remote file, which can be downloaded into the cache; a live stream can't. */
	boolean isCacheable()
	{
		return this.type == TrackType.REMOTE;
	}

	/** A track bundled in the assets, under the playlist's folder. */
	public boolean isLocal()
	{
		return this.type == TrackType.LOCAL;
	}

	/** A file fetched over HTTP, which can be downloaded into the cache. */
	public boolean isRemote()
	{
		return this.type == TrackType.REMOTE;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		out.writeString(this.uri);
		out.writeString(this.title);
		out.writeString(this.description);
		out.writeString(this.type.name());
		out.writeString(this.date);
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.year);
		out.writeString(this.subtitle);
		out.writeInt(this.duration);
		out.writeString(this.coverUrl);
		out.writeString(this.link);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(final Parcel in)
		{
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.date = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.subtitle = in.readString();
			item.duration = in.readInt();
			item.coverUrl = in.readString();
			item.link = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size)
		{
			return new AudioItem[size];
		}
	};

	/** The episode's date as its feed gives it (RFC 822), null when it has none. */
	String getDate()
	{
		return this.date;
	}

	String getSubtitle()
	{
		return this.subtitle;
	}

	/** In seconds; 0 when unknown. */
	int getDuration()
	{
		return this.duration;
	}
}
