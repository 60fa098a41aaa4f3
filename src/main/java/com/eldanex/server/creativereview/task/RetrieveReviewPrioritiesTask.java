/*
 * Returns the review priority list from CreativeReviewStorageManager for the request's storage
 * context, wrapped in a TaskResult. The task takes no parameters, so its validation step does
 * nothing.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.ReviewPriority;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveReviewPrioritiesTask extends TeamsTask<List<ReviewPriority>>
{
	private static final Log log						= LogFactory.getLog(RetrieveReviewPrioritiesTask.class);

	public RetrieveReviewPrioritiesTask()
	{
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {	}

	@Override
	protected TaskResult<List<ReviewPriority>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>retrieveReviewPrioritiesList");
		// The list is passed through exactly as storage returns it, with no filtering or sorting;
		// a null from storage becomes a null result object.
		List<ReviewPriority> reviewPriorityList = CreativeReviewStorageManager.getInstance().getPriorityList(request.getStorageContext());
		
		TaskResult<List<ReviewPriority>> result = new TaskResult<List<ReviewPriority>>();
		
		result.setResultObject(reviewPriorityList);
		
		log.debug("<<retrieveReviewPrioritiesList");
		return result;
	}

}
