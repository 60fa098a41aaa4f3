/*
 * Runs a job decider as a task and returns its DeciderStatus as the task's result object. No
 * parameters are validated. When the decider is an AbstractJobDecider it is first given the
 * current TaskRequest, then executeDecider runs with the job data, job context and session held by
 * this task. Other BaseJobDecider implementations receive only those three values.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.JobContext;
import com.weldero.server.job.decider.AbstractJobDecider;
import com.weldero.server.job.step.BaseJobDecider;
import com.weldero.server.job.step.DeciderStatus;
import com.weldero.server.job.step.JobData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeciderExecutionTask extends TeamsTask<DeciderStatus> {

	private static final Log log = LogFactory.getLog(DeciderExecutionTask.class);

	private BaseJobDecider baseJobDecider;
	private JobData jobData;
	private JobContext jobContext;

	public DeciderExecutionTask(BaseJobDecider baseJobDecider, JobData jobData, JobContext jobContext) {
		this.baseJobDecider = baseJobDecider;
		this.jobData = jobData;
		this.jobContext = jobContext;
	}

	/**
	 * Intentionally empty: the decider, job data and context are passed through unchecked.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

	}

	@Override
	protected TaskResult<DeciderStatus> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.trace(">>executeTask()");

		// The request must be set before executeDecider runs so the decider has it during
		// execution; other decider types never see the request.
		if (baseJobDecider instanceof AbstractJobDecider) {
			((AbstractJobDecider) baseJobDecider).setTaskRequest(request);
		}

		DeciderStatus deciderStatus = baseJobDecider.executeDecider(jobData, jobContext, session);

		// The status is returned unchanged, so a null status from the decider gives a result with
		// a null result object.
		TaskResult<DeciderStatus> taskResult = new TaskResult<DeciderStatus>();
		taskResult.setResultObject(deciderStatus);

		log.trace("<<executeTask()");

		return taskResult;
	}

}
