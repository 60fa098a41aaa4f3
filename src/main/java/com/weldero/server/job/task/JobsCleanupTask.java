/*
 * Removes jobs together with their tasks and their plugin-side instances. The jobs are given
 * either as job instance ids through the constructor or as job ids through setJobIds. Job ids,
 * when set, are looked up and turned into instance ids first, replacing any list given to the
 * constructor. Task rows, job rows and plugin instances are then removed in that order, with both
 * nested tasks executed using the same request and session.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.job.entity.JobStorageManager;
import com.weldero.server.job.factory.JobFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task deletes jobs and tasks following them.
 * it deletes the jobs belonging to jobIds or jobInstanceIds.
 *
 */
public class JobsCleanupTask extends TeamsTask<Void>
{
	private static final Log log = LogFactory.getLog(JobsCleanupTask.class);
	private List<Long> jobInstanceIds;
	private List<Long> jobIds;
	
	public JobsCleanupTask(List<Long> jobInstanceIds)
	{
		this.jobInstanceIds = jobInstanceIds;
	}
	
	/**
	 * Meant to be paired with setJobIds; without that call both lists stay null and executeTask
	 * does nothing.
	 */
	public JobsCleanupTask()
	{
		
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		// The looked-up instance ids override the constructor list, so setJobIds must be called
		// before execution to take effect.
		if(jobIds != null)
			jobInstanceIds = JobStorageManager.getInstance().getJobInstanceIdsByJobIds(jobIds, request.getStorageContext());
		
		// A null or empty instance list turns the whole task into a no-op.
		if(jobInstanceIds != null && jobInstanceIds.size() > 0)
		{
			log.debug("Deleting tasks");
			
			DeleteTasksByJobInstanceIdsTask deleteTasksByJobInstanceIdsTask = new DeleteTasksByJobInstanceIdsTask(jobInstanceIds);
			deleteTasksByJobInstanceIdsTask.execute(request, session);
			
			log.debug("Deleting jobs");
			DeleteJobsByJobInstanceIdsTask deleteJobsTask = new DeleteJobsByJobInstanceIdsTask(jobInstanceIds);
			deleteJobsTask.execute(request, session);
			
			// Plugin instances are removed only after both storage deletions return; an exception
			// from either nested task ends the method before this line.
			JobFactory.getInstance().getJobService().removeJobInstances(jobInstanceIds);
			
			log.debug("Deleted the jobs successfully");
		}
		
		log.trace("<<executeTask()");
		
		return new TaskResult<Void>();
	}
	
	public void setJobIds(List<Long> jobIds)
	{
		this.jobIds = jobIds;
	}
}
