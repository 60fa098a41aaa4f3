/*
 * Starts an instance of an already stored job. It loads the job entity named in the JobRequest and
 * fills missing request fields from the entity or from system settings. It checks the job type
 * against an allowed list, then asks the job plugin service to initiate the job. The returned
 * instance id, plus any asset ids found in the job context, are written back to the entity and
 * saved. The JobRequest is modified in place, and the result is the job id, not the new instance
 * id.
 */
package com.weldero.server.job.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.ContextPersistentType;
import com.weldero.job.JobContext;
import com.weldero.job.JobPluginService;
import com.weldero.job.JobRequest;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.entity.JobAssetsEntity;
import com.weldero.server.job.entity.JobEntity;
import com.weldero.server.job.entity.JobStorageManager;
import com.weldero.server.job.factory.JobFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitiateJobTask extends TeamsTask<Long>
{
	private static final Log log = LogFactory.getLog(InitiateJobTask.class);
	private JobRequest jobRequest;

	public InitiateJobTask(JobRequest jobRequest)
	{
		this.jobRequest = jobRequest;
	}

	@Override
	protected TaskResult<Long> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		JobEntity jobEntity = JobStorageManager.getInstance().getJobEntity(jobRequest.getJobId(), request.getStorageContext());
		// A job row must already exist; this task only updates it and never creates one.
		if(jobEntity == null)
		{
			throw new BaseTeamsException(ErrorCode.JOBS.ERROR_NON_EXISTENT_JOB, "No job exists for the id passed in the job request. Job Id: " + jobRequest.getJobId());
		}

		String jobType = jobRequest.getJobType();
		// A type in the request wins; otherwise the entity's type is used and copied into the
		// request so the plugin sees it.
		if(jobType == null)
		{
			jobType = jobEntity.getJobType();
			jobRequest.setJobType(jobType);
		}

		if(jobType == null)
			throw new BaseTeamsException(ErrorCode.JOBS.JOB_INITIATE_FAILED, "Job type should not be null in the job request.");

		log.debug("Job Type: " + jobType);

		// The setting is a comma-separated list: "A,B" allows type B but not C. If the setting is
		// absent, every type is refused. StringUtils.split does not trim, so "A, B" yields " B",
		// which does not match B.
		String jobTypeStr = SystemSettingTaskHelper.getSystemSetting("JOB", "CONFIG", "JOBS_ALLOWED_TO_USERS");
		List<String> jobTypes = null;
		if(jobTypeStr != null) //comma-separated list of job types users are allowed to initiate
			jobTypes = Arrays.asList(StringUtils.split(jobTypeStr, ","));

		if(jobTypes == null || !jobTypes.contains(jobType))
		{
			throw new BaseTeamsException(ErrorCode.JOBS.JOB_INITIATE_FAILED, "You do not hava an access to this job. Job Type: " + jobType);
		}
		
		//set the job name
		String jobName = jobRequest.getJobName();
		// The name is chosen in this order: the request, then the entity, then the job type
		// itself.
		if(jobName == null)
		{
			jobName = jobEntity.getJobName();
			if(jobName == null)
				jobName = jobType;
			jobRequest.setJobName(jobName);
		}
		jobEntity.setJobName(jobRequest.getJobName());
		jobEntity.setJobType(jobType);
		
		JobContext jobContext = jobRequest.getJobContext();
		if(jobContext == null)
		{
			jobContext = new JobContext();
		}
		// The initiator's id is written into the context data under "initiatorUserId", overwriting
		// any value the caller put there; the session must carry a user id.
		jobContext.getData().put("initiatorUserId", session.getUserId().asString());
		jobRequest.setJobContext(jobContext);
		
		//set the persistent type
		if(jobRequest.getContextPersistentType() == null)
		{
			String persistentType = SystemSettingTaskHelper.getStringSystemSetting("JOB", "CONFIG", "JOB_CONTEXT_PERSISTENT_TYPE", "DATABASE");
			if(ContextPersistentType.DATABASE.name().equalsIgnoreCase(persistentType))
				jobRequest.setContextPersistentType(ContextPersistentType.DATABASE);
			else if(ContextPersistentType.FILE.name().equalsIgnoreCase(persistentType))
				jobRequest.setContextPersistentType(ContextPersistentType.FILE);
			else
				jobRequest.setContextPersistentType(ContextPersistentType.DATABASE); //by default, database is a persistentType
		}


		JobPluginService jPlugInService = JobFactory.getInstance().getJobService();
		Long jobInstanceId = jPlugInService.initiateJob(jobRequest);

		log.debug("Job instance id: " + jobInstanceId);

		// The instance id lives only on the in-memory entity until the save below.
		jobEntity.setJobInstanceId(jobInstanceId);
		
		// Asset ids are read back from the context key "assetIds"; a value of another class under
		// that key makes this cast throw ClassCastException.
		ListContextWrapper<AssetIdentifier> listContextWrapper = (ListContextWrapper<AssetIdentifier>)jobContext.getData().get("assetIds");
		if(listContextWrapper != null)
		{
			List<AssetIdentifier> assetIds = listContextWrapper.getListData();
			if(assetIds != null)
			{
				// A new set replaces the entity's asset links rather than adding to them. Each
				// link carries this job's id, and whether repeated asset ids collapse depends on
				// JobAssetsEntity equality.
				Set<JobAssetsEntity> jobAssetsEntities = new HashSet<JobAssetsEntity>();
				for(AssetIdentifier assetId : assetIds)
				{
					JobAssetsEntity jobAssetEntity = new JobAssetsEntity();
					jobAssetEntity.setJobId(jobEntity.getJobId());
					jobAssetEntity.setAssetId(assetId);
					
					jobAssetsEntities.add(jobAssetEntity);
				}
				jobEntity.setJobAssetsEntities(jobAssetsEntities);
			}
		}
		
		//store the jobEntity with the jobInstanceId that got value now.
		JobStorageManager.getInstance().createOrUpdateJob(jobEntity, request.getStorageContext());

		TaskResult<Long> taskResult = new TaskResult<Long>();
		taskResult.setResultObject(jobRequest.getJobId());
		
		log.trace("<<executeTask()");
		
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("jobRequest", jobRequest);
		super.assertParameterNotNull("jobRequest.getJobId()", jobRequest.getJobId());
	}
}
