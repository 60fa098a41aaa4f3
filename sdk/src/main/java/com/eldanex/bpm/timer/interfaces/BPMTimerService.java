package com.eldanex.bpm.timer.interfaces;

/**
 * The remote business interface of BPMTimerBean.
 */
public interface BPMTimerService
{
	void startManagedDirectoryCleanupTimer(Long intervalTimerMillis);

	void cancelManagedDirectoryCleanupTimer();

}
