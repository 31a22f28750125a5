package com.velmezo.kenziemusicstudio.azan.prayer.time;

/**
 * The state of a playlist job (a file being loaded or saved, a playlist being expanded).
 */
public enum CancellationState
{
	PENDING,
	RUNNING,
	FINISHED,
	FAILED,
	CANCELLED
}
