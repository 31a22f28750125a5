/*
 * Collects a track's tags one setter at a time and turns them into a Metadata. Each setter returns
 * the builder so calls can be chained, and any tag never set stays null.
 */
package com.velmezo.kenziemusicstudio.azan.prayer.time;

final class MetadataBuilder
{
	private String title;
	private String artist;
	private String album;
	private String year;
	private String duration;
	private String genre;

	MetadataBuilder setTitle(final String title)
	{
		this.title = title;
		return this;
	}

	MetadataBuilder setArtist(final String artist)
	{
		this.artist = artist;
		return this;
	}

	MetadataBuilder setAlbum(final String album)
	{
		this.album = album;
		return this;
	}

	MetadataBuilder setYear(final String year)
	{
		this.year = year;
		return this;
	}

	MetadataBuilder setDuration(final String duration)
	{
		this.duration = duration;
		return this;
	}

	MetadataBuilder setGenre(final String genre)
	{
		this.genre = genre;
		return this;
	}

	/**
	 * Each call makes a new Metadata from the values set so far.
	 */
	Metadata build()
	{
		return new Metadata(this.title, this.artist, this.album, this.year, this.duration, this.genre);
	}
}
