/*
 * Ends a running job on behalf of the user who started it. It loads the job entity by id, checks
 * that the session user matches the user recorded on the job, and asks the job plugin service to
 * end that job's instance. The job entity is not updated or saved here, and the result carries no
 * value.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.JobPluginService;
import com.weldero.server.job.entity.JobEntity;
import com.weldero.server.job.entity.JobStorageManager;
import com.weldero.server.job.factory.JobFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EndJobTask extends TeamsTask<Void>
{
	private static final Log log = LogFactory.getLog(RetrieveJobsTask.class);
	private Long jobId;
	
	public EndJobTask(Long jobId)
	{
		this.jobId = jobId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("jobId", jobId);		
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		log.debug("Retrieving job for a given id. Job Id: " + jobId);
		
		JobEntity jobEntity = JobStorageManager.getInstance().getJobEntity(jobId, request.getStorageContext());
		
		TaskResult<Void> taskResult = new TaskResult<Void>();
		
		String jobInitiatorId = jobEntity.getUserId();
		// A session without a user id, or one whose id string differs from the stored user id,
		// fails with END_JOB_FAILED; the match is exact string equality against asString.
		if(session.getUserId() == null || !jobInitiatorId.equals(session.getUserId().asString()))
			throw new BaseTeamsException(ErrorCode.JOBS.END_JOB_FAILED, "You are not allowed to end the job because it is not initiated by you.");
		
		JobPluginService jPlugInService = JobFactory.getInstance().getJobService();
		// The plugin is addressed by the job instance id that InitiateJobTask stored on the
		// entity, not by the job id.
		jPlugInService.endJob(jobEntity.getJobInstanceId());
		
		log.trace("<<executeTask()");
		
		return taskResult;
	}
}
