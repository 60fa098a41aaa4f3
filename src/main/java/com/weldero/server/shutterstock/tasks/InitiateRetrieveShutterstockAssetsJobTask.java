/*
 * Turns a RetrieveShutterstockAssetsRequest into a job and starts it, returning the job id instead
 * of fetching assets itself. executeTask fills a JobContext data map from the request and the
 * caller's session. It then builds a JobRequest of class SHUTTERSTOCK, whose type comes from a
 * system setting, and runs CreateAndInitiateJobTask within the same request.
 */
package com.weldero.server.shutterstock.tasks;

import com.eldanex.asset.Asset;
import com.eldanex.asset.imprt.AssetTemplate;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobRequest;
import com.weldero.mediamanager.shutterstock.RetrieveShutterstockAssetsRequest;
import com.weldero.server.job.task.CreateAndInitiateJobTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitiateRetrieveShutterstockAssetsJobTask extends TeamsTask<Long> {
	private static Log log = LogFactory.getLog(InitiateRetrieveShutterstockAssetsJobTask.class);

	private RetrieveShutterstockAssetsRequest retrieveShutterstockAssetsRequest;

	public InitiateRetrieveShutterstockAssetsJobTask(RetrieveShutterstockAssetsRequest retrieveShutterstockAssetsRequest) {
		this.retrieveShutterstockAssetsRequest = retrieveShutterstockAssetsRequest;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("retrieveShutterstockAssetsRequest", retrieveShutterstockAssetsRequest);
	}

	@Override
	protected TaskResult<Long> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		JobContext jobContext = new JobContext();
		
		// When an asset is supplied, only its metadata, security policies and metadata model id
		// are copied into an AssetTemplate; the rest of the asset is not passed on.
		if(retrieveShutterstockAssetsRequest.getAsset()!=null) {
			Asset asset = retrieveShutterstockAssetsRequest.getAsset();
			AssetTemplate assetTemplate = new AssetTemplate();
			assetTemplate.setMetadataCollection(asset.getMetadata());
			assetTemplate.setSecurityPolicies(asset.getSecurityPolicies());
			assetTemplate.setMetadataModelId(asset.getMetadataModelId());
			jobContext.getData().put("assetTemplate", assetTemplate);
		}
		
		if(retrieveShutterstockAssetsRequest.getFolderId()!=null) {
			jobContext.getData().put("folderId", retrieveShutterstockAssetsRequest.getFolderId());
		}
		// File info and the caller's user id are always put in the map, even if the file info is
		// null. folderId and assetTemplate are present only when supplied, so those keys may be
		// missing from the context.
		jobContext.getData().put("shutterstockFileInfo", retrieveShutterstockAssetsRequest.getFileInfo());
		jobContext.getData().put("userId", session.getUserId());
		
		JobRequest jobRequest = new JobRequest();
		// The job type is read from the JOB, CONFIG, DEFAULT_SHUTTERSTOCK_IMPORT_JOB setting, with
		// RetrieveShutterstockAssets also passed to the lookup. The result is used as both the job
		// name and the job type.
		String jobType = SystemSettingTaskHelper.getStringSystemSetting("JOB", "CONFIG", "DEFAULT_SHUTTERSTOCK_IMPORT_JOB", "RetrieveShutterstockAssets");
		log.debug("Launching Retrieve Shutterstock Asset job. Job type - " + jobType);

		jobRequest.setJobName(jobType);
		jobRequest.setJobType(jobType);
		jobRequest.setInitiatorLoginId(session.getLoginName());
		jobRequest.setJobClass(JobClass.SHUTTERSTOCK);
		jobRequest.setJobContext(jobContext);

		CreateAndInitiateJobTask createAndInitiateJobTask = new CreateAndInitiateJobTask(jobRequest);
		Long jobId = createAndInitiateJobTask.execute(request, session).getResultObject();

		log.debug("<<executeTask()");

		TaskResult<Long> taskResult = new TaskResult<Long>();
		taskResult.setResultObject(jobId);

		return taskResult;
	}
}
