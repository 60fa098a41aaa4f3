/*
 * Returns the review status list from CreativeReviewStorageManager for the request's storage
 * context, wrapped in a TaskResult. The task takes no parameters, so validation has nothing to
 * check.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.ReviewStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveReviewStatusesTask extends TeamsTask<List<ReviewStatus>>
{
	private static final Log log						= LogFactory.getLog(RetrieveReviewStatusesTask.class);

	public RetrieveReviewStatusesTask()
	{
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {	}

	@Override
	protected TaskResult<List<ReviewStatus>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>retrievingReviewStatusList");
		// Storage's list is used as returned, without filtering or sorting; a null list becomes a
		// null result object.
		List<ReviewStatus> reviewStatusList = CreativeReviewStorageManager.getInstance().getStatusList(request.getStorageContext());
		
		TaskResult<List<ReviewStatus>> result = new TaskResult<List<ReviewStatus>>();
		
		result.setResultObject(reviewStatusList);
		
		log.debug("<<retrievingReviewStatusList");
		return result;
	}

}
