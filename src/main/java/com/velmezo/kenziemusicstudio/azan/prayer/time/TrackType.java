package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * What a playlist entry is, as named in the playlists' track types arrays: a track bundled in the
 * assets, a remote file, a live stream, or a podcast feed that the playlist manager expands into
 * its episodes.
 */
public enum TrackType
{
	LOCAL,
	REMOTE,
	STREAM,
	PODCAST;

	/** Reads a track types array entry, such as "local" or "podcast". */
	static TrackType parse(final String name)
	{
		return valueOf(name.trim().toUpperCase(java.util.Locale.US));
	}

	public boolean isLiveStream()
	{
		return this == STREAM;
	}

	/** True for an entry that must be fetched from the network before its tracks are known. */
	boolean needsExpansion()
	{
		return this == PODCAST;
	}
}
