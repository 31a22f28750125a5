package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Why a playlist moves on: the user asked for the next track, or the current one came to its end.
 */
public enum TrackAdvanceReason
{
	MANUAL,
	COMPLETED
}
