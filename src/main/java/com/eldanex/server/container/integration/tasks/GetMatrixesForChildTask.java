/*
 * Lists the link matrices in which the given container appears as the child. The id is translated
 * to its original form, and links for both assets and containers are read through
 * LinkMatrixStorageManager with the caller's session. ContainerUtils then converts the stored
 * entities to LinkMatrix transfer objects. If the id translates to nothing, "Container not found"
 * is raised.
 */
package com.eldanex.server.container.integration.tasks;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.container.task.TranslateUoisTask;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

public class GetMatrixesForChildTask extends TeamsTask<List<LinkMatrix>>{
	 private TeamsIdentifier id;
	 
	 public GetMatrixesForChildTask(TeamsIdentifier id) {
		 this.id = id;
	 }

	@SuppressWarnings("unchecked")
	@Override
	protected TaskResult<List<LinkMatrix>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		StorageContext context = request.getStorageContext();
		NestedTreeUtils.OriginalUoiList originalList = new TranslateUoisTask.UoiToOriginal(new NestedTreeUtils.UoiList(id.asTeamsIdList()),ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();
		if(originalList.isEmpty()) {
			throw new BaseTeamsException("message.error.container.default", "Container not found");
		}
	
		// Unlike the parent-side tasks, the whole translated list is passed rather than its first
		// entry, and the SecuritySession goes to storage as well.
		List<LinkMatrixEntity> links = LinkMatrixStorageManager.getInstance().getLinksForChildIds(originalList, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, session, context);
		
		List<LinkMatrix> result = ContainerUtils.extractTransferObjects(links);
		
		return ContainerUtils.createTaskResult(result);
	}
	
	/**
	 * Performs no parameter checks, so a null id is not caught here.
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}

}
