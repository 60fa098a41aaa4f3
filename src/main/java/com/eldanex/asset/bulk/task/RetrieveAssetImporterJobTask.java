/*
 * Loads one asset importer job by id and returns it in the task result. When no stored entity is
 * found, the result is returned with no object set, so callers must check for null.
 */
package com.eldanex.asset.bulk.task;

import com.eldanex.asset.bulk.entity.AssetImporterJobEntity;
import com.eldanex.asset.bulk.entity.AssetImporterJobsStorageManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.asset.AssetImporterJob;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAssetImporterJobTask extends TeamsTask<AssetImporterJob> {

	private final static Log log = LogFactory.getLog(RetrieveAssetImporterJobTask.class);

	private String jobId;

	/**
	 * The id is the only input, and validation rejects a blank one before execution.
	 */
	public RetrieveAssetImporterJobTask(String jobId){
		this.jobId = jobId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameter("Job Id", StringUtils.isNotBlank(jobId), "Job Id can't be blank");
	}

	@Override
	protected TaskResult<AssetImporterJob> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>RetrieveAssetImporterJobTask");

		AssetImporterJobEntity jobEntity = AssetImporterJobsStorageManager.getInstance().retrieveAssetImporterJob(jobId, request
				.getStorageContext());

		TaskResult<AssetImporterJob> result = new TaskResult<AssetImporterJob>();
		// A missing entity leaves the result object unset rather than raising an error.
		if(jobEntity != null){
			result.setResultObject(jobEntity.getAssetImporterJob());
		}

		log.trace("<<RetrieveAssetImporterJobTask");
		return result;
	}

}
