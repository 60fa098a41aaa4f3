/*
 * Moves a creative review to in progress. The inherited executeTask checks admin rights, loads the
 * review and then calls updateState. updateState refuses to start a review that has no due date.
 * Otherwise it sets status 2, the start time and the starting user, stores the review and, unless
 * events are suppressed, sends a start event carrying the due date.
 */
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
 * The Class StartReviewTask.
 *
 */
public class StartReviewTask extends UpdateReviewStateTask {
	
    /** The log. */
    private static final Log log = LogFactory.getLog(StartReviewTask.class);
    
    /**
     * Instantiates a new start review task.
     *
     * @param creativeReviewId the creative review id
     */
    public StartReviewTask(TeamsIdentifier creativeReviewId) {
		super(creativeReviewId);
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.creativereview.task.UpdateReviewStateTask#updateState(com.eldanex.server.creativereview.entity.CreativeReviewEntity, com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void updateState(CreativeReviewEntity currentReview, TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>updateState. StartReviewTask");
        Date currentDueDate = currentReview.getCreativeReview().getDueDate();
        // The exception is thrown before any field changes, so a review without a due date is left
        // exactly as it was.
        if (currentDueDate == null) {
            throw new BaseTeamsException("message.error.creative.review.invalid-duedate",
                "Unable to start review since the due date is not specified");    
        }
        // 2 = in progress
        currentReview.getCreativeReview().setStatus(2);
        // The start time comes from this call and the start user from the session, and both
        // overwrite any earlier values.
        currentReview.getCreativeReview().setStarted(new Date());
        currentReview.getCreativeReview().setStartUserId(session.getUserId());
        // The review is stored before the event is sent, so the event goes out only after the
        // store call returns without an exception.
        CreativeReviewStorageManager.getInstance().updateReviewEntity(currentReview, request.getStorageContext());
        if (!request.isEventSendingSuppressed()) {
            CreativeReviewEventUtil.sendStartReviewEvent(this._creativeReviewId, currentReview.getCreativeReview().getName(), currentDueDate, session);
        }
        log.trace("<<<updateState. StartReviewTask");
	}

}
