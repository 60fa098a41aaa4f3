package com.eldanex.common.interfaces;

/**
 * Local business interface of EldanexTimerBean (the methods it offers inside the server).
 */
public interface EldanexTimerServiceLocal
{
	void startImportCleanupTimer(Long intervalTimerMillis, Long durationAgeMilliSec);

	void cancelImportCleanupTimer();

	void startTranscodeMonitorTimer(Long intervalTimerMillis);

	void cancelTranscodeMonitorTimer();

	void startExportCleanupTimer(Long intervalTimerMillis, Long durationAgeMilliSec);

	void cancelExportCleanupTimer();
}

