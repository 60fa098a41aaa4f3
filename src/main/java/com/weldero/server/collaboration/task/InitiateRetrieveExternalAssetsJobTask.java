/*
 * Starts a background job that retrieves a collaboration workspace's files, and records the
 * workspace as downloading. Request fields are copied into a JobContext data map under string
 * keys; if the request carries no grouped file listing, one is fetched first through
 * RetrieveGroupedWorkspaceFilesTask. The job type comes from a system setting, the job is created
 * and started through CreateAndInitiateJobTask, and its id is stored in a WorkspaceSyncStatus
 * record marked IN_PROGRESS and DOWNLOAD, then returned.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.imprt.AssetTemplate;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.collaboration.GroupedWorkspaceFiles;
import com.weldero.collaboration.RetrieveExternalAssetsRequest;
import com.weldero.collaboration.SyncStatus;
import com.weldero.collaboration.SyncType;
import com.weldero.collaboration.WorkspaceSyncStatus;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobRequest;
import com.weldero.server.job.entity.JobEntity;
import com.weldero.server.job.entity.JobStorageManager;
import com.weldero.server.job.task.CreateAndInitiateJobTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitiateRetrieveExternalAssetsJobTask extends TeamsTask<Long>{

	private static Log log = LogFactory.getLog(InitiateRetrieveExternalAssetsJobTask.class);
	/**
	 * Holds every input; only the request object itself is checked non-null, so its tool,
	 * workspace, task and job ids pass through as given.
	 */
	private RetrieveExternalAssetsRequest retrieveExternalAssetsRequest;
	
	public InitiateRetrieveExternalAssetsJobTask(RetrieveExternalAssetsRequest retrieveExternalAssetsRequest) {
		this.retrieveExternalAssetsRequest = retrieveExternalAssetsRequest;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("retrieveExternalAssetsRequest", retrieveExternalAssetsRequest);
	}

	@Override
	protected TaskResult<Long> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		GroupedWorkspaceFiles groupedWorkspaceFiles = retrieveExternalAssetsRequest.getGroupedWorkspaceFiles();
		
		if(groupedWorkspaceFiles == null){
			// The listing is fetched only when the caller did not supply one, using the request's
			// tool and workspace ids.
			RetrieveGroupedWorkspaceFilesTask groupedWorkspaceFilesTask = new RetrieveGroupedWorkspaceFilesTask(retrieveExternalAssetsRequest.getToolId(), retrieveExternalAssetsRequest.getWorkspaceId(), null);
			TaskResult<GroupedWorkspaceFiles> taskResult = groupedWorkspaceFilesTask.execute(request, session);
			groupedWorkspaceFiles = taskResult.getResultObject();
		}
		
		//Create the job context
		JobContext jobContext = new JobContext();
		// Values are stored under string keys, so any code that reads this context must use the
		// same key names.
		jobContext.getData().put("groupedWorkspaceFiles", groupedWorkspaceFiles);
		if(retrieveExternalAssetsRequest.getAsset() != null){
			// The request's asset serves only as a template: its metadata, security policies and
			// metadata model id are copied into an AssetTemplate, and the asset itself is not put
			// in the context.
			Asset asset = retrieveExternalAssetsRequest.getAsset();
			AssetTemplate assetTemplate = new AssetTemplate();
			assetTemplate.setMetadataCollection(asset.getMetadata());
			assetTemplate.setSecurityPolicies(asset.getSecurityPolicies());
			assetTemplate.setMetadataModelId(asset.getMetadataModelId());
			jobContext.getData().put("assetTemplate", assetTemplate);
		}
		// folderId is added only when set, whereas taskId, toolId, workspaceId and parentJobId
		// below are stored even when null.
		if(retrieveExternalAssetsRequest.getFolderId() != null){
			jobContext.getData().put("folderId", retrieveExternalAssetsRequest.getFolderId());
		}
		jobContext.getData().put("taskId", retrieveExternalAssetsRequest.getTaskId());
		jobContext.getData().put("toolId", retrieveExternalAssetsRequest.getToolId());
		jobContext.getData().put("workspaceId", retrieveExternalAssetsRequest.getWorkspaceId());
		jobContext.getData().put("parentJobId", retrieveExternalAssetsRequest.getJobId());
		jobContext.getData().put("userId", session.getUserId());
		
		String parentJobName = null;
		// The parent job is looked up by the request's job id only to borrow its name; if no
		// entity is found, the name stays null.
		JobEntity jobEntity = JobStorageManager.getInstance().getJobEntity(retrieveExternalAssetsRequest.getJobId(), request.getStorageContext());
		if(jobEntity != null){
			parentJobName = jobEntity.getJobName();
		}
		log.debug("Parent job name - " + parentJobName);
		jobContext.getData().put("parentJobName", parentJobName);
		
		JobRequest jobRequest = new JobRequest();
		// The job type is read from system settings under JOB, CONFIG and DEFAULT_ASSETS_SYNC_JOB,
		// which lets configuration choose which job runs the sync.
		String jobType = SystemSettingTaskHelper.getStringSystemSetting("JOB", "CONFIG", "DEFAULT_ASSETS_SYNC_JOB", "RetrieveExternalAssets");
		log.debug("Launching sync job. Job type - " + jobType);
		// For example, a parent job named Nightly and the type RetrieveExternalAssets give the
		// name "Nightly - RetrieveExternalAssets"; without a parent the name is the type alone.
		if(parentJobName != null){
			jobRequest.setJobName(parentJobName + " - " + jobType);
		}else{
			jobRequest.setJobName(jobType);
		}			
		jobRequest.setJobType(jobType);
		jobRequest.setInitiatorLoginId(session.getLoginName());
		jobRequest.setJobClass(JobClass.COLLABORATION);
		jobRequest.setJobContext(jobContext);
		
		CreateAndInitiateJobTask createAndInitiateJobTask = new CreateAndInitiateJobTask(jobRequest);
		// The status record needs this job id, so the sync status is written only after the job
		// has been created.
		Long jobId = createAndInitiateJobTask.execute(request, session).getResultObject();
		
		//Save the sync status in workspace sync status table
		WorkspaceSyncStatus workspaceSyncStatus = new WorkspaceSyncStatus();
		workspaceSyncStatus.setJobId(jobId);
		workspaceSyncStatus.setWorkspaceId(retrieveExternalAssetsRequest.getWorkspaceId());
		workspaceSyncStatus.setSyncStatus(SyncStatus.IN_PROGRESS);
		workspaceSyncStatus.setSyncType(SyncType.DOWNLOAD);
		AddOrUpdateWorkspaceSyncStatusTask  addOrUpdateWorkspaceSyncStatusTask = new AddOrUpdateWorkspaceSyncStatusTask(workspaceSyncStatus);
		addOrUpdateWorkspaceSyncStatusTask.execute(request, session);
		
		log.debug("<<executeTask()");
		
		TaskResult<Long> taskResult = new TaskResult<Long>();
		taskResult.setResultObject(jobId);
		return taskResult;
	}

}
