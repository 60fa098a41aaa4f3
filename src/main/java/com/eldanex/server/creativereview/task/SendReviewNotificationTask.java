/*
 * Sends a review notification to one user about one creative review. executeTask looks up the
 * user's email address and loads the review as the session user. Unless the request suppresses
 * event sending, it passes the user, review id, review name, due date and message to
 * CreativeReviewEventUtil to raise the email notification event.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.CreativeReviewConstants;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewEntity;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.creativereview.util.CreativeReviewEventUtil;
import com.eldanex.server.creativereview.util.EmailHelper;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendReviewNotificationTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(SendReviewNotificationTask.class);

    private UserIdentifier _userId;
    private TeamsIdentifier _creativeReviewId;
    /**
     * Starts as NOTIFICATION, but the constructor always overwrites it with the given type, even
     * when that type is null.
     */
    private CreativeReviewConstants.MessageType _type = CreativeReviewConstants.MessageType.NOTIFICATION;
    private String _message;
    private String _emailAddress;

    public SendReviewNotificationTask(UserIdentifier userId,
            TeamsIdentifier crId, CreativeReviewConstants.MessageType type, String message)
    {
        _userId = userId;
        _creativeReviewId = crId;
        _type = type;
        _message = message;

    }

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.trace(">>executeTask()");

		TaskResult result = new TaskResult();
		// The address is looked up and kept on the task before the review is loaded.
		this._emailAddress = EmailHelper.getEmailAddress(_userId, request, session); 

        // The review is loaded before the suppression check, so it is read even when no event is
        // sent; its name and due date become the event's content.
        CreativeReviewEntity reviewEntity = CreativeReviewStorageManager.getInstance().retrieveCreativeReviewById(
                _creativeReviewId, session.getUserId(), request.getStorageContext());
        // send the review notification event unless event sending is suppressed
        if (!request.isEventSendingSuppressed())
            CreativeReviewEventUtil.sendEmailNotificationForReviewEvent(
                    _userId, _creativeReviewId, reviewEntity.getCreativeReview().getName(),
                    reviewEntity.getCreativeReview().getDueDate(), _message, session);

		log.trace("<<executeTask()");
		return result;

	}

    /**
     * Only the user and review ids are required; the message and the type may be null.
     */
    @Override
    protected void validateRequestAndParameters( TaskRequest request, SecuritySession session )
            throws BaseTeamsException
    {
        // validate the parameters object
        super.assertParameterNotNull( "userId", _userId );
        super.assertParameterNotNull( "creativeReviewId", _creativeReviewId );
    }
}
