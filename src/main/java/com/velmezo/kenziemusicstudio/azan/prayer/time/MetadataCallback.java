package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Receives the tags read from a track; never called once the task was cancelled.
 */
interface MetadataCallback
{
	void onMetadataLoaded(Metadata metadata);
}
