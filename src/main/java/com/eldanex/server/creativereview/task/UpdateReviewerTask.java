/*
 * Updates one reviewer's record on a creative review and then, unless event sending is suppressed,
 * sends an update-reviewer event. The constructor stores the request values,
 * validateRequestAndParameters requires the review and user ids, and executeTask checks the
 * caller's rights, loads the reviewer, applies the changes, saves them and reloads the review to
 * build the event. The caller's admin status decides whether they may edit another user's record
 * and whether role and admin flag changes take effect. The due date is applied for any caller who
 * passes the check. The result holds the review id even when no reviewer record is found.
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
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.entity.CreativeReviewUserEntity;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;
import com.eldanex.server.creativereview.util.VerifyCreativeReviewAdmin;
import com.eldanex.user.UserIdentifier;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UpdateReviewerTask is used for updating a reviewer. We can change the due date, role and admin flag.
 */
public class UpdateReviewerTask extends TeamsTask
{
    private static final Log log=LogFactory.getLog(UpdateReviewerTask.class);
		
	private TeamsIdentifier _reviewId = null;	
	private UserIdentifier _userId=null;
	/**
	 * A null role id or due date leaves the stored value unchanged.
	 */
	private TeamsNumberIdentifier _roleId=null;
	private Date _dueDate=null;
	/**
	 * Applied only when the caller is a review admin, so a non-admin cannot grant or remove admin
	 * rights.
	 */
	private boolean _isAdmin;
	
	/**
	 * Constructor for UpdateReviewerTask
	 * @param creativeReviewId
	 * @param userId
	 * @param roleId
	 * @param dueDate
	 * @param isAdministrator
	 */
	public UpdateReviewerTask(TeamsIdentifier creativeReviewId, UserIdentifier userId, TeamsNumberIdentifier roleId, Date dueDate, boolean isAdministrator)
	{
		_reviewId= creativeReviewId;
		_userId=userId;
		_roleId=roleId;
		_dueDate=dueDate;
		_isAdmin = isAdministrator;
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
        // Role and due date are optional, so only the two ids are checked here.
        super.assertParameterNotNull("creativeReviewId", _reviewId);
        super.assertParameterNotNull("userId",_userId );
	}
	
	protected TaskResult<TeamsIdentifier> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask. UpdateReviewerTask");

		// Checked for the calling user, not for _userId, so an admin editing someone else's record
		// is allowed here.
		boolean isAdmin = VerifyCreativeReviewAdmin.isValidAdmin(request, _reviewId, session.getUserId());
		// A non-admin may update only their own reviewer record.
		if (!_userId.equals(session.getUserId()))
		{
			if (!isAdmin)
			{	
				throw new BaseTeamsException("message.error.creative.review.not-authorized", null);
			}
		}

		// When this returns null, nothing is changed and no event is sent, but the review id is
		// still returned.
		CreativeReviewUserEntity userEntity=CreativeReviewStorageManager.getInstance().getReviewer(_reviewId,
                                                      			            		    _userId,
                                                      		                            request.getStorageContext());
        TaskResult<TeamsIdentifier> taskResult =  new TaskResult<TeamsIdentifier>();
        taskResult.setResultObject(_reviewId);
    
        if (userEntity != null)
		{
            // Captured before any change so the event logic below can compare the old and new due
            // dates.
            Date currentDueDate = userEntity.getDueDate();
            if (_dueDate != null)
            {
                 userEntity.setDueDate(_dueDate);
            }
            if (_roleId != null && isAdmin)
            { 
                 // The role id is narrowed from long to int for storage.
                 userEntity.setRoleId(_roleId.asLong().intValue());
            }

			if (isAdmin)
			{
				// Unlike role and due date, this is written whenever the caller is admin, so
				// passing false clears the flag.
				userEntity.setIsAdmin(_isAdmin);
			}

            CreativeReviewStorageManager.getInstance().updateReviewer(userEntity, request.getStorageContext());

            
    		// Loaded after the save to get the review's status, name and due date for the event.
    		CreativeReviewEntity currentReview = CreativeReviewStorageManager.getInstance()
            .retrieveCreativeReviewById(_reviewId, session.getUserId(), request.getStorageContext());
        	Integer currentStatus = currentReview.getCreativeReview().getStatus();

        	if (request.isEventSendingSuppressed() == false)
        	{
	        	// The new due date goes into the event only when status is 2, a due date was
	        	// given, and the old due date exists and differs. For example, an old date of the
	        	// 1st and a new date of the 5th sends the 5th. Every other path sends the event
	        	// with null in that place.
	        	if ( currentStatus == 2L && _dueDate != null)
	           	{
	        		if ((currentDueDate != null))
	        		{
	        			if (currentDueDate.compareTo(_dueDate) != 0)
	        			{
	    	        		CreativeReviewEventUtil.sendUpdateReviewerEvent(userEntity.getUserId(), userEntity.getCreativeReviewId(), currentReview.getCreativeReview().getName(), currentReview.getCreativeReview().getDueDate(), _dueDate, session);
	        			}
	        			else
	        			{
	    	        		CreativeReviewEventUtil.sendUpdateReviewerEvent(userEntity.getUserId(), userEntity.getCreativeReviewId(), currentReview.getCreativeReview().getName(), currentReview.getCreativeReview().getDueDate(), null, session);
	        			}
	        		}
	        		else
	        		{
	    	        		CreativeReviewEventUtil.sendUpdateReviewerEvent(userEntity.getUserId(), userEntity.getCreativeReviewId(), currentReview.getCreativeReview().getName(), currentReview.getCreativeReview().getDueDate(), null, session);
	        		}
	
	           	}
	           	else
	           	{
    	        		CreativeReviewEventUtil.sendUpdateReviewerEvent(userEntity.getUserId(), userEntity.getCreativeReviewId(), currentReview.getCreativeReview().getName(), currentReview.getCreativeReview().getDueDate(), null, session);
	           	}
        	}
		}
        
        // The same result object is returned whether or not a reviewer was updated.
        log.trace("<<<ExecuteTask. UpdateReviewerTask");
		return taskResult;
	}
}
