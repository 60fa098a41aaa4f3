/*
 * Deletes the task records that belong to a list of job instance ids through one
 * TaskStorageManager call inside the request's storage context, returning a result with no value.
 * JobsCleanupTask runs it first, so that tasks are gone before their job rows are deleted.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.job.entity.TaskStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteTasksByJobInstanceIdsTask extends TeamsTask<Void>
{
	private static final Log log = LogFactory.getLog(DeleteTasksByJobInstanceIdsTask.class);
	private List<Long> jobInstanceIds;
	
	public DeleteTasksByJobInstanceIdsTask(List<Long> jobInstanceIds)
	{
		this.jobInstanceIds = jobInstanceIds;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// A null list is rejected; an empty list reaches the storage manager unchanged.
		super.assertParameterNotNull("jobInstanceIds", jobInstanceIds);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		TaskStorageManager.getInstance().deleteTasksByJobInstanceIds(jobInstanceIds, request.getStorageContext());
		
		TaskResult<Void> taskResult = new TaskResult<Void>();
		
		log.trace("<<executeTask()");
		
		return taskResult;
	}
	
}
