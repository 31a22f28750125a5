package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * Receives a live stream's status, or the error that stopped it being read: -1 when the page
 * could not be fetched, -3 when it was not a status page. The source is the stream's uri.
 */
interface MediaCallback
{
	void onResult(FetchResult result);

	void onError(String source, int code);
}
