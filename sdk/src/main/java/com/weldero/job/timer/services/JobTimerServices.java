/*
 * Lazily creates one shared instance and forwards each timer call to the remote JobTimerBean,
 * running the JNDI lookup inside every call. If the lookup fails, it throws BaseTeamsException
 * before the timer method runs.
 */
package com.weldero.job.timer.services;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.job.timer.interfaces.JobTimerService;

/**
 * Facade of the job timers: looks JobTimerBean up through JNDI and starts or cancels its timers.
 */
public class JobTimerServices {

	private static JobTimerServices instance;

	private JobTimerServices() {
	}

	/**
	 * Being synchronized keeps two first callers from each creating an instance.
	 */
	public static synchronized JobTimerServices getInstance() {
		if (instance == null) {
			instance = new JobTimerServices();
		}
		return instance;
	}

	private JobTimerService getService() throws BaseTeamsException {
		return EjbJndiUtil.lookupRemote("JobTimerBean", JobTimerService.class);
	}

	public void startRestartInprogressJobsTimer() throws BaseTeamsException {
		getService().startRestartInprogressJobsTimer();
	}

	public void cancelRestartInprogressJobsTimer() throws BaseTeamsException {
		getService().cancelRestartInprogressJobsTimer();
	}
}
