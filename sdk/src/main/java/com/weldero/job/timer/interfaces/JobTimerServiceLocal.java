package com.weldero.job.timer.interfaces;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * Local business methods of JobTimerBean, as the bean declares them.
 */
public interface JobTimerServiceLocal {

	void startRestartInprogressJobsTimer() throws BaseTeamsException;

	void cancelRestartInprogressJobsTimer() throws BaseTeamsException;

	void startManagedDirectoryCleanupTimer(Long intervalTimerMillis);

	void cancelManagedDirectoryCleanupTimer();
}
