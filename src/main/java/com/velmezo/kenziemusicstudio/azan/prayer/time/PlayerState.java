package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * The player's state. Sent by name in AudioService's STATE extra, so the names must stay as they are.
 */
public enum PlayerState
{
	Preparing,
	Playing,
	Paused,
	Stopped
}
