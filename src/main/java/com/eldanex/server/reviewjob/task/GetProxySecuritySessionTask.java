/*
 * Builds a proxy security session for a review job. executeTask loads the job by its id from
 * review job storage and, if the job exists, passes it to ReviewJobUtils along with the request
 * and the caller's session; the session that comes back is returned as the task result.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task returns a proxy security session for the given review job.
 */
public class GetProxySecuritySessionTask extends TeamsTask<SecuritySession> {

	private static final Log log = LogFactory.getLog(GetProxySecuritySessionTask.class);

	private TeamsIdentifier _reviewJobId;

	public GetProxySecuritySessionTask(TeamsIdentifier reviewId) {
		_reviewJobId = reviewId;
	}

	@Override
	protected TaskResult<SecuritySession> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.trace(">>>ExecuteTask. GetProxySecuritySessionTask");

		// validateRequestAndParameters only rejects a null id, so an id that names no stored job
		// is caught here instead.
		ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(_reviewJobId, request.getStorageContext());
		if (reviewJob == null) {
			log.warn("An invalid review job id specified:" + _reviewJobId);
			// The condition is always false inside this branch, so this hands the invalid id to
			// the base class's parameter assertion to report.
			super.assertParameter("Review Job ID", (reviewJob != null), "Invalid Review Job ID specified.");
		}

		SecuritySession proxySession = ReviewJobUtils.getProxySecuritySession(reviewJob, request, session);

		log.trace("<<<ExecuteTask. GetProxySecuritySessionTask");
		TaskResult<SecuritySession> r = new TaskResult<SecuritySession>();
		r.setResultObject(proxySession);

		log.trace("<<<ExecuteTask. GetProxySecuritySessionTask");
		return r;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("reviewJobId", _reviewJobId);
	}

}
