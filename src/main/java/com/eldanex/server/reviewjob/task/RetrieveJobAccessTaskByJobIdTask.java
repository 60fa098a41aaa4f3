package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task retrieves the job access ReviewJobTask of a review job
 * for the current session's user.
 * 
  */
public class RetrieveJobAccessTaskByJobIdTask extends
		ReviewJobBaseTask<ReviewJobTask> {
	/** Logger. */
	private static final Log log = LogFactory
			.getLog(RetrieveJobAccessTaskByJobIdTask.class);
	
	/** The reviewJob Identifier. */
	private TeamsIdentifier _reviewJobId;  
	/**
	 * Constructor.
	 * 
	 * @param reviewJobId
	 *            The review job ID
	 */
	public RetrieveJobAccessTaskByJobIdTask(TeamsIdentifier reviewJobId) {
		this._reviewJobId = reviewJobId;
	}
	/**
	 * Retrieves the job access task for the review job.
	 */
	@Override
	protected TaskResult<ReviewJobTask> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		// The access task is looked up for the session's user; any null result is returned as is.
		ReviewJobTask reviewJobTask =ReviewJobStorageManager.getInstance().retrieveJobAccessTaskByJobId(
				this._reviewJobId, session, request.getStorageContext());
		TaskResult<ReviewJobTask> result = new TaskResult<ReviewJobTask>();
		result.setResultObject(reviewJobTask);
		log.trace("<<executeTask()");
		return result;
	}
	/**
	 * Validates that the review job id is set.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Only the id is checked here; whether the job exists is left to the storage lookup.
		super.assertParameterNotNull("reviewJobId", this._reviewJobId);
	}
}
