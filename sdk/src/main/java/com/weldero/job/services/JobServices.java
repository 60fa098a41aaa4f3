/*
 * Forwards job creation and status queries to the remote job service through one shared instance,
 * looking the service up through JNDI on each call.
 */
package com.weldero.job.services;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.job.JobRequest;
import com.weldero.job.Status;
import com.weldero.job.interfaces.JobService;

/**
 * Client facade of the job service: looks JobBean up through JNDI and calls it.
 */
public class JobServices {

	private static JobServices instance;

	private JobServices() {
	}

	/**
	 * Being synchronized keeps two threads calling this first from each creating an instance.
	 */
	public static synchronized JobServices getInstance() {
		if (instance == null) {
			instance = new JobServices();
		}
		return instance;
	}

	/**
	 * The remote reference is not kept, so each call repeats the lookup.
	 */
	private JobService getService() throws BaseTeamsException {
		return EjbJndiUtil.lookupRemote("JobBean", JobService.class);
	}

	public Long createAndInitiateJob(JobRequest jobRequest, SecuritySession session) throws BaseTeamsException {
		return getService().createAndInitiateJob(jobRequest, session);
	}

	public Status retrieveJobStatus(Long jobId, SecuritySession session) throws BaseTeamsException {
		return getService().retrieveJobStatus(jobId, session);
	}
}
