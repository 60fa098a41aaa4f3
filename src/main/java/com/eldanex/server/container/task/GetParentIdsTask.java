/*
 * Finds the ids of the immediate parents of one id. It picks a child filter based on whether the
 * session is a system administrator, then translates the id with TranslateUoisTask.UoiToOriginal.
 * It asks LinkMatrixStorageManager for the parents of the first translated entry. Non-root parents
 * are rebuilt as AssetIdentifier, while root parents are kept only when loadRootFolders is set.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A task that finds the ids of the immediate parent containers of a
 * specified starting container. The initial starting container is NOT included
 * in the returned ids.
 * 
 */
public class GetParentIdsTask extends TeamsTask<AssetIdentifier[]> 
{
	private TeamsIdentifier id;
	private boolean loadRootFolders=false;
	
	public GetParentIdsTask(TeamsIdentifier id) 
	{
		this.id = id;
	}
	
	public GetParentIdsTask(TeamsIdentifier id, boolean loadRootFolders) 
	{
		this.id = id;
		this.loadRootFolders=loadRootFolders;
	}	

	@Override
	protected TaskResult<AssetIdentifier[]> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		ContainerConstants.ChildFilter filter = null;
		// The same filter governs both the id translation and the parent lookup, so a
		// non-administrator sees only parents allowed under PARENT_PERMISSION_VIEW.
		if(session.isSystemAdministrator())
		{
			filter = ContainerConstants.ChildFilter.NONE;
		}
		else
		{
			filter = ContainerConstants.ChildFilter.PARENT_PERMISSION_VIEW;
		}
		
		NestedTreeUtils.OriginalUoiList originalList = new TranslateUoisTask.UoiToOriginal(new NestedTreeUtils.UoiList(id.asTeamsIdList()), filter).execute(request, session).getResultObject();
		// An empty translation, whether from an unknown id or one filtered out, fails the task
		// instead of returning no parents.
		if(originalList.isEmpty())
		{
			throw new BaseTeamsException("message.error.container.childre-not-found", "Container id not found");
		}
		// Only the first translated entry is used, even if translation yields several.
		List<TeamsIdentifier> res = LinkMatrixStorageManager.getInstance().getImmediateParentIds(originalList.get(0), filter, session, request.getStorageContext());
		TaskResult<AssetIdentifier[]> result = new TaskResult<AssetIdentifier[]>();
		
		List<AssetIdentifier> idsResult=new ArrayList<AssetIdentifier>();
		for(int i=0; i<res.size(); i++)
		{
			// A non-root id is rebuilt from its string form; a root id is kept as the same object,
			// or dropped. For example, parents [root, f1] with loadRootFolders false give [f1].
			if(!(res.get(i) instanceof RootIdentifier))
			{
				idsResult.add(new AssetIdentifier(res.get(i).asString()));
			}
			else if(loadRootFolders)
			{
				idsResult.add((RootIdentifier)res.get(i));
			}
		}
		// When no parent qualifies, the result is an empty array, not null.
		result.setResultObject(idsResult.toArray(new AssetIdentifier[0]));
		
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		super.assertParameterNotNull("Child id", id);
	}
}
