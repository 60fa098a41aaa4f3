/*
 * Looks up the ids of container types that match a ContainerConstants.ContainerTypeFilter. The
 * filter is checked for null, then passed with the request's storage context to
 * ContainerTypeStorageManager.getContainerTypeIds. The list that call returns becomes the task
 * result.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerTypeStorageManager;
import com.eldanex.server.container.task.ContainerUtils;

import java.util.ArrayList;
import java.util.List;

public class GetConatinerTypeIdsForFilterTask extends TeamsTask<List<TeamsIdentifier>>
{
	/**
	 * Package-private and set only by the constructor.
	 */
	ContainerConstants.ContainerTypeFilter containerTypeFilter;
	
	public GetConatinerTypeIdsForFilterTask(ContainerConstants.ContainerTypeFilter containerTypeFilter)
	{
		this.containerTypeFilter = containerTypeFilter;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// A null filter is refused here, before any query is made.
		super.assertParameterNotNull("Container type filter ", containerTypeFilter);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{		
		List<TeamsIdentifier> containerTypeIds = new ArrayList<TeamsIdentifier>();
		containerTypeIds = ContainerTypeStorageManager.getInstance().
								getContainerTypeIds(containerTypeFilter, request.getStorageContext());				
		return ContainerUtils.createTaskResult(containerTypeIds);
	}
}
