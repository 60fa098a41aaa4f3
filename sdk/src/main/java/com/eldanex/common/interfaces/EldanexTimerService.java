/*
 * Declares start and cancel calls for three server timers, each taking its interval, and for both
 * cleanup timers a second duration, as Long milliseconds.
 */
package com.eldanex.common.interfaces;

/**
 * Remote business interface of EldanexTimerBean: the server's timers.
 */
public interface EldanexTimerService
{
	void startImportCleanupTimer(Long intervalTimerMillis, Long durationAgeMilliSec);

	void cancelImportCleanupTimer();

	void startTranscodeMonitorTimer(Long intervalTimerMillis);

	void cancelTranscodeMonitorTimer();

	void startExportCleanupTimer(Long intervalTimerMillis, Long durationAgeMilliSec);

	void cancelExportCleanupTimer();
}

