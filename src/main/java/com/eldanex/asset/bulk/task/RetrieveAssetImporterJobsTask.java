/*
 * Returns every asset importer job held by the storage manager as one list, without parameters or
 * filtering.
 */
package com.eldanex.asset.bulk.task;

import com.eldanex.asset.bulk.entity.AssetImporterJobsStorageManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.asset.AssetImporterJob;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAssetImporterJobsTask extends TeamsTask<List<AssetImporterJob>> {

	private final static Log log = LogFactory.getLog(RetrieveAssetImporterJobsTask.class);

	public RetrieveAssetImporterJobsTask(){

	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	}

	@Override
	protected TaskResult<List<AssetImporterJob>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>RetrieveAssetImporterJobsTask");

		// The list is passed on exactly as the storage manager returns it.
		List<AssetImporterJob> jobs = AssetImporterJobsStorageManager.getInstance().retrieveAssetImporterJobs(request.getStorageContext());

		TaskResult<List<AssetImporterJob>> result = new TaskResult<List<AssetImporterJob>>();
		result.setResultObject(jobs);
		log.trace("<<RetrieveAssetImporterJobsTask");
		return result;
	}

}
