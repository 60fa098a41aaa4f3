/*
 * Sets a reviewer's personal status within a creative review, such as completing or declining
 * their review task. Users may set their own status, while setting another user's requires
 * review-admin rights. After the status is stored, a complete or decline event is sent for the
 * matching status ids, unless events are suppressed.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserEntity;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UpdateUserReviewStatusTask is used to update the user review status and fire the events depending on the status.
 */
public class UpdateUserReviewStatusTask extends TeamsTask<Boolean>
{
	private static final Log log = LogFactory
			.getLog(UpdateUserReviewStatusTask.class);
	
	private TeamsIdentifier _reviewId=null;
	private UserIdentifier _userId=null;
	private TeamsNumberIdentifier _statusId=null;
	
	/**
	 * Constructor for UpdateUserReviewStatusTask
	 * 
	 * @param creativeReviewId
	 * @param userId
	 * @param statusId
	 */
	public UpdateUserReviewStatusTask(TeamsIdentifier creativeReviewId,
	                                  UserIdentifier userId,
	                                  TeamsNumberIdentifier statusId)
	{
		_reviewId=creativeReviewId;
		_userId=userId;
		_statusId=statusId;
		
	}

	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException
	{

		super.assertParameterNotNull("creativeReviewId", _reviewId);
		super.assertParameterNotNull("userId", _userId);
		super.assertParameterNotNull("statusId", _statusId);
	}

	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) 	throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask. UpdateUserReviewStatusTask");
		// task is to update the status of the user upon completing the reviews.

		if (!_userId.equals(session.getUserId()))
		{
			Boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, _reviewId, session.getUserId());
			if (!isAdmin)
			{	
				throw new BaseTeamsException("message.error.creative.review.not-authorized", null);
			}
		}	
		// A null result means the user is not a reviewer of this review; the task then changes
		// nothing but still reports true.
		CreativeReviewUserEntity userEntity = CreativeReviewStorageManager
				.getInstance().getReviewer(	_reviewId,
						_userId,
						request.getStorageContext());

		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();

		if (userEntity != null) {
			// Stored as an int, so only the low 32 bits of the id are kept.
			userEntity.setStatusId(_statusId.asLong().intValue());

			CreativeReviewStorageManager.getInstance().updateReviewer(userEntity, request.getStorageContext());
			
        	if (request.isEventSendingSuppressed() == false)
        	{
				// Loaded only to put the review name in the event. Any status other than 1003 or
				// 1004 is stored without sending an event.
				CreativeReviewEntity review = CreativeReviewStorageManager.getInstance()
				.retrieveCreativeReviewById(_reviewId, session.getUserId(), request.getStorageContext());

        		// status id 1003 stands for COMPLETED
        		if (_statusId.asLong() == 1003L) {
    				CreativeReviewEventUtil.sendCompleteReviewTaskEvent(_reviewId, review.getCreativeReview().getName(), session);
    				
    			}	
    			// status id 1004 stands for DECLINED
    			else if (_statusId.asLong() == 1004L) {
    				CreativeReviewEventUtil.sendDeclineReviewTaskEvent(_reviewId, review.getCreativeReview().getName(), session);
    				
    			}
        	}
		}
		// Set in every case, so true does not show that a reviewer entry was found or changed.
		taskResult.setResultObject(true);
		log.trace("<<<ExecuteTask. UpdateUserReviewStatusTask");
		return taskResult;
	}
}
