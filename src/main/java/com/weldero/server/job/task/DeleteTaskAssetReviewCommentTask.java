/*
 * Deletes one asset review comment after confirming it exists in the given context and carries no
 * asset approval state. Validation requires the comment and its comment, task, job and asset ids.
 * The stored comment is looked up with all four ids plus the session user id. A null lookup raises
 * ERROR_NON_EXISTENT_COMMENT, and a stored comment with an approval state raises
 * APPROVAL_COMMENT_NOT_DELETABLE. Only otherwise is the stored entity passed to
 * deleteAssetReviewCommentEntity.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.task.AssetReviewComment;
import com.weldero.server.job.entity.AssetReviewCommentEntity;
import com.weldero.server.job.entity.TaskStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * task to delete asset comment
 */
public class DeleteTaskAssetReviewCommentTask extends TeamsTask<Void> {

	private static final Log log = LogFactory.getLog(DeleteTaskAssetReviewCommentTask.class);
	/**
	 * Used only to carry the ids for the lookup; the entity that is deleted comes from storage.
	 */
	private AssetReviewComment assetReviewComment;

	public DeleteTaskAssetReviewCommentTask(AssetReviewComment assetReviewComment) {
		this.assetReviewComment = assetReviewComment;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("assetReviewComment", assetReviewComment);
		super.assertParameterNotNull("assetReviewComment.commentId", assetReviewComment.getCommentId());
		super.assertParameterNotNull("assetReviewComment.taskId", assetReviewComment.getTaskId());
		super.assertParameterNotNull("assetReviewComment.jobId", assetReviewComment.getJobId());
		super.assertParameterNotNull("assetReviewComment.assetId", assetReviewComment.getAssetId());
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		// Passing the session user id along with the four ids limits the lookup to the caller's
		// context; a null here means no matching comment.
		AssetReviewCommentEntity assetReviewCommentEntity = TaskStorageManager.getInstance()
				.getAssetCommentInContext(assetReviewComment.getCommentId(), assetReviewComment.getTaskId(), assetReviewComment.getJobId(), assetReviewComment.getAssetId(),
						session.getUserId(), request.getStorageContext());

		if (assetReviewCommentEntity == null) {
			throw new BaseTeamsException(ErrorCode.JOBS.ERROR_NON_EXISTENT_COMMENT, "The comment was not found in the specified context.");
		}

		// The approval state is read from the stored comment, not the caller's object, so leaving
		// it out of the request does not allow deleting an approval comment.
		if (assetReviewCommentEntity.getAssetReviewComment().getAssetApprovalState() != null) {
			throw new BaseTeamsException(ErrorCode.JOBS.APPROVAL_COMMENT_NOT_DELETABLE, "This comment is associated with an asset approval state. It cannot be deleted.");
		}

		// Delete the comment
		TaskStorageManager.getInstance().deleteAssetReviewCommentEntity(assetReviewCommentEntity, request.getStorageContext());

		// Nothing is returned on success; failures surface only as the exceptions above.
		TaskResult<Void> taskResult = new TaskResult<Void>();

		log.trace(">>executeTask()");
		return taskResult;
	}
}
