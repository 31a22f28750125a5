package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * How a playlist is kept up to date: re-expanded on its own, or only when the user refreshes it.
 */
public enum PlaylistUpdateMode
{
	AUTOMATIC,
	MANUAL
}
