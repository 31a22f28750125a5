package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * A task that reads track info off the main thread.
 */
interface BackgroundTask extends TrackInfoTask
{
}
