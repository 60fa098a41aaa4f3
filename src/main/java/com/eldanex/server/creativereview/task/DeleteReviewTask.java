package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task for deleting a creative review.
 */
public class DeleteReviewTask extends UpdateReviewStateTask {
    private static final Log log = LogFactory.getLog(DeleteReviewTask.class);

    /**
     * Creates a new instance of the DeleteReviewTask class.
     * 
     * @param creativeReviewId
     *        the identifier of the creative review to update
     */
    public DeleteReviewTask(TeamsIdentifier creativeReviewId) {
        super(creativeReviewId);
    }

    /**
     * Delete the creative review.
     * 
     * @param currentReview
     *        the creative review being updated
     * @param request
     *        the task request
     * @param session
     *        the security session
     */
    @Override
    protected void updateState(CreativeReviewEntity currentReview, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // The review is soft-deleted: the record stays in storage, marked by status, flag, user
        // and time.
        log.trace(">>>updateState. DeleteReviewTask");

        // status 4 marks the review as deleted
        currentReview.getCreativeReview().setStatus(4);
        // All deletion fields are set before the single update call so they are stored together.
        currentReview.getCreativeReview().setIsDeleted(true);
        currentReview.getCreativeReview().setDeleteUserId(session.getUserId());
        currentReview.getCreativeReview().setDeleted(new Date());

        CreativeReviewStorageManager.getInstance().updateReviewEntity(currentReview, request.getStorageContext());

        // send an event if requested
        if (!request.isEventSendingSuppressed()) {
            // The name is read from the entity that was just updated so the event can describe a
            // review that no longer shows as active.
            CreativeReviewEventUtil.sendDeleteReviewEvent(_creativeReviewId,
                    currentReview.getCreativeReview().getName(), session);
        }

        log.trace("<<<updateState. DeleteReviewTask");
    }
}
