package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.Reviewer;
import com.eldanex.entity.TeamsIdentifier;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is task for adding the users into creative review operation
 * 
 * @tag CreativeReviews
 */

public class AddUsersToReviewTask extends TeamsTask {
    private static final Log log = LogFactory.getLog(AddUsersToReviewTask.class);
    private TeamsIdentifier _reviewId;
    private List<Reviewer> _reviewers;

    /**
	 * Initializes a new AddUsersToReviewTask object with the required parameters
	 * 
	 * @param creativeReviewId
	 *            The ID of the creative review to add users into
	 * @param reviewers
	 *            The users to add
	 */

    public AddUsersToReviewTask(TeamsIdentifier creativeReviewId, List<Reviewer> reviewers) {
        _reviewId = creativeReviewId;
        _reviewers = reviewers;
    }

    /**
     * Validate parameters for the AddUsersToReviewTask object
     * 
     * @throws BaseTeamsException
     *             When a required parameter is missing
     */

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("creativeReviewId", _reviewId);
        super.assertParameterNotNull("reviewers", _reviewers);
    }

    /**
	 * Main method of the AddUsersToReviewTask task
	 * It adds the enabled users that are not yet reviewers into creative review, skipping duplicates
	 * @return An empty task result
	 * @throws BaseTeamsException
	 *             If the modification of the database entity fails
	 */

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ExecuteTask. AddUserToReviewTask");
        
        boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, _reviewId, session.getUserId());
        if (!isAdmin) {
            throw new BaseTeamsException("message.error.creative.review.not-authorized", null);
        }
        TaskResult taskResult = new TaskResult();
        List<CreativeReviewUserEntity> reviewers = new ArrayList<CreativeReviewUserEntity>();
        for (Reviewer user : _reviewers) {
            CreativeReviewUserEntity existingReviewer = CreativeReviewStorageManager.getInstance().getReviewer(_reviewId, user.getUserId(), request.getStorageContext());
            if (existingReviewer == null && !isAlreadyAdded(user.getUserId(), reviewers) && EmailHelper.isUserEnabled(user.getUserId(), request, session)) {
                CreativeReviewUserEntity userEntity = new CreativeReviewUserEntity();
                userEntity.setCreativeReviewId(_reviewId);
                userEntity.setRoleId(user.getRoleType().getRoleIdAsInteger());
                userEntity.setDueDate(user.getDueDate());
                userEntity.setUserId(user.getUserId());
                userEntity.setStatusId(1001);
                userEntity.setIsAdmin(user.getIsAdministrator());
                reviewers.add(userEntity);
            }
        }
        CreativeReviewStorageManager.getInstance().addUsersToReview(reviewers, request.getStorageContext());
        if (!request.isEventSendingSuppressed()) {
           CreativeReviewEntity review = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(_reviewId, session.getUserId(), request.getStorageContext());
           	for(CreativeReviewUserEntity reviewer : reviewers) {
           		CreativeReviewEventUtil.sendAddedUserIntoReviewEvent(reviewer.getUserId(), _reviewId, review.getCreativeReview().getName(), session);
           	}
        }
        return taskResult;
    }

    private boolean isAlreadyAdded(UserIdentifier userId, List<CreativeReviewUserEntity> reviewers) {
        boolean isAlreadyAdded = false;
        for (CreativeReviewUserEntity user : reviewers) {
            if (user.getUserId().equals(userId)) {
                isAlreadyAdded = true;
                break;
            }
        }
        return isAlreadyAdded;
    }
}
