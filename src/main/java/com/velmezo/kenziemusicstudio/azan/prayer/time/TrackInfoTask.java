package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * A running track info request, as the screens hold it: all they do with it is cancel it.
 */
interface TrackInfoTask
{
	boolean cancel(boolean mayInterruptIfRunning);
}
