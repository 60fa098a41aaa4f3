/*
 * Adds and removes asset links for a single job through JobStorageManager. The two-argument
 * constructor leaves assetIdsToDelete null, so that form only adds. executeTask saves the new
 * links first and then deletes, and skips each step when its list is null or empty. With nothing
 * in either list it only returns an empty result.
 */
package com.weldero.server.job.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.job.entity.JobAssetsEntity;
import com.weldero.server.job.entity.JobStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddOrDeleteJobAssetsTask extends TeamsTask<Void> {

	private static final Log log = LogFactory.getLog(AddOrDeleteJobAssetsTask.class);
	private Long jobId;
	private List<AssetIdentifier> newAssetIds;
	/**
	 * Stays null when the two-argument constructor is used.
	 */
	private List<AssetIdentifier> assetIdsToDelete;

	public AddOrDeleteJobAssetsTask(Long jobId, List<AssetIdentifier> newAssetIds) {
		this.jobId = jobId;
		this.newAssetIds = newAssetIds;
	}

	public AddOrDeleteJobAssetsTask(Long jobId, List<AssetIdentifier> newAssetIds, List<AssetIdentifier> assetIdsToDelete) 
	{
		this.jobId = jobId;
		this.newAssetIds = newAssetIds;
		this.assetIdsToDelete = assetIdsToDelete;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		// Only the job id is required; either asset list may be null.
		super.assertParameterNotNull("jobId", jobId);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		if (newAssetIds != null && newAssetIds.size() > 0) {

			// One JobAssetsEntity per new asset id, all for the same job, saved in a single
			// saveJobAssets call.
			List<JobAssetsEntity> jobAssetsEntities = new ArrayList<JobAssetsEntity>();

			for (AssetIdentifier assetId : newAssetIds) {
				JobAssetsEntity jobAssetsEntity = new JobAssetsEntity();
				jobAssetsEntity.setJobId(jobId);
				jobAssetsEntity.setAssetId(assetId);
				jobAssetsEntities.add(jobAssetsEntity);
			}

			JobStorageManager.getInstance().saveJobAssets(jobAssetsEntities, request.getStorageContext());
			log.debug("Added assets to job. Job id - " + jobId);
		}
		
		// Deletion runs after the save, so an id present in both lists is first saved and then
		// passed to deleteJobAssets.
		if (assetIdsToDelete != null && assetIdsToDelete.size() > 0) {
			// Unlike the add step, deletion takes the job id and the raw asset ids rather than
			// built entities.
			JobStorageManager.getInstance().deleteJobAssets(jobId, assetIdsToDelete, request.getStorageContext());
			log.debug("Deleted assets from job. Job id - " + jobId);
		}

		TaskResult<Void> taskResult = new TaskResult<Void>();
		log.trace("<<executeTask()");
		return taskResult;
	}

}
