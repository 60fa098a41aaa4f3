/*
 * Loads the Container objects for the immediate parents of one id. GetParentIdsTask finds the
 * parent ids, and GetContainersByIdTask loads them using loadRequest. When loadRootFolders is set,
 * each RootIdentifier among those ids is turned into a root container through NestedTreeUtils and
 * appended.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.Arrays;
import java.util.List;

/**
 * A task that finds the immediate parent containers of a specified starting container.  
 * The initial starting container is NOT included in the returned containers. 
 **/
public class GetParentContainersTask extends TeamsTask<List<Container>> 
{
	private TeamsIdentifier id;
	
	private AssetDataLoadRequest loadRequest;
	
	/**
	 * Forwarded to GetParentIdsTask, which returns root parent ids only when this is true.
	 */
	private boolean loadRootFolders=false;
	
	public GetParentContainersTask(TeamsIdentifier id, AssetDataLoadRequest loadRequest)
	{
		this.id = id;		
		this.loadRequest = loadRequest;
	}
	
	public GetParentContainersTask(TeamsIdentifier id, AssetDataLoadRequest loadRequest, boolean rootFolders)
	{
		this.id = id;		
		this.loadRequest = loadRequest;
		this.loadRootFolders = rootFolders;
	}

	@Override
	protected TaskResult<List<Container>> executeTask(TaskRequest req, SecuritySession session) throws BaseTeamsException 
	{ 
		// get all parent ids 
		AssetIdentifier[] res = new GetParentIdsTask(id,loadRootFolders).execute(req, session).getResultObject();
		
		// get containers
		List<Container> result =   new GetContainersByIdTask(Arrays.asList(res),loadRequest).execute(req, session).getResultObject();
		// Root containers are appended after those returned by GetContainersByIdTask, so they come
		// at the end of the list.
		if(loadRootFolders)
		{
			// get all root containers
			for(AssetIdentifier assetId:res)
				if(assetId instanceof RootIdentifier) 
					result.add(NestedTreeUtils.getRootContainer((RootIdentifier)assetId, session));
		}	
		
		return ContainerUtils.createTaskResult(result);
	}
	
	
	@Override
	protected void validateRequestAndParameters(TaskRequest req, SecuritySession session) throws BaseTeamsException 
	{
		super.assertParameterNotNull("Child id", id);
	}
}
