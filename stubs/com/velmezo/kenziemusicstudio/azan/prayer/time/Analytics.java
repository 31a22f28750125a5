package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Stand-in for the analytics service the About dialog starts: no analytics service is part of
 * this build, so starting it does nothing.
 */
final class Analytics
{
	private Analytics()
	{
	}

	static void init()
	{
	}
}
