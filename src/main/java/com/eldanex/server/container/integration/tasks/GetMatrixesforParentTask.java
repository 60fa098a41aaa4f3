/*
 * Pages through the links whose parent is the given container. The id is translated from UOI form
 * to its original id, raising "Container not found" when nothing matches. The first original id is
 * then passed with start and count to LinkMatrixStorageManager, covering both assets and
 * containers. ContainerUtils converts the stored entities to LinkMatrix transfer objects.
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

public class GetMatrixesforParentTask extends TeamsTask<List<LinkMatrix>>{
	
	 private TeamsIdentifier id;
	 
	 /**
	  * Offset of the first link to return, passed unchanged to storage.
	  */
	 private int start;
	 
	 /**
	  * Number of links requested from storage for one page.
	  */
	 private int count;
	 
	 public GetMatrixesforParentTask(TeamsIdentifier id, int start, int count) {
		 this.id = id;
		 this.start = start;
		 this.count = count;
	 }
	
	@SuppressWarnings("unchecked")
	@Override
	protected TaskResult<List<LinkMatrix>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		NestedTreeUtils.OriginalUoiList originalList = new TranslateUoisTask.UoiToOriginal(new NestedTreeUtils.UoiList(id.asTeamsIdList()),ContainerConstants.ChildFilter.NONE).execute(request, session).getResultObject();
		if(originalList.isEmpty()) {
			throw new BaseTeamsException("message.error.container.default", "Container not found");
		}
		// Only the first translated id is used as the parent.
		TeamsIdentifier originalUoi = originalList.get(0);
		
		StorageContext context = request.getStorageContext();
		// The list holds the parent's child links for the requested page.
		List<LinkMatrixEntity> containersByChildId = LinkMatrixStorageManager.getInstance().getChildLinksForParentIds(originalUoi, start , count, ContainerConstants.ChildType.ASSETS_AND_CONTAINERS, context);
		List<LinkMatrix> result = ContainerUtils.extractTransferObjects(containersByChildId);
		return ContainerUtils.createTaskResult(result);
	}

	/**
	 * Only id is checked; start and count reach storage without range checks.
	 */
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException{
		super.assertParameterNotNull("Parent container id", id);
	}
}
