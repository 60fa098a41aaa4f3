/*
 * Creates and starts a job only if its type appears in the comma-separated
 * JOB/CONFIG/JOBS_ALLOWED_TO_USERS system setting. It saves a new job entity to obtain a job id
 * and makes sure the context exists and holds the initiator's user id. When the request has no
 * context persistent type, it picks one from settings, then hands the request to the job plugin
 * service to start the job. The returned instance id and any asset ids in the context are written
 * onto the same entity, which is saved a second time, and the job id is returned.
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
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * The task for creating a job and initiating it, if the job type is allowed to users
 * </pre>
 * 
 */
public class CreateAndInitiateJobTask extends TeamsTask<Long> {

	private static final Log log = LogFactory.getLog(CreateAndInitiateJobTask.class);
	
	/**
	 * The request is changed here: name, id, context and persistent type are filled in before it
	 * goes to the job plugin service.
	 */
	private JobRequest jobRequest;
	
	public CreateAndInitiateJobTask(JobRequest jobRequest){
		this.jobRequest = jobRequest;
	}
	
	@Override
	protected TaskResult<Long> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
		log.trace(">>executeTask()");
		
		String jobType = jobRequest.getJobType();
		
		if(jobType == null){
			throw  new BaseTeamsException(ErrorCode.JOBS.JOB_INITIATE_FAILED,
					"Job type should not be null in the job request.");
		}
		
		log.debug("Job Type: " + jobType);
		
		String jobTypeStr = SystemSettingTaskHelper
				.getSystemSetting(
						"JOB",
						"CONFIG",
						"JOBS_ALLOWED_TO_USERS");
		
		// A missing setting leaves the list null, and then every job type is rejected.
		List<String> jobTypes = null;
		if(jobTypeStr != null){
			jobTypes = Arrays.asList(StringUtils.split(jobTypeStr, ","));
		}
		
		// Matching is exact and case-sensitive against the split tokens, and whitespace is not
		// trimmed. Example: with the setting "Export, Import", the token is " Import", so the type
		// "Import" is refused.
		if(jobTypes != null
				&& jobTypes.contains(jobType)){
			String jobName = jobRequest.getJobName();
			if(jobName == null){
				jobName = jobType;
				jobRequest.setJobName(jobName);
			}
			JobEntity jobEntity = null;
			jobEntity = new JobEntity();
			jobEntity.setCreateTime(new Date());
			jobEntity.setUserId((session.getUserId() != null) ? session.getUserId().asString() : null);
			jobEntity.setJobClass(jobRequest.getJobClass());
			jobEntity.setJobName(jobRequest.getJobName());
			jobEntity.setJobType(jobType);
			// The first save produces the job id, which must be on the request before the job is
			// started.
			Long jobId = JobStorageManager.getInstance().createOrUpdateJob(jobEntity, request.getStorageContext());
			
			jobRequest.setJobId(jobId);
			JobContext jobContext = jobRequest.getJobContext();
			if(jobContext == null){
				jobContext = new JobContext();
			}
			
			jobContext.getData().put("initiatorUserId", session.getUserId().asString());
			jobRequest.setJobContext(jobContext);
			
			// A persistent type already on the request is kept. Otherwise the setting decides,
			// case-insensitively: "file" gives FILE, and DATABASE or any other value gives
			// DATABASE.
			if(jobRequest.getContextPersistentType() == null){
				String persistentType = SystemSettingTaskHelper
						.getStringSystemSetting(
								"JOB",
								"CONFIG",
								"JOB_CONTEXT_PERSISTENT_TYPE",
								ContextPersistentType.DATABASE.name());
				if(ContextPersistentType.DATABASE.name().equalsIgnoreCase(persistentType)){
					jobRequest.setContextPersistentType(ContextPersistentType.DATABASE);
					
				}else if(ContextPersistentType.FILE.name().equalsIgnoreCase(persistentType)){
					jobRequest.setContextPersistentType(ContextPersistentType.FILE);
				}else{
					jobRequest.setContextPersistentType(ContextPersistentType.DATABASE);
				}
			}
			
			JobPluginService jobService = JobFactory.getInstance().getJobService();
			
			// The job id, context with initiatorUserId, and persistent type must all be set before
			// this call, since it receives only the request.
			Long jobInstanceId = jobService.initiateJob(jobRequest);
			log.debug("Job instance id: " + jobInstanceId);
			
			@SuppressWarnings("rawtypes")
			ListContextWrapper<AssetIdentifier> listContextWrapper = (ListContextWrapper)jobContext.getData().get("assetIds");
			
			if(listContextWrapper != null) {
				List<AssetIdentifier> assetIds = listContextWrapper.getListData();
				
				if(assetIds != null) {
					Set<JobAssetsEntity> jobAssetsEntities = new HashSet<JobAssetsEntity>();
					
					for(AssetIdentifier assetId : assetIds) {
						JobAssetsEntity jobAssetEntity = new JobAssetsEntity();
						jobAssetEntity.setJobId(jobEntity.getJobId());
						jobAssetEntity.setAssetId(assetId);
						jobAssetsEntities.add(jobAssetEntity);
					}
					
					jobEntity.setJobAssetsEntities(jobAssetsEntities);
				}
			}
			
			jobEntity.setJobInstanceId(jobInstanceId);
			// The second save stores the instance id and the job-asset rows built above on the
			// same entity saved earlier.
			JobStorageManager.getInstance().createOrUpdateJob(jobEntity, request.getStorageContext());
			
			TaskResult<Long> taskResult = new TaskResult<Long>();
			taskResult.setResultObject(jobId);
			log.trace("<<executeTask()");
			return taskResult;
		}else{
			
			// Types that are not on the allowed list, or all types when the setting is missing,
			// fail with the same error code as a null type.
			throw  new BaseTeamsException(ErrorCode.JOBS.JOB_INITIATE_FAILED,
					"You do not hava an access to this job. Job Type: " + jobType);
		}	
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		super.assertParameterNotNull("jobRequest", jobRequest);
	}
}
