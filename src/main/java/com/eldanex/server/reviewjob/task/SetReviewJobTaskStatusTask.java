/*
 * Changes one review job task's status after checking the caller's rights and whether the move is
 * allowed from the task's current status. It then stores the task and, unless the request
 * suppresses events, raises workflow events. executeTask loads the task and its review job and
 * picks a branch by the current status id. A refused change returns a result marked FAILURE with a
 * reason, while a missing task or job throws. During the checks it sets instance flags, which
 * start false and are only ever set true; the event stage reads them after the update.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobParticipantEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Sets the status of a review task.  Generates events when the task 
 *  is activated, completed, declined or reopened, as well as if all tasks
 *  are completed.
 *
 */
public class SetReviewJobTaskStatusTask extends ReviewJobBaseTask<ReviewJobStateChangeResult> {

	private static final Log log = LogFactory.getLog(SetReviewJobTaskStatusTask.class);

	//inputs:
	private TeamsIdentifier _taskId = null;
	/**
	 * Target status. Its id drives every check in executeTask, and the whole object is written
	 * onto the task once the checks pass.
	 */
	private ReviewJobTaskStatus _taskStatus = null;

	//boolean flags for events to be sent:
	private boolean taskActivated = false;
	/**
	 * At most one of these four is set in a run: each is set in a different branch of the
	 * current-status check, and completed and declined need different new ids.
	 */
	private boolean taskCompleted = false;
	private boolean taskDeclined = false;
	private boolean taskReopened = false;
	
	//there is a special event if all tasks are complete.
	private boolean allTasksComplete = false;

	/**
	 * 
	 * @param taskId
	 * @param taskStatus the new status for the task.
	 */
	public SetReviewJobTaskStatusTask(TeamsIdentifier taskId, ReviewJobTaskStatus taskStatus) {
		_taskId = taskId;
		_taskStatus = taskStatus;
	}

	@Override
	protected TaskResult<ReviewJobStateChangeResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.trace(">>>executeTask");
		// set up result object
		ReviewJobStateChangeResult rvResult = new ReviewJobStateChangeResult();
		TaskResult<ReviewJobStateChangeResult> taskResult = new TaskResult<ReviewJobStateChangeResult>();
		// Attached before any checks, so each early return of taskResult already carries the
		// failure fields set on rvResult.
		taskResult.setResultObject(rvResult);

		// A missing task throws, unlike the refused changes below, which are only reported in the
		// result.
		ReviewJobTask rvTask = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(_taskId, session, request.getStorageContext());
		if (rvTask == null)
			throw new BaseTeamsException("message.error.reviewjob.task.invalid",
			"No Review Job Task found with id [" + _taskId.asString() + "]");

