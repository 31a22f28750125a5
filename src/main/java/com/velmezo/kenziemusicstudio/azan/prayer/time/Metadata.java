package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * The tags read from a track. Tags the track lacks are null.
 */
final class Metadata
{
	private static final Metadata EMPTY = new Metadata(null, null, null, null, null, null);

	final String title;
	final String artist;
	final String album;
	final String year;
	final String duration;
	final String genre;

	Metadata(final String title, final String artist, final String album, final String year, final String duration, final String genre)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.duration = duration;
		this.genre = genre;
	}

	/** What a track that could not be read gives. */
	static Metadata empty()
	{
		return EMPTY;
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
}
