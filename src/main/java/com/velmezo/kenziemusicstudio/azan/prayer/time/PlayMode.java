package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * How an episode is played by default: streamed from its URL, or downloaded to the cache first
 * and then played. Stored by name under DEFAULT_PLAY_MODE (see PodcastPreferences).
 */
public enum PlayMode
{
	STREAM,
	DOWNLOAD
}
