/*
 * Fetches the assign-task status list from the review job storage manager singleton, using the
 * request's storage context, and returns it wrapped in a TaskResult; the task has no constructor
 * parameters of its own.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reviewjob.ReviewJobTaskUserStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetAllAssignTaskStatusesTask extends TeamsTask<List<ReviewJobTaskUserStatus> > {
	private static final Log log = LogFactory.getLog(GetAllAssignTaskStatusesTask.class);

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

	@Override
	protected TaskResult<List<ReviewJobTaskUserStatus> > executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
		// The list is scoped by the storage context carried on the request and is placed into the
		// result as returned, with no filtering applied here.
		List<ReviewJobTaskUserStatus> taskStatusList = ReviewJobStorageManager.getInstance().getAssignTaskStatusList(request.getStorageContext());

		TaskResult<List<ReviewJobTaskUserStatus> > result = new TaskResult <List<ReviewJobTaskUserStatus> >();
		result.setResultObject(taskStatusList);
		log.debug("<<executeTask()");
		return result;
	}
}
