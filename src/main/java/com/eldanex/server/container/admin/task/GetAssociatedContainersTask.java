/*
 * Fetches the containers associated with one container type. It hands the type id and the
 * request's storage context to ContainerTypeStorageManager and wraps the returned list in a task
 * result. The id must be non-null; no other checks are made here.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerTypeStorageManager;
import com.eldanex.server.container.task.ContainerUtils;

import java.util.List;

public class GetAssociatedContainersTask extends TeamsTask<List<Container>>
{
	private TeamsIdentifier containerTypeId;
	
	public GetAssociatedContainersTask(TeamsIdentifier containerTypeId) 
	{
		this.containerTypeId = containerTypeId;
	}
	
	@Override
	protected TaskResult<List<Container>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		// Whatever list the storage manager returns, an empty one included, becomes the task
		// result as it is.
		List<Container> containers = ContainerTypeStorageManager.getInstance().
							getAssociatedContainersForContainerType(containerTypeId, request.getStorageContext());
		return ContainerUtils.createTaskResult(containers);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("containerTypeId", containerTypeId);
        
	}

}
