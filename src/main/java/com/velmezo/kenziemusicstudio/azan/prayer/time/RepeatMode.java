package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * What follows the end of a track: nothing after the last, the same track again, or the first after the last. Stored by name under REPEAT_MODE.
 */
public enum RepeatMode
{
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
