/*
 * Removes a batch of users from one review job task and reports the outcome for each user in a
 * ReviewJobResult instead of failing the whole call. executeTask loads the task, requires the
 * caller to be an admin of the task's parent job, and rejects job access tasks unless
 * setUpdatedFromJob(true) was called first. Each requested id either becomes a delete entity built
 * from that user's assignment detail, or gets a NOT_TASK_ASSIGNEE error. All the delete entities
 * go to storage in one call, followed by one event, unless the removal would leave the task with
 * no assignees while its status id is not 1000.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskAssignDetail;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.entity.ReviewJobTaskAssignDetailEntity;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class RemoveTaskAssigneeListFromTaskTask extends ReviewJobBaseTask<ReviewJobResult> {

	private static final Log log = LogFactory.getLog(RemoveParticipantListFromReviewJobTask.class);

	/**
	 * Id of the review job task to edit; validateRequestAndParameters requires it to be non-null.
	 */
	private TeamsIdentifier _reviewTaskJobId;
	/**
	 * Users to remove; validateRequestAndParameters requires a non-empty list, so executeTask
	 * always has at least one id to sort.
	 */
	private List<UserIdentifier> _assigneeIdsList;
	/**
	 * Defaults to false, which makes executeTask reject job access tasks; it must be set before
	 * execute runs.
	 */
	private boolean _updatedFromJob = false;

	/**
	 * 
	 * @param reviewJobTaskId
	 * @param assigneeIdsList
	 */
	public RemoveTaskAssigneeListFromTaskTask(TeamsIdentifier reviewJobTaskId, List<UserIdentifier> assigneeIdsList) {
		_reviewTaskJobId = reviewJobTaskId;
		_assigneeIdsList = assigneeIdsList;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("reviewJobTaskId", _reviewTaskJobId);
		super.assertListNotEmpty("assigneeIdsList", _assigneeIdsList);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		TaskResult<ReviewJobResult> result = new TaskResult<ReviewJobResult>();
		ReviewJobResult rjResult = new ReviewJobResult();

		// Retrieve the review job task first.
		ReviewJobTask reviewJobTask = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(_reviewTaskJobId,
				session, request.getStorageContext());

		// A missing task is an error for the whole request, not a per-user error.
		if (reviewJobTask == null) {
			throw new BaseTeamsException("message.error.reviewjob.task.not-found",
					"No Review Job Task found with id [" + _reviewTaskJobId.asString() + "]");
		}

		// Admin rights are checked against the task's parent job, not the task itself.
		boolean isAdmin = ReviewJobUtils.isValidAdmin(request, reviewJobTask.getReviewJobId(), session.getUserId());
		if (!isAdmin) {
			throw new BaseTeamsException("message.error.reviewjob.not-authorized", null);
		}

		// Job access task will be updated from Job only
		if (!_updatedFromJob
				&& ReviewJobUtils.isTaskType(ReviewJobConstants.TASK_TYPE.JOB_ACCESS_TASK, reviewJobTask.getTaskType())) {
			throw new BaseTeamsException("message.error.reviewjob.task.invalid-for-type",
					"Assignees cannot be removed from Job Access task");
		}

		List<ReviewJobTaskAssignDetailEntity> entitiesToDelete = new ArrayList<ReviewJobTaskAssignDetailEntity>();
		ReviewJobTaskAssignDetail detail;

		// Sorts every requested id into valid ids with a delete entity, or errors, so one unknown
		// user does not block the removal of the others.
		for (UserIdentifier deleteAssigneeid : _assigneeIdsList) {

			if (reviewJobTask.getTaskAssigneeUserIdsList().contains(deleteAssigneeid)) {

				detail = reviewJobTask.getDetailByUserId(deleteAssigneeid);
				ReviewJobTaskAssignDetailEntity deleteEntity = new ReviewJobTaskAssignDetailEntity();
				// The entity pairs the task id with the user's existing assignment detail, giving
				// storage the rows to delete.
				deleteEntity.populateEntityFromObject(_reviewTaskJobId, detail);
				entitiesToDelete.add(deleteEntity);
				rjResult.addValidId(deleteAssigneeid);

			} else {
				rjResult.appendError(deleteAssigneeid, ReviewJobConstants.ERROR.NOT_TASK_ASSIGNEE);
			}
		}

		/*
		 * The last assignee can only be removed from a task in status 1000
		 */
		if (!entitiesToDelete.isEmpty()) {
			// Blocks the removal when it would take away every assignment detail. Example: 3
			// details and 3 matched ids gives 3 <= 3, so unless the status id is 1000 nothing is
			// deleted. With 2 of 3 matched, 3 <= 2 is false and the removal goes ahead. A
			// duplicate id in the request adds a second entity, and both count toward this size.
			if (reviewJobTask.getTaskAssignedDetailList().size() <= entitiesToDelete.size()
					&& 1000 != reviewJobTask.getTaskStatus().getId().intValue()) {

				// Each user that would have been removed gets LAST_TASK_ASSIGNEE, and no storage
				// call is made.
				for (ReviewJobTaskAssignDetailEntity deleteEntity : entitiesToDelete) {
					rjResult.appendError(deleteEntity.getUserId(), ReviewJobConstants.ERROR.LAST_TASK_ASSIGNEE);
				}

			} else {

				ReviewJobStorageManager.getInstance().removeReviewJobTaskAssigneeTask(entitiesToDelete,
						request.getStorageContext());

				// Only removals that actually reached storage raise an event, and the request can
				// switch it off.
				if (!request.isEventSendingSuppressed()) {
					List<NameValue> dataList = new ArrayList<NameValue>();

					for (ReviewJobTaskAssignDetailEntity assignDetailEntity : entitiesToDelete) {
						// Each removed user is sent as a NameValue under the key "_userIdKey", so
						// a single event covers every removal in this call.
						dataList.add(new NameValue("_userIdKey",
								assignDetailEntity.getUserId().asString()));
					}

					String message = "Assignee has been removed from a Review Job Task.";

					raiseReviewJobTaskEvent(session, WorkflowEvents.REMOVE_ASSIGNEE_FROM_REVIEWJOBTASK_EVENT_ID,
							reviewJobTask, 22, dataList, message, request);
				}
			}
		}

		// The result is returned even when every id failed; callers must read the errors in
		// rjResult.
		result.setResultObject(rjResult);
		log.trace("<<<executeTask");
		return result;
	}

	/**
	 * For removing assignees of a job access task, we need to pass true value
	 * @param updatedFromJob
	 */
	public void setUpdatedFromJob(boolean updatedFromJob) {
		_updatedFromJob = updatedFromJob;
	}

}
