/*
 * Builds a JobEntity from the constructor's name, type and class, the session's user id and the
 * current time. It saves the entity through JobStorageManager and returns the job id that the save
 * yields. The two constructors differ only in whether an instance id is supplied. Validation
 * accepts any values.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.JobClass;
import com.weldero.server.job.entity.JobEntity;
import com.weldero.server.job.entity.JobStorageManager;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * The task for creating and storing a new job entity
 * </pre>
 * 
 */
public class CreateJobTask extends TeamsTask<Long> {

	private static final Log log = LogFactory.getLog(CreateJobTask.class);
	
	private String jobName;
	private String jobType;
	private JobClass jobClass;
	/**
	 * Stays null with the three-argument constructor, which is how the export task creates a job
	 * before it has been initiated.
	 */
	private Long jobInstanceId;
	
	public CreateJobTask(String jobName, String jobType, JobClass jobClass, Long jobInstanceId){
		this.jobName = jobName;
		this.jobType = jobType;
		this.jobClass = jobClass;
		this.jobInstanceId = jobInstanceId;
	}
	
	public CreateJobTask(String jobName, String jobType, JobClass jobClass){
		this.jobName = jobName;
		this.jobType = jobType;
		this.jobClass = jobClass;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}

	@Override
	protected TaskResult<Long> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
		log.trace(">>executeTask()");
		
		JobEntity jobEntity = null;
		jobEntity = new JobEntity();
		jobEntity.setCreateTime(new Date());
		jobEntity.setJobName(jobName);
		jobEntity.setJobType(jobType);
		// The user id is stored as null when the session has none.
		jobEntity.setUserId((session.getUserId() != null) ? session.getUserId().asString() : null);
		jobEntity.setJobClass(jobClass);
		jobEntity.setJobInstanceId(jobInstanceId);
		
		Long jobId = JobStorageManager.getInstance().createOrUpdateJob(jobEntity, request.getStorageContext());
		
		log.debug("Created a new Job. Job Id: " + jobId);
		
		TaskResult<Long> taskResult = new TaskResult<Long>();
		taskResult.setResultObject(jobId);
		
		log.trace("<<executeTask()");
		
		return taskResult;
	}
}
