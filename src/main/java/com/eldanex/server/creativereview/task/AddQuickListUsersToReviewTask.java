package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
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
import com.eldanex.server.user.quicklist.entity.UserQuickListStorageManager;
import com.eldanex.user.quicklist.UserQuickListUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is task for adding the quick list user into creative review operation
 * 
 * @tag CreativeReviews
 */

public class AddQuickListUsersToReviewTask extends TeamsTask {
    private static final Log log = LogFactory.getLog(AddQuickListUsersToReviewTask.class);
    private TeamsIdentifier _reviewId;
    private TeamsIdentifier _quickListId;
    private Date _dueDate;

    /**
	 * Initializes a new AddQuickListUsersToReviewTask object with the required parameters
	 * 
	 * @param creativeReviewId
	 *            The ID of the creative review to add users into
	 * @param quickListId
	 *            The ID of the quicklist whose users to add
	 * @param dueDate
	 *            The due date of the review; one week from now when null
	 */
    public AddQuickListUsersToReviewTask(TeamsIdentifier creativeReviewId, TeamsIdentifier quickListId, Date dueDate) {
        _reviewId = creativeReviewId;
        _quickListId = quickListId;
        _dueDate = dueDate;
    }

    /**
     * Validate parameters for the AddQuickListUsersToReviewTask object
     * 
     * @throws BaseTeamsException
     *             When a required parameter is missing
     */

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("creativeReviewId", _reviewId);
        super.assertParameterNotNull("quickListId", _quickListId);
    }

    /**
	 * Main method of the AddQuickListUsersToReviewTask task
	 * It adds the enabled users from userquicklist that are not yet reviewers into creative review
	 * @return An empty task result
	 * @throws BaseTeamsException
	 *             If the modification of the database entity fails
	 */

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ExecuteTask. AddQuickListUsersToReviewTask");

        boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, _reviewId, session.getUserId());
        if (!isAdmin) {
            throw new BaseTeamsException("message.error.creative.review.not-authorized", null);
        }
        TaskResult taskResult = new TaskResult();

        List<UserQuickListUser> users = UserQuickListStorageManager.getInstance().retrieveQuickLstUsers(_quickListId, request.getStorageContext());
        List<CreativeReviewUserEntity> reviewers = new ArrayList<CreativeReviewUserEntity>();
        if (users != null && users.size() > 0) {
            if (_dueDate == null) {
                Date now = new Date();
                Long dayms = new Long(7) * 24 * 60 * 60 * 1000;
                _dueDate = new Date(now.getTime() + dayms);

            }
            for (UserQuickListUser user : users) {
                CreativeReviewUserEntity existingReviewer = CreativeReviewStorageManager.getInstance().getReviewer(_reviewId, user.getUserId(), request.getStorageContext());
                boolean isUserEnabled = EmailHelper.isUserEnabled(user.getUserId(), request, session);
                if(existingReviewer == null && isUserEnabled) {
	                CreativeReviewUserEntity reviewer = new CreativeReviewUserEntity();
	                reviewer.setCreativeReviewId(_reviewId);
	                reviewer.setUserId(user.getUserId());
	                reviewer.setRoleId(Integer.parseInt(user.getData1()));
	                reviewer.setDueDate(_dueDate);
	                reviewer.setStatusId(1001);
	                reviewer.setIsAdmin(false); // by default, non-admin
	                reviewers.add(reviewer);
                }
            }
            CreativeReviewStorageManager.getInstance().addUsersToReview(reviewers, request.getStorageContext());
            if (!request.isEventSendingSuppressed()) {
            	CreativeReviewEntity review = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(_reviewId, session.getUserId(), request.getStorageContext());
            	for(CreativeReviewUserEntity reviewer : reviewers) {
                	CreativeReviewEventUtil.sendAddedUserIntoReviewEvent(reviewer.getUserId(), _reviewId,  review.getCreativeReview().getName(), session);
            	}
            }
        }

        log.trace(">>>ExecuteTask. AddQuickListUsersToReviewTask");
        return taskResult;
    }
}
