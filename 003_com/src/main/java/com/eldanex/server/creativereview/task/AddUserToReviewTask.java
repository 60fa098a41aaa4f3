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
 * This class provides a task for adding a user to a creative review
 */
public class AddUserToReviewTask extends TeamsTask<String> {

	private static final Log log = LogFactory.getLog(AddUserToReviewTask.class);

	private TeamsIdentifier _reviewId;
	private UserIdentifier _userId;
	private Date _dueDate;
	private TeamsNumberIdentifier _roleId;
	private boolean _isAdmin;

	/**
	 * Constructor for the AddUserToReviewTask object
	 * 
	 * @param creativeReviewId
	 *            creative review Id.
	 * @param userId
	 *            user to add.
	 * @param dueDate
	 *            due date for the user, defaults to one day from now.
	 * @param roleId
	 *            role of the user in the review.
	 * @param isAdministrator
	 *            whether the user is a review administrator.
	 */
	public AddUserToReviewTask(TeamsIdentifier creativeReviewId, UserIdentifier userId, Date dueDate, TeamsNumberIdentifier roleId, boolean isAdministrator) {
		_reviewId = creativeReviewId;
		_userId = userId;
		_dueDate = dueDate;
		_roleId = roleId;
		_isAdmin = isAdministrator;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("creativeReviewId", _reviewId);
		super.assertParameterNotNull("userId", _userId);
		super.assertParameterNotNull("roleId", _roleId);
	}

	protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask. AddUserToReviewTask");

		// Only a review administrator may add reviewers; the check runs before the
		// existing-reviewer lookup.
		boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, _reviewId, session.getUserId());
		if (!isAdmin) {
			throw new BaseTeamsException("message.error.creative.review.not-authorized", null);
		}

		TaskResult<String> taskResult = new TaskResult<String>();

		// if the user is already part of the review, report an error.

		CreativeReviewUserEntity existingReviewer = CreativeReviewStorageManager.getInstance().getReviewer(_reviewId, _userId, request.getStorageContext());

		// A user may appear in a review only once; a second add goes to the else branch and throws
		// instead of creating a duplicate entry.
		if (existingReviewer == null) {
			// build the reviewer entry to add.
			CreativeReviewUserEntity userEntity = new CreativeReviewUserEntity();
			Long roleInt = _roleId.asLong();
			userEntity.setCreativeReviewId(_reviewId);
			// The role identifier is narrowed from long to int, so a value outside the int range
			// would wrap.
			userEntity.setRoleId(roleInt.intValue());
			if (_dueDate != null) {
				userEntity.setDueDate(_dueDate);
			} else {
				Date now = new Date();
				// One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int
				// before boxing. A null due date therefore becomes exactly 24 hours after now.
				Long dayms = Long.valueOf(24 * 60 * 60 * 1000);
				userEntity.setDueDate(new Date(now.getTime() + dayms));
			}
			userEntity.setUserId(_userId);
			userEntity.setStatusId(1001);
			userEntity.setIsAdmin(_isAdmin);

			// fetch review to get name (argument for sendAddedUserIntoReviewEvent)
			CreativeReviewEntity review;
			// The review is read before the user is stored so that its name is available for the
			// event; a failure here leaves the review unchanged.
			review = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(_reviewId, session.getUserId(), request.getStorageContext());

			// add user to review
			CreativeReviewStorageManager.getInstance().addUserToReview(userEntity, request.getStorageContext());

			if (!request.isEventSendingSuppressed()) {
				CreativeReviewEventUtil.sendAddedUserIntoReviewEvent(_userId, _reviewId, review.getCreativeReview().getName(), session);
			}

			log.trace("<<<ExecuteTask. AddUserToReviewTask");

		} else {
			String name = EmailHelper.getName(_userId, request, session);
			// The reviewer's name is looked up only to build this message.
			String returnMessage = "The user " + name + " is already part of the review.";
			log.info(returnMessage, null);
			// The message is stored on the result and is also the exception text, but the result
			// is never returned because the exception is thrown.
			taskResult.setResultObject(returnMessage);
			throw new BaseTeamsException(returnMessage, returnMessage);
		}

		return taskResult;
	}
}
