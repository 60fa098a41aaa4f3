/*
 * Saves edits to a creative review and announces them. executeTask requires the caller to be an
 * admin of the review and captures the stored due date and status. It then stores the incoming
 * review, reloads it, and rejects a result that is in progress without a due date. Unless events
 * are suppressed, it sends an update event that carries the new due date only when an in-progress
 * review's due date actually changed. If no stored review matches the id, nothing is written, no
 * exception is raised and the result has no object.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.CreativeReview;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateReviewTask extends TeamsTask<TeamsIdentifier> {
	
    /** The log. */
    private static final Log log = LogFactory.getLog(UpdateReviewTask.class);
    
    /** The _review. */
    private CreativeReview _review;
    
	/**
	 * Instantiates a new update review task.
	 * 
	 * @param review
	 *            creative review
	 */
	public UpdateReviewTask(CreativeReview review) {
		_review = review;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<TeamsIdentifier> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ExecuteTask. UpdateReviewTask");
        // The incoming review's id is used both for the admin check and for each load below.
        boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, _review.getId(), session.getUserId());
        if (!isAdmin) {
            throw new BaseTeamsException("message.error.creative.review.not-authorized", null);
        }
        TaskResult<TeamsIdentifier> taskResult = new TaskResult<TeamsIdentifier>();
        CreativeReviewEntity currentReview = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(_review.getId(), session.getUserId(), request.getStorageContext());
        // These hold the values from before the update so they can later be compared with the
        // incoming due date.
        Date currentDueDate = null;
        Integer currentStatus = 0;
        if (currentReview != null) {
            currentDueDate = currentReview.getCreativeReview().getDueDate();
            currentStatus = currentReview.getCreativeReview().getStatus();
            // The write is issued before the due-date check below, so that check sees the stored
            // result.
            CreativeReviewStorageManager.getInstance().updateReview(_review, session.getUserId(), request.getStorageContext());
	        taskResult.setResultObject(_review.getId());
            // The review is reloaded so that the check and the event name reflect what was stored,
            // not only the input.
            CreativeReviewEntity review = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(_review.getId(), session.getUserId(), request.getStorageContext());
            // status 2 = in progress
            if (review.getCreativeReview().getDueDate() == null &&  review.getCreativeReview().getStatus().intValue() == 2) {
                throw new BaseTeamsException("message.error.creative.review.invalid-duedate",
                "Unable to set due date to null since the review is in progress");                
            }
            if (!request.isEventSendingSuppressed()) {
                // With old status 2, old due date D1 and new due date D2 different from D1, the
                // event carries D2; the same date, a null on either side, or an old status other
                // than 2 sends null instead. The new date is read from the input review.
                if (currentStatus.intValue() == 2 && currentDueDate != null && this._review.getDueDate() != null && _review.getDueDate().compareTo(currentDueDate) != 0) {
            		CreativeReviewEventUtil.sendUpdateReviewEvent(this._review.getId(), review.getCreativeReview().getName(), this._review.getDueDate(), session);
                }
                else {
                    CreativeReviewEventUtil.sendUpdateReviewEvent(this._review.getId(), review.getCreativeReview().getName(), null, session);                    
                }
            }
        }
        log.trace("<<<ExecuteTask. UpdateReviewTask");
		return taskResult;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Only the review object is checked for null here; its id is not checked.
		super.assertParameterNotNull("review", this._review);
	}
}
