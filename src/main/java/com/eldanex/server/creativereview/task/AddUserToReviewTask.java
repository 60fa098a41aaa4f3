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
import com.eldanex.server.creativereview.util.EmailHelper;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;
import com.eldanex.user.UserIdentifier;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is task would add user to existing creative review along with due date, role of the user and whether the user is an administrator
 * 
 * @tag CreativeReviews
 */
public class AddUserToReviewTask extends TeamsTask<String> {
	private static final Log log = LogFactory.getLog(AddUserToReviewTask.class);
	private TeamsIdentifier _reviewId;
	private UserIdentifier _userId;
	private Date _dueDate;
	private TeamsNumberIdentifier _roleId;
	private boolean _isAdmin;

	/**
	 * Creates a new instance of the AddUserToReviewTask class using the specified creative review, user information
	 * 
	 * @param creativeReviewId
	 *            The ID of the creative review to add the user to
	 * @param userId
	 *            The ID of the user to add to the creative review
	 * @param dueDate
	 *            The due date for completing the review of creative assets; one day from now when null
	 * @param roleId
	 *            The role for the user in the review
	 * @param isAdministrator
	 *            Sets whether the user is an administrator
	 */
	public AddUserToReviewTask(TeamsIdentifier creativeReviewId, UserIdentifier userId, Date dueDate, TeamsNumberIdentifier roleId, boolean isAdministrator) {
		_reviewId = creativeReviewId;
		_userId = userId;
		_dueDate = dueDate;
		_roleId = roleId;
		_isAdmin = isAdministrator;
	}

	/**
	 * Validate parameters for the AddUserToReviewTask object
	 * 
	 * @throws BaseTeamsException
	 *             When a required parameter is missing
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("creativeReviewId", _reviewId);
		super.assertParameterNotNull("userId", _userId);
		super.assertParameterNotNull("roleId", _roleId);
	}

	/**
	 * Main method of the AddUserToReviewTask
	 * 
	 * This task would add user to the creative review
	 * 
	 * @return An empty task result on success
	 * @throws BaseTeamsException
	 *             If the modification of the database entity fails, or if the user has already been added to this review
	 */
	@Override
	protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask. AddUserToReviewTask");
		
		boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, _reviewId, session.getUserId());
		if (!isAdmin) {
			throw new BaseTeamsException("message.error.creative.review.not-authorized", null);
		}
		
		TaskResult<String> taskResult = new TaskResult<String>();
		CreativeReviewUserEntity existingReviewer = CreativeReviewStorageManager.getInstance().getReviewer(_reviewId, _userId, request.getStorageContext());
		if (existingReviewer == null) {
			CreativeReviewUserEntity userEntity = new CreativeReviewUserEntity();
			Long roleInt = _roleId.asLong();
			userEntity.setCreativeReviewId(_reviewId);
			userEntity.setRoleId(roleInt.intValue());
			if (_dueDate == null) {
				Date now = new Date();
				Long dayms = new Long(1) * 24 * 60 * 60 * 1000;
				_dueDate = new Date(now.getTime() + dayms);
			}
			userEntity.setDueDate(_dueDate);
			userEntity.setUserId(_userId);
			userEntity.setStatusId(1001);
			userEntity.setIsAdmin(_isAdmin);
			CreativeReviewEntity review = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(_reviewId, session.getUserId(), request.getStorageContext());
			CreativeReviewStorageManager.getInstance().addUserToReview(userEntity, request.getStorageContext());
			if (!request.isEventSendingSuppressed()) {
				CreativeReviewEventUtil.sendAddedUserIntoReviewEvent(_userId, _reviewId, review.getCreativeReview().getName(), session);
			}

			log.trace("<<<ExecuteTask. AddUserToReviewTask");
			return taskResult;
		} else {
			String name = EmailHelper.getName(_userId, request, session);
			String returnMessage = "The user " + name + " is already part of the review.";
			log.info(returnMessage, null);
			taskResult.setResultObject(returnMessage);
			throw new BaseTeamsException(returnMessage, returnMessage);
		}
	}
}
