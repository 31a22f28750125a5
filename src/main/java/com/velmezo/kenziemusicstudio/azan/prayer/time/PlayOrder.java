package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * The order a playlist is played in: as listed, or shuffled. Stored by name under PLAYLIST_MODE.
 */
public enum PlayOrder
{
	SEQUENTIAL,
	SHUFFLE
}
