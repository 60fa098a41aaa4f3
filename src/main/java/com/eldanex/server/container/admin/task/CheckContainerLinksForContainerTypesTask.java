/*
 * Answers whether a containment relation exists between a parent type and a child type. It passes
 * both ids and the request's storage context to ContainerTypeStorageManager and wraps the boolean
 * it returns. It extends TeamsTask directly rather than SysadminOnlyTask.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerTypeStorageManager;
import com.eldanex.server.container.task.ContainerUtils;

public class CheckContainerLinksForContainerTypesTask extends TeamsTask<Boolean>
{
	private TeamsIdentifier parentTypeId;
	private TeamsIdentifier childTypeId;
	
	public CheckContainerLinksForContainerTypesTask(TeamsIdentifier parentTypeId, TeamsIdentifier childTypeId) 
	{
		this.parentTypeId = parentTypeId;
		this.childTypeId = childTypeId;
	}
	
	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		boolean isLinkExisted = false;
    	isLinkExisted = ContainerTypeStorageManager.getInstance().
    							isRelationExistingForContainer(parentTypeId, childTypeId, request.getStorageContext());
		return ContainerUtils.createTaskResult(isLinkExisted);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Both ids must be non-null, so the storage query is never asked about a missing side.
		super.assertParameterNotNull("parentTypeId", parentTypeId);
        super.assertParameterNotNull("childTypeId", childTypeId);
	}

}
