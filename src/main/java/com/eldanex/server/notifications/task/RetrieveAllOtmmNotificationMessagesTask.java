/*
 * Loads every stored notification message and fills in missing From and footer values from the
 * default message (id and type "0") of the same locale, then returns the list. The filled values
 * are set on the loaded objects themselves.
 */
package com.eldanex.server.notifications.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.notifications.entity.OtmmNotificationStorageManager;

import java.util.List;

/**
 * Task class used to retrieve all OTMMNotificationMessages.
 */
public class RetrieveAllOtmmNotificationMessagesTask extends OTMMNotificationBaseTask<List<OtmmNotificationMessage>> {
	
	/**
	 * The task takes no input, so there is nothing to check.
	 */
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {	
	}

	protected TaskResult<List<OtmmNotificationMessage>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		OtmmNotificationMessage defaultMessage;
		TaskResult<List<OtmmNotificationMessage>> taskResult = new TaskResult<List<OtmmNotificationMessage>>();
		List<OtmmNotificationMessage> otmmNotificationMessages =  
			OtmmNotificationStorageManager.getInstance().
				retrieveAllOtmmNotificationMessages(request.getStorageContext());
		
		for (OtmmNotificationMessage aOtmmNotificationMessage : otmmNotificationMessages) {
			// The default is looked up once for each message, even when locales repeat. If any
			// locale has no default message, the base method throws and the whole retrieval fails.
			defaultMessage = retrieveDefaultNotificationMessageByLocale(session, request, aOtmmNotificationMessage.getLocale());
			
			// A null or zero-length From inherits the default's From. A From of only spaces has
			// non-zero length and is kept.
			if (aOtmmNotificationMessage.getFrom() == null || aOtmmNotificationMessage.getFrom().length() == 0) {
				aOtmmNotificationMessage.setFrom(defaultMessage.getFrom());
			}
			
			// The footer is filled only when the message has no custom footer. The default's
			// custom footer wins over its plain footer. For example, a default with custom footer
			// "" and footer "F" gives the message footer "F".
			if (aOtmmNotificationMessage.getCustomFooter() == null || aOtmmNotificationMessage.getCustomFooter().length() == 0) {
				// Use the default message's custom footer if set, else its core footer
				if (defaultMessage.getCustomFooter() != null && defaultMessage.getCustomFooter().length() != 0) {
					aOtmmNotificationMessage.setFooter(defaultMessage.getCustomFooter());
				} else {
					aOtmmNotificationMessage.setFooter(defaultMessage.getFooter());
				}
			}
		}
		// Returns the list the storage manager returned, now changed in place.
		taskResult.setResultObject(otmmNotificationMessages);
		return taskResult;
	}
}
