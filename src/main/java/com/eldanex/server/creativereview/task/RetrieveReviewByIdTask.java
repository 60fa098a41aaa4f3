/*
 * Loads one creative review by id and converts it to the CreativeReview object returned to
 * callers. executeTask reads the review entity for the session user and passes the job data,
 * together with the reviewer retrieval flag, to CreativeReviewAssetUtil.jobEntityToReviewObject.
 * When no review is found, or the conversion yields null, no result object is set.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.CreativeReview;
import com.eldanex.creativereview.CreativeReviewConstants;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewJobEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.util.CreativeReviewAssetUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveReviewByIdTask extends TeamsTask<CreativeReview>
{
	private static final Log			log							= LogFactory.getLog(RetrieveReviewByIdTask.class);

	private TeamsIdentifier				_creativeReviewId;
	/**
	 * Passed unchanged to jobEntityToReviewObject; validation does not check it, so a null flag
	 * reaches that call as is.
	 */
	private CreativeReviewConstants.REVIEWER_RETRIEVAL			_reviewerFlag;

	public RetrieveReviewByIdTask(TeamsIdentifier reviewId, CreativeReviewConstants.REVIEWER_RETRIEVAL reviewerFlag)
	{
		_creativeReviewId = reviewId;
		_reviewerFlag = reviewerFlag;
	}

	@Override
	protected TaskResult<CreativeReview> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask. RetrieveReviewByIdTask");
		CreativeReviewEntity reviewEntity = null;
		CreativeReview review = null;

		// The session user id is passed to the lookup along with the review id.
		reviewEntity = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(_creativeReviewId, session.getUserId(), request.getStorageContext());
		if (reviewEntity != null)
		{
			CreativeReviewJobEntity job = reviewEntity.getCreativeReview();
			review = CreativeReviewAssetUtil.jobEntityToReviewObject(job, _reviewerFlag, request, session);
		}
		TaskResult<CreativeReview> taskResult = new TaskResult<CreativeReview>();
		// Only a non-null review is set, so a caller sees whatever default result object
		// TaskResult holds when nothing was found.
		if (review != null)
		{
			taskResult.setResultObject(review);
		}
		log.trace("<<<ExecuteTask. RetrieveReviewByIdTask");
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Only the review id is required; the reviewer flag may be null.
		super.assertParameterNotNull("reviewId", _creativeReviewId);
	}
}
