/*
 * Retrieves the assets contained for one container type. The type id, which must be non-null, goes
 * with the request's storage context to ContainerTypeStorageManager.getContainedAssetsTask. The
 * list returned is wrapped as the task result without further filtering.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerTypeStorageManager;
import com.eldanex.server.container.task.ContainerUtils;

import java.util.List;

public class GetContainedAssetsTask extends TeamsTask<List<Asset>>
{
	private TeamsIdentifier containerTypeId;
	
	public GetContainedAssetsTask(TeamsIdentifier containerTypeId) 
	{
		this.containerTypeId = containerTypeId;
	}
	
	@Override
	protected TaskResult<List<Asset>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		List<Asset> containedAssets = ContainerTypeStorageManager.getInstance().
							getContainedAssetsTask(containerTypeId, request.getStorageContext());
		return ContainerUtils.createTaskResult(containedAssets);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		// Only the id is checked; the session is not consulted.
		super.assertParameterNotNull("containerTypeId", containerTypeId);
        
	}

}
