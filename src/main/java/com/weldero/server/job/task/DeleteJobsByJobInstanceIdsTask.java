/*
 * Deletes the job records for a list of job instance ids through one JobStorageManager call inside
 * the request's storage context, and returns a result with no value. JobsCleanupTask runs it after
 * deleting the tasks of the same instances and before removing the instances from the job plugin
 * service.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.job.entity.JobStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteJobsByJobInstanceIdsTask extends TeamsTask<Void>
{
	private static final Log log = LogFactory.getLog(DeleteJobsByJobInstanceIdsTask.class);
	
	private List<Long> jobInstanceIds;
	
	public DeleteJobsByJobInstanceIdsTask(List<Long> jobInstanceIds)
	{
		this.jobInstanceIds = jobInstanceIds;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// A null list is rejected; an empty one passes through to the storage manager unchanged.
		super.assertParameterNotNull("jobInstanceIds", jobInstanceIds);
		
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		JobStorageManager.getInstance().deleteJobsByJobInstanceIds(jobInstanceIds, request.getStorageContext());
		
		TaskResult<Void> taskResult = new TaskResult<Void>();
		
		log.trace("<<executeTask()");
		
		return taskResult;
	}
}
