package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Updates status of all review jobs in a specified list to
 *  "In Progress".  
 *  
 */
public class StartReviewJobListTask 
extends TeamsTask<List<ReviewJobStateChangeResult>> {

	private static final Log log = LogFactory.getLog(StartReviewJobListTask.class);

	private List<TeamsIdentifier> _reviewJobIdList;

	/**
	 * Updates status of all review jobs in list to 
	 *  In Progress.
	 * <br><br>
	 * Will send event notification unless event sending
	 * is suppressed on the task request.
	 * 
	 * @param reviewJobIdList list of review job ids to be updated
	 */
	public StartReviewJobListTask(List<TeamsIdentifier> reviewJobIdList) {
		_reviewJobIdList = reviewJobIdList;
	}

	@Override
	protected 
	TaskResult<List<ReviewJobStateChangeResult>> executeTask(TaskRequest request, SecuritySession session) 
	throws BaseTeamsException 
	{
		log.trace(">>>executeTask");

		// execute start review job task for each review job id
		List<ReviewJobStateChangeResult> resultList = new ArrayList<ReviewJobStateChangeResult>();

		// Each job is started in turn with the same request and session. A failed state check adds
		// a FAILURE result and goes on, but an exception stops the loop, and jobs already started
		// stay started.
		for (TeamsIdentifier reviewJobId : _reviewJobIdList) {

			TaskResult<ReviewJobStateChangeResult> startResult = new StartReviewJobTask(reviewJobId).execute(request, session);
			ReviewJobStateChangeResult result = startResult.getResultObject();
			// The results come back in the same order as the input ids, one per id, duplicates
			// included.
			resultList.add(result);
		}

		// build result  object
		TaskResult<List<ReviewJobStateChangeResult>> taskResult = new TaskResult<List<ReviewJobStateChangeResult>>();
		taskResult.setResultObject(resultList);

		log.trace("<<<executeTask");
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) 
	throws BaseTeamsException 
	{
		// A null or empty list is rejected before executeTask, so the loop always has at least one
		// id.
		super.assertListNotEmpty("reviewJobIdList", _reviewJobIdList);
	}
}
