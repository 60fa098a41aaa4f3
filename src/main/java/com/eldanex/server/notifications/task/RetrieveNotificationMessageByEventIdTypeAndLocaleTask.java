/*
 * Fetches one notification message by event id, locale and type. When a message is found, it fills
 * in a missing From and footer from the default message (id and type "0") for the message's own
 * locale before returning it.
 */
package com.eldanex.server.notifications.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.notifications.entity.OtmmNotificationStorageManager;

/**
 * Task class used to retrieve a single OTMM notification message object by EventId, type and locale.
 */
public class RetrieveNotificationMessageByEventIdTypeAndLocaleTask 
	extends OTMMNotificationBaseTask<OtmmNotificationMessage> {
	
	/**
	 * These three values form the lookup key. They are stored as given and not validated.
	 */
	private TeamsIdentifier eventId;
	private String locale;
	private TeamsIdentifier type;
	
	public RetrieveNotificationMessageByEventIdTypeAndLocaleTask(TeamsIdentifier eventId, String locale, TeamsIdentifier type) {
		this.eventId = eventId;
		this.locale = locale;
		this.type = type;
	}
	
	/**
	 * Has no checks; null key parts go straight to the storage call.
	 */
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {	
	}

	protected TaskResult<OtmmNotificationMessage> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		TaskResult<OtmmNotificationMessage> taskResult = new TaskResult<OtmmNotificationMessage>();
		OtmmNotificationMessage otmmNotificationMessage =  
			OtmmNotificationStorageManager.getInstance().
				retrieveNotificationMessageByEventIdTypeAndLocale(eventId, locale, type, request.getStorageContext());
		
		// Return the default and core default message footers if needed
		if (otmmNotificationMessage != null) {
			// The locale comes from the loaded message, not from the requested locale. A missing
			// default message for that locale throws rather than returning the unfilled message.
			OtmmNotificationMessage defaultMessage = retrieveDefaultNotificationMessageByLocale(session, request, otmmNotificationMessage.getLocale());
			
			if (otmmNotificationMessage.getFrom() == null || otmmNotificationMessage.getFrom().length() == 0) {
				otmmNotificationMessage.setFrom(defaultMessage.getFrom());
			}
			// The footer is filled only when the message has no custom footer of its own. The
			// default's non-empty custom footer is preferred over its plain footer.
			if (otmmNotificationMessage.getCustomFooter() == null || otmmNotificationMessage.getCustomFooter().length() == 0) {
				// Use the default message's custom footer if set, else its core footer
				if (defaultMessage.getCustomFooter() != null && defaultMessage.getCustomFooter().length() != 0) {
					otmmNotificationMessage.setFooter(defaultMessage.getCustomFooter());
				} else {
					otmmNotificationMessage.setFooter(defaultMessage.getFooter());
				}	
			}
		}
		// The result is null when no message matched the key, because filling is skipped in that
		// case.
		taskResult.setResultObject(otmmNotificationMessage);
		return taskResult;
	}
}
