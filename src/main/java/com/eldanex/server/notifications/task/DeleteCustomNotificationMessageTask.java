/*
 * Clears chosen customised parts of one stored notification message and writes the message back.
 * The constructor takes the message key (notification id, type, locale) and five flags.
 * executeTask looks up the stored record by that key, nulls the fields whose flags are set and
 * passes the record to the storage manager's update call. It returns TRUE, and errors come back as
 * exceptions.
 */
package com.eldanex.server.notifications.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.notifications.entity.OtmmNotificationStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteCustomNotificationMessageTask extends TeamsTask<Boolean> {

	private static final Log log = LogFactory.getLog(DeleteCustomNotificationMessageTask.class);
	
	/**
	 * Supplies only the lookup key; the stored record, not this object, has its fields cleared and
	 * is saved.
	 */
	private OtmmNotificationMessage otmmNotificationMessage;
	/**
	 * One flag per part to clear. If all five are false, the stored record is saved unchanged.
	 */
	private boolean isDeleteCustomFrom = false;
	private boolean isDeleteCustomContent = false;
	private boolean isDeleteCustomSubject = false;
	private boolean isDeleteCustomTitle = false;
	private boolean isDeleteCustomFooter = false;
	
	public DeleteCustomNotificationMessageTask(OtmmNotificationMessage otmmNotificationMessage, 
			boolean isDeleteCustomFrom, boolean isDeleteCustomContent, boolean isDeleteCustomSubject, 
			boolean isDeleteCustomTitle, boolean isDeleteCustomFooter) {
		this.otmmNotificationMessage = otmmNotificationMessage;
		this.isDeleteCustomFrom = isDeleteCustomFrom;
		this.isDeleteCustomContent = isDeleteCustomContent;
		this.isDeleteCustomSubject = isDeleteCustomSubject;
		this.isDeleteCustomTitle = isDeleteCustomTitle;
		this.isDeleteCustomFooter = isDeleteCustomFooter;
	}

	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Each getter used to build the lookup key in executeTask is checked here, so a missing
		// id, type or locale is reported as a parameter error rather than a NullPointerException.
		assertParameterNotNull("otmmNotificationMessage", otmmNotificationMessage);
		assertParameterNotNull("notificationId", otmmNotificationMessage.getNotificationId());
		assertParameterNotNull("type", otmmNotificationMessage.getType());
		assertParameterNotNull("locale", otmmNotificationMessage.getLocale());
	}

	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		// Notification id "0" marks the default message, which the base task looks up with both id
		// and type set to "0". Forcing the type means that any type a caller sends still finds the
		// default record.
		if(otmmNotificationMessage.getNotificationId().toString().equals("0")) {
			otmmNotificationMessage.setType(new TeamsIdentifier("0"));
		}
		
		// Retrieve the existing OtmmNotificationMessage from the database
		log.debug("Retrieving existing notification message from database for message with notification id: " + otmmNotificationMessage.getNotificationId().asString() + ". Message type: " + otmmNotificationMessage.getType().asString() + ". Message locale: " + otmmNotificationMessage.getLocale());
		OtmmNotificationMessage existingMessage = OtmmNotificationStorageManager.getInstance().retrieveNotificationMessageByIdTypeLocale(otmmNotificationMessage.getNotificationId(), otmmNotificationMessage.getType(), otmmNotificationMessage.getLocale(), request.getStorageContext());
		// No record for the key means nothing to clear, so the task stops before any update.
		if(existingMessage == null) {
		    throw new BaseTeamsException("message.error.notification-not-found", "The given otmm notification does not exist.");
		}
		// The default notification keeps its From
		if(isDeleteCustomFrom) {
		    // The default message (id "0") never loses its From, even when isDeleteCustomFrom is
		    // set.
		    if(!otmmNotificationMessage.getNotificationId().toString().equals("0")) {
		        log.debug("Setting Custom From to null");
		        existingMessage.setFrom(null);
		    }
		}
        
		if(isDeleteCustomContent) {
		    // The custom content is cleared only when the record reports non-null content;
		    // otherwise the flag has no effect.
		    if(existingMessage.getContent() != null) {
		        log.debug("Setting Custom Content to null");
		        existingMessage.setCustomContent(null);
		    }
		}
		
		if(isDeleteCustomSubject) {
		    // Same rule as content: the custom subject is cleared only when getSubject() is
		    // non-null.
		    if(existingMessage.getSubject() != null) {
		        log.debug("Setting Custom Subject to null");
		        existingMessage.setCustomSubject(null);
		    }
		}
		
		if(isDeleteCustomTitle) {
		    // Same rule again for the title: clearing depends on getTitle() being non-null.
		    if(existingMessage.getTitle() != null) {
		        log.debug("Setting Custom Title to null");
		        existingMessage.setCustomTitle(null);
		    }
		}
		
		// Unlike the other parts, the custom footer is cleared whenever its flag is set, with no
		// null check.
		if(isDeleteCustomFooter) {
		    log.debug("Setting Custom Footer to null");
		    existingMessage.setCustomFooter(null);
		}
		
		// The storage manager's update takes a list, so the single record is wrapped in a
		// one-element list.
		List<OtmmNotificationMessage> otmmNotificationMessages = new ArrayList<OtmmNotificationMessage>();
		otmmNotificationMessages.add(existingMessage);
		
		// Pass the modified existing message to the OtmmNotificationStorageManager for update
		// in the database
		OtmmNotificationStorageManager.getInstance().updateNotificationMessages(otmmNotificationMessages, request.getStorageContext());

		// If no errors occur, we are safe to create a TaskResult Boolean with the value of true.
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();		
		// Reached only when the lookup and the update did not throw.
		taskResult.setResultObject(Boolean.TRUE);
		return taskResult;
	}

}
