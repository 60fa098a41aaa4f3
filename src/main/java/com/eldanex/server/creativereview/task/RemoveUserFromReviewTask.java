/*
 * Removes one user from a review, provided the caller administers that review, and returns the
 * review id as the result. The caller's admin rights are checked before anything is read or
 * changed; then the reviewer record is looked up and, if present, deleted, after which the review
 * is read back for its name so a removal event can be sent unless the request suppresses events. A
 * user who is not on the review causes no change and no event, yet the same result is returned.
 */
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
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Remove a user from an existing review
 *
 */
public class RemoveUserFromReviewTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(RemoveUserFromReviewTask.class);
    private TeamsIdentifier _reviewId;
    private UserIdentifier _userId;

    /**
     * Constructor
     */
    public RemoveUserFromReviewTask(TeamsIdentifier creativeReviewId, UserIdentifier userId) {

        _reviewId = creativeReviewId;
        _userId = userId;
    }

    /**
     * Validates request and parameters for this task.
     * @param request  TaskRequest sent to this task.
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        super.assertParameterNotNull("creativeReviewId", _reviewId);
        super.assertParameterNotNull("userId", _userId);
    }

    /**
     * Main execution point for the task.
     * @param request
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    @Override
    protected TaskResult<TeamsIdentifier> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {


        log.trace(">>>ExecuteTask. RemoveUserFromReviewTask");
        // Rights are checked for the session's user, not for the user being removed, so an
        // administrator can remove other members.
        boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, _reviewId, session.getUserId());

        if (isAdmin == false) {

            // Thrown before any storage access beyond the admin check, so an unauthorized call
            // leaves the review untouched.
            throw new BaseTeamsException("message.error.creative.review.not-authorized", null);
        }

        CreativeReviewUserEntity userEntity = CreativeReviewStorageManager.getInstance().getReviewer(_reviewId, _userId, request.getStorageContext());

        // The result holds the review id whether or not a record is removed.
        TaskResult<TeamsIdentifier> taskResult = new TaskResult<TeamsIdentifier>();
        taskResult.setResultObject(_reviewId);

        if (userEntity != null) {
            //Remove the user from the review
            CreativeReviewStorageManager.getInstance().removeUserFromReview(userEntity, request.getStorageContext());

            // Read after the removal only to supply the review's name to the event.
            CreativeReviewEntity review = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(_reviewId, session.getUserId(), request.getStorageContext());

            // The removal is stored regardless of this flag; only the notification is skipped.
            if (request.isEventSendingSuppressed() == false) {

                CreativeReviewEventUtil.sendRemovedUserFromReviewEvent(_userId, _reviewId, review.getCreativeReview().getName(), session);
            }
        }

        log.trace("<<<ExecuteTask. RemoveUserFromReviewTask");
        return taskResult;
    }
}
