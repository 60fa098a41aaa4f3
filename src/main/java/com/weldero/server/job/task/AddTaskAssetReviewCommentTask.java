/*
 * Stores a review comment on an asset within a task, but only for a user assigned to that task.
 * Membership is looked up by the comment's task id and the session user id. A missing assignment
 * is reported in the returned TaskOperationResult as STATUS.FAILURE with INVALID_USER, not thrown.
 * Otherwise the comment is stamped with the session user, dated now if it carries no date, wrapped
 * in an AssetReviewCommentEntity and saved. The result then reports SUCCESS and the comment id
 * read from the entity after the save call.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.task.AssetReviewComment;
import com.weldero.job.task.TaskOperationResult;
import com.weldero.server.job.entity.AssetReviewCommentEntity;
import com.weldero.server.job.entity.TaskAssignedUserEntity;
import com.weldero.server.job.entity.TaskStorageManager;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * task to add asset comment to a task
 */
public class AddTaskAssetReviewCommentTask extends TeamsTask<TaskOperationResult> {

	private static final Log log = LogFactory.getLog(AddTaskAssetReviewCommentTask.class);

	/**
	 * The caller's object itself is changed during execution: user id and possibly comment date
	 * are set on it.
	 */
	private AssetReviewComment assetReviewComment;

	public AddTaskAssetReviewCommentTask(AssetReviewComment assetReviewComment) {
		this.assetReviewComment = assetReviewComment;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("assetReviewComment", assetReviewComment);
	}

	@Override
	protected TaskResult<TaskOperationResult> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");


		TaskOperationResult taskChangeResult = new TaskOperationResult();

		// Validating the given user is one of the assignee of the task.
		TaskAssignedUserEntity taskAssignedUserEntity = TaskStorageManager.getInstance()
				.getTaskAssignedUserEntity(assetReviewComment.getTaskId(), session.getUserId(), request.getStorageContext());
		// Failure is returned rather than thrown, so callers must check the status in the result
		// object.
		if (taskAssignedUserEntity == null) {
			log.error("User is not a participant of the task.");
			taskChangeResult.setError(TaskOperationResult.FAILURE_REASON.INVALID_USER);
			taskChangeResult.setStatus(TaskOperationResult.STATUS.FAILURE);
		} else {

			log.debug("Adding task asset review comment. Task id - " + assetReviewComment.getTaskId() + " and Asset id - " + assetReviewComment.getAssetId().asString());

			// Replaces any user id supplied by the caller, so the comment is always attributed to
			// the session user.
			assetReviewComment.setUserId(session.getUserId());
			
			// A date supplied by the caller is kept; only a missing one is set to the current
			// time.
			if (assetReviewComment.getCommentDate() == null) {
				assetReviewComment.setCommentDate(new Date());
			}

			AssetReviewCommentEntity assetReviewCommentEntity = new AssetReviewCommentEntity();
			assetReviewCommentEntity.setAssetReviewComment(assetReviewComment);

			// Save task asset comment entity.
			TaskStorageManager.getInstance().addTaskAssetReviewComment(assetReviewCommentEntity, request.getStorageContext());

			taskChangeResult.setStatus(TaskOperationResult.STATUS.SUCCESS);
			// The id is read from the entity after addTaskAssetReviewComment has been given it,
			// not from the caller's comment.
			taskChangeResult.setCommentId(assetReviewCommentEntity.getCommentId());
		}

		TaskResult<TaskOperationResult> taskResult = new TaskResult<TaskOperationResult>();
		taskResult.setResultObject(taskChangeResult);

		log.trace(">>executeTask()");

		return taskResult;
	}
}
