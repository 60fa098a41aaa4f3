/*
 * Counts the link matrices whose parent is the given container. A RootIdentifier goes to storage
 * unchanged, without translation. Any other id is translated from UOI form to its original id and
 * fails with "Container not found" when nothing matches.
 */
package com.eldanex.server.container.integration.tasks;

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
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.container.task.TranslateUoisTask;
import com.eldanex.server.storage.StorageContext;

public class GetMatrixCountForParentTask extends TeamsTask<Long>{
	
	 private TeamsIdentifier id;
	 
	 public GetMatrixCountForParentTask(TeamsIdentifier id) {
		 this.id = id;
	 }
	
	@Override
	protected TaskResult<Long> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException{
		StorageContext context = request.getStorageContext();
		Long result = 0L;
		TeamsIdentifier parentId = null;
		// Root ids skip the translation task entirely and go straight to the storage count.
		if(id instanceof RootIdentifier) {
			parentId = id;
		}
		else {
			NestedTreeUtils.OriginalUoiList originalList = new TranslateUoisTask.UoiToOriginal(new NestedTreeUtils.UoiList(id.asTeamsIdList()), ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();
			if(originalList.isEmpty()) {
				throw new BaseTeamsException("message.error.container.default", "Container not found");
			}
			// Only the first translated id is used as the parent.
			parentId = originalList.get(0);
		}
					
		// The storage manager receives either the root identifier itself or an original id.
		result = LinkMatrixStorageManager.getInstance().getMatrixCountByParentId(parentId, context);

		return ContainerUtils.createTaskResult(result);
	}
	
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Parent container id", id);
	}
}
