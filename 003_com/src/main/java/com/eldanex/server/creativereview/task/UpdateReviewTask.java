/*
 * Applies an administrator's changes to a creative review and emits the event that matches the
 * outcome. The caller must administer the review, otherwise nothing is read or written. The stored
 * review is read before the update to keep its old due date and status. It is then updated and
 * read again, so the due-date check and the event name use the stored state. The event depends
 * first on the requested status and, when no status is requested, on whether an active review's
 * due date changed.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.CreativeReview;
import com.eldanex.creativereview.ReviewStatus;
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

/**
 * UpdateReviewTask is used while deleting, starting and closing the creative review.
 */
public class UpdateReviewTask extends TeamsTask<TeamsIdentifier>
{
    
	private static final Log log=LogFactory.getLog(UpdateReviewTask.class);
		
	private CreativeReview _review;

	/**
	 * Constructor for UpdateReviewTask
	 * @param review
	 */
	public UpdateReviewTask(CreativeReview review)
	{
		_review=review;
	}
	
	protected TaskResult<TeamsIdentifier> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
    {
		log.trace(">>>ExecuteTask. UpdateReviewTask");
		// Checked against the session's user before any storage access.
		boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, _review.getId(), session.getUserId());
		if (!isAdmin)
		{	
		    throw new BaseTeamsException("message.error.creative.review.not-authorized", null);
		}
        TaskResult<TeamsIdentifier> taskResult = new TaskResult<TeamsIdentifier>();
    
        // Captured before the update so the old due date and status can be compared afterwards. A
        // missing review skips all work and returns a result with no object set.
        CreativeReviewEntity currentReview = CreativeReviewStorageManager.getInstance()
        .retrieveCreativeReviewById(_review.getId(), session.getUserId(), request.getStorageContext());
        Date currentDueDate = null;
        Integer currentStatus = 0;
        if (currentReview != null)
        {
        	currentDueDate = currentReview.getCreativeReview().getDueDate();
        	currentStatus = currentReview.getCreativeReview().getStatus();

        	CreativeReviewStorageManager.getInstance().updateReview(_review,
        			 session.getUserId(),
        			 request.getStorageContext());
        	taskResult.setResultObject(_review.getId());
        	ReviewStatus reviewStatus = _review.getStatus();


        	// Re-read so the check below sees the merged stored state, not just the fields carried
        	// in the request.
        	currentReview = CreativeReviewStorageManager.getInstance()
            .retrieveCreativeReviewById(_review.getId(), session.getUserId(), request.getStorageContext());
        	    	// Status 2 is the value the event branch treats as active, so a review cannot
        	    	// be active without a due date. The update above has already been issued when
        	    	// this throws.
        	    	if (currentReview.getCreativeReview().getDueDate() == null && currentReview.getCreativeReview().getStatus() == 2L )
        	{
        		throw new BaseTeamsException("message.error.creative.review.invalid-duedate", "Unable to start review since the due date is not specified");
        	}
        	if ((request.isEventSendingSuppressed() == false))
        	{
	        	if (reviewStatus != null)
	        	{
	        		//ReviewStatus.ACTIVE
	        		if (reviewStatus.getId().intValue() == 2L)
	        		{
						// Passes the due date read before the update, not the one in the request.
						CreativeReviewEventUtil.sendStartReviewEvent(_review.getId(), currentReview.getCreativeReview().getName(), currentDueDate, session);
	        		}
	        		//ReviewStatus.CLOSED
	        		else if (reviewStatus.getId().intValue() == 3L)
	        		{
						CreativeReviewEventUtil.sendCloseReviewEvent(_review.getId(), currentReview.getCreativeReview().getName(), session);
	        		}
	        		//ReviewStatus.DELETED
	        		else if (reviewStatus.getId().intValue() == 4L)
	        		{
						CreativeReviewEventUtil.sendDeleteReviewEvent(_review.getId(), currentReview.getCreativeReview().getName(), session);
	        		}
	        		else
	        		{
	        			CreativeReviewEventUtil.sendUpdateReviewEvent(_review.getId(), currentReview.getCreativeReview().getName(), null, session);
	        		}
	        	}
	        	else if (currentStatus == 2L )  // active, due date is changed.
	        	{
	        		if ((currentDueDate != null) && (_review.getDueDate() != null ))
	        		{
	        			// compareTo returns 0 only for the same instant, so any difference, even
	        			// one millisecond, sends the new due date; an equal date passes null.
	        			if (_review.getDueDate().compareTo(currentDueDate) != 0)
	        			{
	        				CreativeReviewEventUtil.sendUpdateReviewEvent(_review.getId(), currentReview.getCreativeReview().getName(), _review.getDueDate(), session);
	        			}
	        			else
	        			{
	        				CreativeReviewEventUtil.sendUpdateReviewEvent(_review.getId(), currentReview.getCreativeReview().getName(), null, session);
	        			}
	        		}
	        		else
	        		{
	        			// When either the old or the new due date is missing, no date change is
	        			// reported.
	        			CreativeReviewEventUtil.sendUpdateReviewEvent(_review.getId(), currentReview.getCreativeReview().getName(), null, session);
	        		}
	        	}
	        	else
	        	{
	        		CreativeReviewEventUtil.sendUpdateReviewEvent(_review.getId(), currentReview.getCreativeReview().getName(), null, session);
	        	}
        	}
        }
		log.trace("<<<ExecuteTask. UpdateReviewTask");
        // The result holds the review id whenever the review was found.
        return taskResult;
    }
 
    
    /**
	 * methods validateRequestAndParameters method is to validate the request and parameters
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
        super.assertParameterNotNull("review", _review);
	}
	
}
