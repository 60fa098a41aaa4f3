/*
 * Reopens a creative review as the updateState step of UpdateReviewStateTask. It sets the review's
 * status to 2, clears its completed value, closing user and closing comments, and saves the entity
 * through CreativeReviewStorageManager.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReopenReviewTask extends UpdateReviewStateTask
{	
	private static final Log		log						= LogFactory.getLog(ReopenReviewTask.class);

	public ReopenReviewTask(TeamsIdentifier creativeReviewId)
	{
	  super(creativeReviewId);	  	
	}
	
	@Override
	protected void updateState(CreativeReviewEntity currentReview, TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>updateState. ReopenReviewTask");
	  
	    // The closing data is cleared together with the status change, so the saved entity keeps
	    // no completed, close-user or closing-comment value from its previous close.
	    currentReview.getCreativeReview().setStatus(2);
	    currentReview.getCreativeReview().setCompleted(null);
	    currentReview.getCreativeReview().setCloseUserId(null);
	    currentReview.getCreativeReview().setClosingComments(null);
	    
		// Persists the entity passed to updateState, including the changes made above, in the
		// request's storage context.
		CreativeReviewStorageManager.getInstance().updateReviewEntity(currentReview, request.getStorageContext());	    
	    
		if (!request.isEventSendingSuppressed())
		{
		}
		
		log.trace("<<<updateState. ReopenReviewTask");
	}
}
