package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * A live stream's status, as its server's status page (7.html) gives it: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate and song title.
 */
final class FetchResult
{
	private static final FetchResult EMPTY = new FetchResult(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int streamStatus;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	FetchResult(final int currentListeners, final int streamStatus, final int peakListeners, final int maxListeners, final int uniqueListeners,
			final int bitrate, final String songTitle)
	{
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** No status known; the screens tell it apart by reference. */
	static FetchResult empty()
	{
		return EMPTY;
	}

	/**
	 * Reads the body of a status page, "12,1,40,100,9,128,Song title" (the title may hold commas).
	 *
	 * @throws IllegalArgumentException when it is not one
	 */
	static FetchResult parse(final String page)
	{
		final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
		{
			throw new IllegalArgumentException("not a status page: " + page);
		}
		return new FetchResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
				Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
	}

	int getCurrentListeners()
	{
		return this.currentListeners;
	}

	/** 1 while the stream is on air, 0 otherwise. */
	int getStreamStatus()
	{
		return this.streamStatus;
	}

	int getPeakListeners()
	{
		return this.peakListeners;
	}

	int getMaxListeners()
	{
		return this.maxListeners;
	}

	int getUniqueListeners()
	{
		return this.uniqueListeners;
	}

	int getBitrate()
	{
		return this.bitrate;
	}

	String getSongTitle()
	{
		return this.songTitle;
	}
}
