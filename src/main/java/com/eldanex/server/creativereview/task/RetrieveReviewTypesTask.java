/*
 * Returns the review type list from CreativeReviewStorageManager for the request's storage
 * context, wrapped in a TaskResult. There are no parameters, so the validation step is empty.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.ReviewType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveReviewTypesTask extends TeamsTask<List<ReviewType>>
{
	private static final Log log						= LogFactory.getLog(RetrieveReviewTypesTask.class);

	public RetrieveReviewTypesTask()
	{
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {	}

	@Override
	protected TaskResult<List<ReviewType>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>retrievingReviewTypes");
		// The list is handed back exactly as storage returns it, without filtering or sorting;
		// null from storage becomes a null result object.
		List<ReviewType> reviewTypeList = CreativeReviewStorageManager.getInstance().getReviewTypeList(request.getStorageContext());
		
		TaskResult<List<ReviewType>> result = new TaskResult<List<ReviewType>>();
		
		result.setResultObject(reviewTypeList);
		
		log.debug("<<retrievingReviewTypes");
		return result;
	}

}
