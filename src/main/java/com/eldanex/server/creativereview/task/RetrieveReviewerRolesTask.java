/*
 * Returns the reviewer role list from CreativeReviewStorageManager for the request's storage
 * context, wrapped in a TaskResult. The task has no parameters, so validation performs no checks.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.ReviewerRole;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveReviewerRolesTask extends TeamsTask<List<ReviewerRole>>
{
	private static final Log log						= LogFactory.getLog(RetrieveReviewerRolesTask.class);

	public RetrieveReviewerRolesTask()
	{
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {	}

	@Override
	protected TaskResult<List<ReviewerRole>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>retrievingReviewerRoles");
		// Storage's list is returned unchanged, without filtering or sorting; a null list from
		// storage becomes a null result object.
		List<ReviewerRole> reviewerRoleList = CreativeReviewStorageManager.getInstance().getReviewerRoleList(request.getStorageContext());
		
		TaskResult<List<ReviewerRole>> result = new TaskResult<List<ReviewerRole>>();
		
		result.setResultObject(reviewerRoleList);
		
		log.debug("<<retrievingReviewerRoles");
		return result;
	}

}
