/*
 * Returns the root containers for one container type as loaded by ContainerTypeStorageManager,
 * passing the list through ContainerUtils.createTaskResult. The only check is that the type id is
 * not null.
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

public class GetRootContainersForContainerTypeTask extends TeamsTask<List<Container>> {
    private TeamsIdentifier containerTypeId;

    public GetRootContainersForContainerTypeTask(TeamsIdentifier containerTypeId) {
	super();
	this.containerTypeId = containerTypeId;
    }

    @Override
    protected TaskResult<List<Container>> executeTask(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {
	// The list comes straight from storage with no filtering or conversion, so its order and
	// contents are whatever the storage manager returns.
	List<Container> containerTypes = ContainerTypeStorageManager.getInstance()
		.getRootContainerForContainerType(containerTypeId,
			request.getStorageContext());
	return ContainerUtils.createTaskResult(containerTypes);
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {
	super.assertParameterNotNull("containerTypeId", containerTypeId);
    }

}
