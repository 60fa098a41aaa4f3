package com.eldanex.bpm.timer.interfaces;

/**
 * The local business interface of BPMTimerBean.
 */
public interface BPMTimerServiceLocal
{
	void startManagedDirectoryCleanupTimer(Long intervalTimerMillis);

	void cancelManagedDirectoryCleanupTimer();

}
