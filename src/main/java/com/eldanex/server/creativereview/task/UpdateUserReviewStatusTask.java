/*
 * Changes one reviewer's status on a creative review and sends the notifications that follow from
 * the change. The constructor captures the review, target user and requested status, and
 * validateRequestAndParameters rejects a null in any of them before executeTask runs. executeTask
 * first authorizes: the session user must be the target user or an admin of the review. It then
 * loads the reviewer record, applies the status rules, saves the record through
 * CreativeReviewStorageManager and, unless event sending is suppressed, sends completion, decline
 * and all-tasks-completed events. A missing reviewer record is not an error, and the task still
 * returns true.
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
import com.eldanex.server.creativereview.entity.CreativeReviewJobEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserEntity;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateUserReviewStatusTask extends TeamsTask<Boolean> {

 
    private static final Log log = LogFactory.getLog(UpdateUserReviewStatusTask.class);

    /**
     * These fields are set once by the constructor and read only by the two task methods; null
     * values are rejected by validation, not here.
     */
    private TeamsIdentifier _reviewId;
    private UserIdentifier _userId;
    private TeamsNumberIdentifier _statusId;

    public UpdateUserReviewStatusTask(TeamsIdentifier creativeReviewId, UserIdentifier userId, TeamsNumberIdentifier statusId) {
        _reviewId = creativeReviewId;
        _userId = userId;
        _statusId = statusId;
    }

    /*
     * Validate the request.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        super.assertParameterNotNull("creativeReviewId", _reviewId);
        super.assertParameterNotNull("userId", _userId);
        super.assertParameterNotNull("statusId", _statusId);
    }

    /*
     * Update the review status. We will allow only if we are changing our own status or we are a valid admin.
     */
    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>>ExecuteTask. UpdateUserReviewStatusTask");

        // If the user do not match taskId user, then it has to be a valid
        // admin...
        if (!_userId.equals(session.getUserId())) {
            // Admin rights are checked on this review for the session user, not the target user; a
            // non-admin acting on someone else's status gets the not-authorized exception before
            // anything is read or written.
            Boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, _reviewId, session.getUserId());
            if (!isAdmin) {
                throw new BaseTeamsException("message.error.creative.review.not-authorized", null);
            }
        }

        // A null result means the target user is not a reviewer on this review; the whole update
        // and event block is then skipped and the task still reports true.
        CreativeReviewUserEntity userEntity = CreativeReviewStorageManager.getInstance().getReviewer(_reviewId,
                _userId, request.getStorageContext());

        TaskResult<Boolean> taskResult = new TaskResult<Boolean>();

        if (userEntity != null) {
            // The review is loaded only to supply its name and due date to the notification calls
            // below.
            CreativeReviewEntity review = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(
                    _reviewId, session.getUserId(), request.getStorageContext());

            // If this is a review that is being viewed and it previous state
            // was completed. We allow to reopen it and then apply the new
            // status.
            if (userEntity.getStatusId().intValue() == 1003L) {
                // When the stored status is 1003, only a request for 1001 changes anything: the
                // start and complete dates are cleared before the status is written. Any other
                // requested status leaves the stored status at 1003.
                if (_statusId.asLong().longValue() == 1001L) {

                    userEntity.setStartDate(null);
                    userEntity.setCompleteDate(null);
                    userEntity.setStatusId(_statusId.asLong().intValue());

                    // Send reopen review task event.
                    if (!request.isEventSendingSuppressed()) {
                        CreativeReviewEventUtil.sendEmailNotificationForReviewEvent(_userId, _reviewId,
                                review.getCreativeReview().getName(), review.getCreativeReview().getDueDate(),
                                "The review task has been reopened.", session);
                    }

                }

            } else {
                // Outside the 1003 case a request for 1001 is ignored, so a reviewer stored at
                // 1004 stays at 1004 when 1001 is requested, while any other id is written as
                // given.
                if (_statusId.asLong().longValue() != 1001L)
                    userEntity.setStatusId(_statusId.asLong().intValue()); // don't set
                                                                        // for VIEWED...

            }

            // This runs after either branch, so a 1003 request always stamps the current time as
            // the complete date, even when the stored status was already 1003 and the status
            // itself was not rewritten.
            if (_statusId.asLong().longValue() == 1003L) {
                userEntity.setCompleteDate(new Date());
            }

            // The record is saved before any event is sent and before isAllTasksCompleted is
            // queried, so that check runs after this user's change is stored.
            CreativeReviewStorageManager.getInstance().updateReviewer(userEntity, request.getStorageContext());

            // Send events for complete and decline review tasks.
            if (!request.isEventSendingSuppressed()) {
                // Only ids 1003 and 1004 produce a task event here; other statuses send nothing at
                // this point.
                if (_statusId.asLong().longValue() == 1003L) {
                    CreativeReviewEventUtil.sendCompleteReviewTaskEvent(_reviewId, review
                            .getCreativeReview().getName(), session);
                } else if (_statusId.asLong().longValue() == 1004L) {
                    CreativeReviewEventUtil.sendDeclineReviewTaskEvent(_reviewId, review
                            .getCreativeReview().getName(), session);
                }

                // Get the list of reviewers
                List<CreativeReviewUserEntity> reviewers = CreativeReviewStorageManager.getInstance()
                        .getReviewerList(_reviewId, null, true, request.getStorageContext());
                
                // If multiple reviewers.
                if( reviewers.size() > 1 ) {
                	
                	// Are all tasks completed?
                	boolean isAllCompleted = CreativeReviewStorageManager.getInstance().isAllTasksCompleted(_reviewId, request.getStorageContext());
                	
                	// Yes all are completed.
                	if( isAllCompleted ) {
                		
                		// The all-completed event is considered only when the review has more than
                		// one reviewer. It is sent on every update that finds all tasks completed,
                		// not only the first, and the job owner is passed as the initiator.
                		CreativeReviewJobEntity reviewJob = CreativeReviewStorageManager.getInstance().retrieveReviewJob(_reviewId, request.getStorageContext());
                		
                		// Get intiator.
                		UserIdentifier initiator = reviewJob.getOwnerUserId();
                		String reviewName = reviewJob.getName();
                		
                		// Get the userIds.
                		List<UserIdentifier> reviewerIds = new ArrayList<UserIdentifier>();                		
                		// Every reviewer in the list goes into the recipient ids, including the
                		// user whose status just changed.
                		for(CreativeReviewUserEntity reviewer : reviewers) {
                			reviewerIds.add(reviewer.getUserId());
                		}
                		
	                    // Send an event when all review tasks have been completed for a review.            
	                    CreativeReviewEventUtil.sendAllReviewTasksCompletedForReviewEvent(initiator, _reviewId, reviewName, reviewerIds, session);

                	}
                	
                }

            }

        }

        // True is returned whether or not a reviewer record was found or any field changed;
        // failures surface only as exceptions.
        taskResult.setResultObject(true);

        log.trace("<<<ExecuteTask. UpdateUserReviewStatusTask");
        return taskResult;
    }

}
