/*
 * Shared base for tasks that change the state of an existing creative review. executeTask checks
 * that the caller is an admin of the review and loads the review by id for the caller. It then
 * hands the review to the subclass's updateState and sets the review id as the result object. If
 * no review is found, it raises a not-exist error instead of calling updateState.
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
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class UpdateReviewStateTask extends TeamsTask<TeamsIdentifier> {
	
    /** The log. */
    private static final Log log = LogFactory.getLog(UpdateReviewStateTask.class);
    
    /** The _creative review id. */
    protected TeamsIdentifier _creativeReviewId;
    
    /**
     * Kept in a protected field so subclasses can reuse the id, for example in the events they
     * send.
     */
    public UpdateReviewStateTask(TeamsIdentifier creativeReviewId) {
		_creativeReviewId = creativeReviewId;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<TeamsIdentifier> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ExecuteTask. UpdateReviewStateTask");
        
        // The admin check comes before the load, so a non-admin gets not-authorized even when the
        // review id does not exist.
        boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, _creativeReviewId, session.getUserId());
        if (!isAdmin) {
            throw new BaseTeamsException("message.error.creative.review.not-authorized", null);
        }
        
        TaskResult<TeamsIdentifier> taskResult = new TaskResult<TeamsIdentifier>();
        CreativeReviewEntity currentReview = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(this._creativeReviewId, session.getUserId(), request.getStorageContext());
        if (currentReview != null) {
        	
        	// updateState gets the loaded entity and must store any change itself; this method
        	// writes nothing to storage.
        	this.updateState(currentReview, request, session);
        	// Set only after updateState returns, so an exception from updateState propagates and
        	// this method returns no result.
        	taskResult.setResultObject(this._creativeReviewId);
        }
        else
        {
            throw new BaseTeamsException("message.error.creative.review.not-exist",
                    null);            	
        }
        log.trace("<<<ExecuteTask. UpdateReviewStateTask");
        return taskResult;
	}

	/**
	 * Update state.
	 *
	 * @param currentReview the current review
	 * @param request the request
	 * @param session the session
	 * @throws BaseTeamsException 
	 */
	protected abstract void updateState(CreativeReviewEntity currentReview, TaskRequest request, SecuritySession session) throws BaseTeamsException ;

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// The review id is the only required parameter.
		super.assertParameterNotNull("creativeReviewId", this._creativeReviewId);		
	}

	
}
