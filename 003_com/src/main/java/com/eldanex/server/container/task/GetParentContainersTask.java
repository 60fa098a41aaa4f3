/*
 * Resolves the containers that hold a given item. GetParentIdsTask yields the parent ids as an
 * AssetIdentifier array, and GetContainersByIdTask loads them with the stored data load request,
 * dropping null entries and non-containers. The resulting list is wrapped by
 * ContainerUtils.createTaskResult.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.Arrays;
import java.util.List;

public class GetParentContainersTask extends TeamsTask<List<Container>>{

	private TeamsIdentifier id;
	private AssetDataLoadRequest loadRequest;
	
	public GetParentContainersTask(TeamsIdentifier id,AssetDataLoadRequest loadRequest) {
		this.id = id;
		this.loadRequest = loadRequest;
	}

	@Override
	protected TaskResult<List<Container>> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		//get parent ids
		AssetIdentifier [] res = (AssetIdentifier[])new GetParentIdsTask(id).execute(request, session).getResultObject();
		// Arrays.asList wraps the id array without copying it, and the container list follows the
		// array's order.
		List<Container> result = (List<Container>)new GetContainersByIdTask(Arrays.asList(res), loadRequest).execute(request, session).getResultObject();
		return ContainerUtils.createTaskResult(result);
		
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Child id", this.id);
	}

}
