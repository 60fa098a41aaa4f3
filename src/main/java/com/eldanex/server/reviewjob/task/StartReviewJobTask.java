/*
 * Moves one review job to STATUS_IN_PROGRESS, records when and by whom it was started, and raises
 * a start event unless the request suppresses events. The constructor passes the job id to the
 * parent class, and updateState receives the job and a result to fill. A refusal is written into
 * that result as FAILURE with a reason rather than thrown.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.reviewjob.ReviewJobStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Start review job by setting status to "In Progress"
 * 
 */
public class StartReviewJobTask extends UpdateReviewJobStateTask {

	private static final Log log = LogFactory.getLog(StartReviewJobTask.class);

	/**
	 * Updates status to In Progress.
	 * <br><br>
	 * Will send event notification unless event sending
	 * is suppressed on the task request.
	 * 
	 * @param reviewJobId
	 */
	public StartReviewJobTask(TeamsIdentifier reviewJobId) {
		super(reviewJobId);
	}

	@Override
	protected void updateState(ReviewJob reviewJob, ReviewJobStateChangeResult result, TaskRequest request, SecuritySession session)
	throws BaseTeamsException 
	{

		log.trace(">>>updateState");

		// Checked before the status, so a non-draft job with no due date reports NO_DUE_DATE.
		Date currentDueDate = reviewJob.getDueDate();
		if (currentDueDate == null) {
			result.setError(ReviewJobStateChangeResult.FAILURE_REASON.NO_DUE_DATE);
			result.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
			return;
		}
		// A null status passes this check, so such a job starts like a draft. Any status other
		// than STATUS_DRAFT is refused.
		if (reviewJob.getStatus() != null && !ReviewJobConstants.STATUS_DRAFT.equals(reviewJob.getStatus().getId())) {
			result.setError(ReviewJobStateChangeResult.FAILURE_REASON.INVALID_STATE_CHANGE);
			result.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
			return;
		}
		ReviewJobStatus status = new ReviewJobStatus(ReviewJobConstants.STATUS_IN_PROGRESS, null );
		reviewJob.setStatus(status);

		// The start date and user are set only after both checks pass, so a refused job keeps its
		// earlier values.
		reviewJob.setStartDate(new Date());
		reviewJob.setStartUserId(session.getUserId());

		//update in DB:
		ReviewJobStorageManager.getInstance().updateReviewJob(reviewJob, request.getStorageContext());

		// Sent only after the update is stored. The data carries the starting user and the due
		// date, which the first check ensures is non-null.
		if (!request.isEventSendingSuppressed()) {

			List<NameValue> dataList = new ArrayList<NameValue>();

			String message = "A review job has been Started.";

			dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
			dataList.add(new NameValue("Review Job Due", formatDueDate(reviewJob.getDueDate())));

			raiseReviewJobEvent(session, WorkflowEvents.START_REVIEWJOB_EVENT_ID, reviewJob,
					22, dataList, message);
		}
		log.trace("<<<updateState");
	}
}
