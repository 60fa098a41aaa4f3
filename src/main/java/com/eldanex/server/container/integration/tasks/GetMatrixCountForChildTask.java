/*
 * Counts the link matrices whose child is the given container. The id is first translated from UOI
 * form to its original id through TranslateUoisTask, and the count is then read from
 * LinkMatrixStorageManager using the request's storage context. If the id translates to nothing, a
 * "Container not found" error is raised.
 */
package com.eldanex.server.container.integration.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.container.task.TranslateUoisTask;
import com.eldanex.server.storage.StorageContext;

public class GetMatrixCountForChildTask extends TeamsTask<Long> {
	
	 private TeamsIdentifier id;
	 
	 public GetMatrixCountForChildTask(TeamsIdentifier id) {
		 this.id = id;
	 }
	
	@Override
	protected TaskResult<Long> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		StorageContext context = request.getStorageContext();
		Long result = 0L;
		NestedTreeUtils.OriginalUoiList originalList = new TranslateUoisTask.UoiToOriginal(new NestedTreeUtils.UoiList(id.asTeamsIdList()),ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();
		// An empty translation means the id names no known container, so no count is attempted.
		if(originalList.isEmpty()) {
			throw new BaseTeamsException("message.error.container.default", "Container not found");
		}
				
		// Only the first translated id is counted.
		result = LinkMatrixStorageManager.getInstance().getMatrixCountByChildId(originalList.get(0), context);
		
		return ContainerUtils.createTaskResult(result);
	}
	
	/**
	 * Rejects a null id.
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Parent container id", id);
	}

}
