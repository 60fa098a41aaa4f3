/*
 * Lists the ids of the containers stored under one container type. It converts the id strings from
 * storage into TeamsIdentifier objects and wraps the list with ContainerUtils.createTaskResult.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerStorageManager;
import com.eldanex.server.container.task.ContainerUtils;

import java.util.ArrayList;
import java.util.List;

public class GetContainersForContainerTypeIdTask extends
	TeamsTask<List<TeamsIdentifier>> {
    private TeamsIdentifier containerTypeId;

    public GetContainersForContainerTypeIdTask(TeamsIdentifier containerTypeId) {
	this.containerTypeId = containerTypeId;
    }

    @Override
    protected TaskResult<List<TeamsIdentifier>> executeTask(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {

	List<TeamsIdentifier> result = new ArrayList<TeamsIdentifier>();
	List<String> containerIds = ContainerStorageManager.getInstance().containersByType(
		containerTypeId, request.getStorageContext());

	// Order follows the storage result; an empty storage list gives an empty result list, not an
	// error.
	for (String containerId : containerIds) {
	    result.add(new TeamsIdentifier(containerId));
	}

	return ContainerUtils.createTaskResult(result);
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {
	// A null type id is rejected here; no other check is made on it.
	super.assertParameterNotNull("containerTypeId", containerTypeId);
    }

}