		// Checked before the job lookup, so a deleted task fails with TASK_DELETED even if its job
		// no longer exists.
		if (rvTask.getIsDeleted()) { // dont allow status change on deleted tasks!
			rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.TASK_DELETED);
			rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
			return taskResult;
		}

		ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(rvTask.getReviewJobId(), request.getStorageContext());
		if (reviewJob == null)
			throw new BaseTeamsException("message.error.reviewjob.not-found", "No Review Job found with id ["
					+ rvTask.getReviewJobId().asString() + "]");

		// Both ids are compared through intValue() below, so neither may be null.
		Integer currentTaskStatusId = rvTask.getTaskStatus().getId();
		Integer newTaskStatusId = _taskStatus.getId();
		// Computed once and used by every branch below.
		boolean isAdmin = ReviewJobUtils.isValidAdmin(request, reviewJob, session.getUserId());
		// Moving a task to status id 1000 is restricted on its own, before the current status is
		// looked at. Only an admin may do it, and only while the job's status equals STATUS_DRAFT;
		// a job with a null or any other status gets INVALID_STATE_CHANGE.
		if (newTaskStatusId.intValue() == 1000) {
			if (!isAdmin) {
				rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.NOT_ADMIN);
				rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
				return taskResult;
			}
			if (!reviewJobIsDraft(reviewJob)) {
				rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.INVALID_STATE_CHANGE);
				rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
				return taskResult;
			}
		}
		// check task status change:
		if (currentTaskStatusId.intValue() == 1000) {
			if (!isAdmin) {
				rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.NOT_ADMIN);
				rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
				return taskResult;
			}
			if (!rvTask.isActive() && !reviewJobIsDraft(reviewJob)) {
				rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.INVALID_STATE_CHANGE);
				rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
				return taskResult;
			}
			//only admin can make this change:
			if (newTaskStatusId.intValue() == 1001)
				taskActivated = true;
		} else if (currentTaskStatusId.intValue() == 1003
				|| currentTaskStatusId.intValue() == 1004) {

			// From status ids 1003 or 1004 the caller must be an admin, the task must be active,
			// and the new id must be 1001 or 1002. For example, 1003 to 1002 is accepted as a
			// reopen, while 1003 to 1004 is refused with INVALID_STATE_CHANGE.
			if (!isAdmin) {
				rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.NOT_ADMIN);
				rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
				return taskResult;
			}
			if (!rvTask.isActive()) {
				rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.TASK_INACTIVE);
				rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
				return taskResult;
			}
			if (newTaskStatusId.intValue() != 1001 && newTaskStatusId.intValue() != 1002) {
				rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.INVALID_STATE_CHANGE);
				rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
				return taskResult;
			}
			taskReopened = true;

		} else {
			// Any other current status accepts any new id except 1000, which the first check
			// already limited to admins on draft jobs. The task must be active, and the caller
			// must be an admin or the task's own participant.
			if (!rvTask.isActive()) {
				rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.TASK_INACTIVE);
				rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
				return taskResult;
			}
			UserIdentifier myId = session.getUserId();
			UserIdentifier taskUserId = rvTask.getParticipant().getUserId();
			// Compared with equalsId on the user identifiers, so a non-admin can only change the
			// task assigned to them.
			if (!isAdmin && !taskUserId.equalsId(myId)) {
				rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.NOT_ADMIN);
				rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
				return taskResult;
			}

			// Only the ids 1003 and 1004 set an event flag here; other accepted targets update the
			// task silently.
			if (newTaskStatusId.intValue() == 1003) {
				taskCompleted = true;
			}
			if (newTaskStatusId.intValue() == 1004) {
				taskDeclined = true;
			}
		}
		//update task status
		rvTask.setTaskStatus(_taskStatus);

		//update task in DB
		ReviewJobStorageManager.getInstance().updateReviewJobTask(rvTask, request.getStorageContext());
		taskResult.setResultObject(rvResult);

		// Events go out only after the task is stored. When events are suppressed, the all-tasks
		// check below is skipped too, so allTasksComplete stays false.
		if (!request.isEventSendingSuppressed()) {
			// One list is reused for every event and cleared before each one is built, so entries
			// from one event do not carry into the next.
			List<NameValue> dataList = new ArrayList<NameValue>();
			if (taskActivated) {
				String message = "A review job task has been activated.";
				dataList.clear();
				dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
				dataList.add(new NameValue("Review Job Task Due", formatDueDate(rvTask.getDueDate())));

				raiseReviewJobTaskEvent(session, WorkflowEvents.ACTIVATE_REVIEWJOBTASK_EVENT_ID, rvTask, 22,
						dataList, message);
			}
			if (taskCompleted) {
				String message = "A review job task has been completed.";
				dataList.clear();
				dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));

				raiseReviewJobTaskEvent(session, WorkflowEvents.COMPLETE_REVIEWJOBTASK_EVENT_ID, rvTask, 22,
						dataList, message);
			}
			if (taskDeclined) {
				String message = "A review job task has been declined.";
				dataList.clear();
				dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
				raiseReviewJobTaskEvent(session, WorkflowEvents.DECLINE_REVIEWJOBTASK_EVENT_ID, rvTask, 22,
						dataList, message);
			}
			if (taskReopened) {
				String message = "A review job task has been reopened.";
				dataList.clear();
				// Unlike the other task events, the reopen event also carries the task id.
				dataList.add(new NameValue("Review Job Task Id", rvTask.getId().asString()));
				dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
				dataList.add(new NameValue("Review Job Task Due", formatDueDate(rvTask.getDueDate())));
				raiseReviewJobTaskEvent(session, WorkflowEvents.REOPEN_REVIEWJOBTASK_EVENT_ID, rvTask, 22,
						dataList, message);
			}
			// Checked after every accepted change, whatever the transition, not only after a
			// completion.
			allTasksComplete = allTasksCompleted(reviewJob.getId(), request, session);
			if (allTasksComplete) {
				dataList.clear();
				String message = "All tasks from a review job have been completed.";
				dataList.clear();
				// The initiator's id comes first, followed by one _userIdKey entry per participant
				// returned for the job.
				dataList.add(new NameValue("Review Job Initiator Id", reviewJob.getInitiatorUserId().asString()));

				List<ReviewJobParticipantEntity> reviewers = ReviewJobStorageManager.getInstance().retrieveReviewJobParticipantEntityList(
						reviewJob.getId(), null, true, request.getStorageContext());
				for (ReviewJobParticipantEntity entity : reviewers) {
					dataList.add(new NameValue("_userIdKey", entity.getUserId().asString()));
				}
				raiseReviewJobEvent(session, WorkflowEvents.REVIEWJOB_ALL_TASK_COMPLETED_EVENT_ID, reviewJob, 22,
						dataList, message);
			}
		}
		log.trace("<<<executeTask");
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Review Job Task ID", _taskId);
		super.assertParameterNotNull("Task Status", _taskStatus);
		// executeTask unboxes this id, so it must be present as well as the status object.
		super.assertParameterNotNull("taskStatus.id", _taskStatus.getId());
	}

	private boolean reviewJobIsDraft(ReviewJob reviewJob) {
		// A null job status counts as not draft.
		if ((reviewJob.getStatus() != null) && reviewJob.getStatus().getId().equals(ReviewJobConstants.STATUS_DRAFT)) {
			return true;
		} else {
			return false;
		}
	}
}
