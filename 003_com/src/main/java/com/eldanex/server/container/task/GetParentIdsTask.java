/*
 * Finds the immediate parents of one node and returns them as asset ids. A permission filter is
 * chosen from the caller's role, and the same filter is used in all three steps. First,
 * UoiToOriginal translates the given id into its original identifier. Next,
 * LinkMatrixStorageManager looks up parents for that original id. Finally, OriginalToUoi
 * translates the parent originals back, and ContainerUtils wraps them as the task result.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.task.TranslateUoisTask.OriginalToUoi;
import com.eldanex.server.container.task.TranslateUoisTask.UoiToOriginal;

import java.util.List;

public class GetParentIdsTask extends TeamsTask<AssetIdentifier[]>{

	/**
	 * Node whose parents are wanted; validateRequestAndParameters rejects a null value.
	 */
	private TeamsIdentifier id;
	
	public GetParentIdsTask(TeamsIdentifier id){
		this.id = id;
	}
	
	@Override
	protected TaskResult<AssetIdentifier[]> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		ChildFilter filter = null;
		// System administrators see every link unfiltered, while other users only get links they
		// may view.
		if(session.isSystemAdministrator()){
			filter = ChildFilter.NONE;
		} else {
			filter  = ChildFilter.PERMISSION_VIEW;
		}
		
		OriginalUoiList originalList = (OriginalUoiList)new UoiToOriginal(new UoiList(id.asTeamsIdList()),filter).execute(request, session).getResultObject();
		// An empty translation means the id is unknown or filtered out for this user, so the task
		// fails instead of querying parents of nothing.
		if(originalList.isEmpty()){
			throw new BaseTeamsException("message.error.container.childre-not-found","Container id not found");
		}
		
		// Only the first original is used, matching the single identifier the translation was
		// built from.
		List<TeamsIdentifier> res = LinkMatrixStorageManager.getInstance().getImmediateParentIds(originalList.get(0),filter,session,request.getStorageContext());
		
		OriginalUoiList list = new OriginalUoiList(res);
		// Parent ids go back through the same filter, so parents hidden from the user can drop out
		// here.
		UoiList result = (UoiList)new OriginalToUoi(list,filter).execute(request, session).getResultObject();
		return ContainerUtils.createTaskResult(result.getAssetIds());
	}

	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		
		 super.assertParameterNotNull("Child id", id);
		 
	}

}
