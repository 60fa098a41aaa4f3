package com.eldanex.server.notifications.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.localization.util.LocalizationUtils;
import com.eldanex.server.notifications.entity.OtmmNotificationStorageManager;

import java.util.List;
import java.util.Set;

/**
 * Adds a batch of notification messages, first generating a default (ID 0, type 0) message for
 * every locale that would otherwise have none, then records the locales as supported.
 */
public class AddNotificationMessagesTask extends OTMMNotificationBaseTask<Boolean> {

	/**
	 * The list passed in is the one extended with generated defaults and then stored, so the
	 * caller's list grows.
	 */
	private List<OtmmNotificationMessage> otmmNotificationMessages = null;

	public AddNotificationMessagesTask(List<OtmmNotificationMessage> otmmNotificationMessages) {
		this.otmmNotificationMessages = otmmNotificationMessages;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		assertParameterNotNull("otmmNotificationMessages", otmmNotificationMessages);
		// An empty list is rejected here, so executeTask always has at least one message to take
		// locales from.
		assertParameter("otmmNotificationMessages", otmmNotificationMessages.size() > 0, "List of notifications to update must be greater than 0");
	}

	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
		// Create a set containing all the distinct, validated locale codes found in the list of OTMMNotificationMessages to be added.
		Set<String> localeCodeSet = validateLocaleCodes(this.otmmNotificationMessages);
		
		// Retrieve a list of the locales missing an existing default notification message.
		List<String> localesMissingDefaultNotificationMessageList = retrieveLocalesMissingDefaultNotificationList(otmmNotificationMessages, request);
		
		// Retrieve the default locale default notification message 
		if (!localesMissingDefaultNotificationMessageList.isEmpty()) {
			// Only fetched when some locale lacks a default, so a missing system default does not
			// fail batches that need no generated messages.
			OtmmNotificationMessage defaultLocaleDefaultNotificationMessage = retrieveDefaultLocaleDefaultNotificationMessage(request, session);
			// Generate and append missing default notification messages to the list of notification messages to be added
			generateMissingDefaultMessages(localesMissingDefaultNotificationMessageList, defaultLocaleDefaultNotificationMessage, this.otmmNotificationMessages);
		}

		// Now that all missing default notification messages are accounted for, call the OtmmNotificationStorageManager
		// add all the notification to the database.
		OtmmNotificationStorageManager.getInstance().addNotificationMessages(this.otmmNotificationMessages, 
				request.getStorageContext());
		
		// Add the locale code for all the added notification messages to the supported locales system
		// setting if they do not already exist.
		LocalizationUtils.updatedSupportedLocalesConfigSetting(localeCodeSet, request, session);
		
		// If no errors occur, we are safe to create a TaskResult Boolean with the value of true.
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		// Any failure above throws instead, so the result is never false.
		taskResult.setResultObject(Boolean.TRUE);
		return taskResult;
	}
}
