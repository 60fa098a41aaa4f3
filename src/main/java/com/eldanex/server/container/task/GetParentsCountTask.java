/*
 * Counts the immediate parents of one node in the link matrix, after translating its id under a
 * filter chosen by whether the session belongs to a system administrator. An id that does not
 * translate raises an error rather than giving a count of zero.
 */
package com.eldanex.server.container.task;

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
import com.eldanex.server.container.task.TranslateUoisTask.UoiToOriginal;

public class GetParentsCountTask extends TeamsTask<Long>{

	private TeamsIdentifier id;
	
	public GetParentsCountTask(TeamsIdentifier id){
		this.id = id;
	}
	
	@Override
	protected TaskResult<Long> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// The same filter is used to translate the id and to count, so administrators meet no
		// permission restriction in either step.
		ChildFilter filter = session.isSystemAdministrator() ? ChildFilter.NONE : ChildFilter.PERMISSION_VIEW;
		OriginalUoiList originalList = new UoiToOriginal(new UoiList(id.asTeamsIdList()),filter).execute(request, session).getResultObject();
		// An empty translation means the id is not found or not visible; the link matrix is keyed by
		// original ids, so the count is asked for with the translated id.
		if(originalList.isEmpty()){
			throw new BaseTeamsException("message.error.container.childre-not-found","Container id not found");
		}
		
		// Only the first translated id is counted, since the list was built from the single
		// requested id.
		long count = LinkMatrixStorageManager.getInstance().getImmediateParentCount(originalList.get(0),filter,session,request.getStorageContext());
		
		return ContainerUtils.createTaskResult(Long.valueOf(count));
	}

	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		
		 super.assertParameterNotNull("Child id", id);
		 
	}


}
