/*
 * Looks up the asset ids recorded against one job activity and returns them as a list. executeTask
 * reads the activity's asset entities through JobStorageManager and copies each entity's asset id
 * in the order storage returns them, keeping duplicates. If storage returns null, the result
 * carries no value; an empty list yields an empty result list.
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

public class RetrieveAssetIdsByActivityIdTask extends TeamsTask<List<AssetIdentifier>> {

	private static final Log	log	= LogFactory.getLog(RetrieveJobsTask.class);

	private Long				activityId;

	/**
	 * 
	 * creates RetrieveAssetIdsByActivityIdTask instance
	 * 
	 * @param activityId
	 */
	public RetrieveAssetIdsByActivityIdTask(final Long activityId) {

		this.activityId = activityId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		// Requires a non-null activityId, which is the only input the storage query below depends
		// on from this task.
		super.assertParameterNotNull("activityId", activityId);
		
	}

	@Override
	protected TaskResult<List<AssetIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.trace(">>executeTask()");

		TaskResult<List<AssetIdentifier>> taskResult = new TaskResult<List<AssetIdentifier>>();
		List<JobAssetsEntity> jobAssetsEntities = null;

		log.debug("Retrieving assets processed in the activity. Activity Id: " + activityId);

		jobAssetsEntities = JobStorageManager.getInstance().getJobAssetsEntities(activityId, null, null, request.getStorageContext());
		
		if (jobAssetsEntities != null) {
			List<AssetIdentifier> assetIdentifiers = new ArrayList<AssetIdentifier>();
			for (JobAssetsEntity jobAssetEntity : jobAssetsEntities) {
				assetIdentifiers.add(jobAssetEntity.getAssetId());
			}
			// Left unset when storage gave null, so callers must handle a null result object as
			// well as an empty list.
			taskResult.setResultObject(assetIdentifiers);
		}

		log.trace("<<executeTask()");

		return taskResult;
	}
}
