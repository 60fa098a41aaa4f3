/*
 * Removes the job-asset links for a list of asset identifiers by passing the whole list to
 * JobStorageManager in one call, inside the request's storage context. Validation rejects only a
 * null list, and the result carries no value.
 */
package com.weldero.server.job.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.job.entity.JobStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteJobAssetsTask extends TeamsTask<Void>
{
	private static final Log log = LogFactory.getLog(DeleteJobAssetsTask.class);
	private List<AssetIdentifier> assetIds;
	
	public DeleteJobAssetsTask(List<AssetIdentifier> assetIds)
	{
		this.assetIds = assetIds;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// An empty list passes validation; how it is handled is left to deleteJobAssets.
		super.assertParameterNotNull("assetIds", assetIds);		
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		// The list is handed over as given, without copying or removing duplicates.
		JobStorageManager.getInstance().deleteJobAssets(assetIds, request.getStorageContext());
		
		TaskResult<Void> taskResult = new TaskResult<Void>();
		
		log.trace("<<executeTask()");
		
		return taskResult;
	}
}
