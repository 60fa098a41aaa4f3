/*
 * Applies a batch of edited notification messages onto their stored originals and writes the
 * merged originals back with one update call. For each message it loads the locale's default
 * message and the stored original. Messages with notification id "0" overwrite sender and custom
 * footer outright. Other messages change sender and footer only when the inherited checks report
 * them as custom, and drop a custom content, subject or title that equals the stored base text. A
 * missing original aborts the batch before storage is touched.
 */
package com.eldanex.server.notifications.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.notifications.entity.OtmmNotificationStorageManager;

import java.util.ArrayList;
import java.util.List;

public class UpdateNotificationMessagesTask extends OTMMNotificationBaseTask<Boolean> {

	/**
	 * The empty list is always replaced by the constructor argument, so validation sees whatever
	 * the caller passed, including null.
	 */
	private List<OtmmNotificationMessage> otmmNotificationMessages = new ArrayList<OtmmNotificationMessage>();

	public UpdateNotificationMessagesTask(List<OtmmNotificationMessage> otmmNotificationMessages) {
		this.otmmNotificationMessages = otmmNotificationMessages;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// Both null and empty lists are rejected.
		assertParameterNotNull("otmmNotificationMessages", otmmNotificationMessages);
		assertParameter("otmmNotificationMessages", otmmNotificationMessages.size() > 0,
				"List of notifications to update must be greater than 0");
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		List<OtmmNotificationMessage> notificationMessagesToUpdate = new ArrayList<OtmmNotificationMessage>();

		for (OtmmNotificationMessage message : otmmNotificationMessages) {

			// If our notificationID is 0, reset type ID
			if (message.getNotificationId().toString().equals("0")) {
				// The type is forced to "0" before the original is looked up from this message, so
				// id "0" is always paired with type "0" whatever the caller sent.
				message.setType(new TeamsIdentifier("0"));
			}

			// retrieve locale default message
			OtmmNotificationMessage defaultMessage = retrieveDefaultNotificationMessageByLocale(session, request,
					message.getLocale());

			// retrieve orig message
			OtmmNotificationMessage origMessage = retrieveOrigNotificationMessageByIdTypeLocale(session, request,
					message);

			// Throwing here abandons the whole batch; nothing has been written yet, because the
			// single update call runs after the loop.
			if (origMessage == null) {
				throw new BaseTeamsException("message.error.notification-not-found",
						"The original otmm notification does not exist.");
			}

			// For id "0" both fields are copied even when blank, so a blank incoming sender clears
			// the stored one.
			if (message.getNotificationId().toString().equals("0")) {
				origMessage.setFrom(message.getFrom());
				origMessage.setCustomFooter(message.getCustomFooter());
			} else {
				if (hasCustomFromForCreateOrUpdate(message, defaultMessage)) {
					origMessage.setFrom(message.getFrom());
				}
				if (hasCustomFooterForCreateOrUpdate(message, defaultMessage)) {
					origMessage.setCustomFooter(message.getCustomFooter());
				}
				// If the stored content is "Hello", an incoming custom content "Hello" clears the
				// custom value to null, while "Hi" is kept as custom. With no stored content, the
				// incoming value is copied unconditionally. Subject and title below follow the
				// same rule.
				if (origMessage.getContent() != null) {
					if (!origMessage.getContent().equals(message.getCustomContent())) {
						origMessage.setCustomContent(message.getCustomContent());
					} else {
						origMessage.setCustomContent(null);
					}
				} else {
					origMessage.setCustomContent(message.getCustomContent());
				}

				if (origMessage.getSubject() != null) {
					if (!origMessage.getSubject().equals(message.getCustomSubject())) {
						origMessage.setCustomSubject(message.getCustomSubject());
					} else {
						origMessage.setCustomSubject(null);
					}
				} else {
					origMessage.setCustomSubject(message.getCustomSubject());
				}

				if (origMessage.getTitle() != null) {
					if (!origMessage.getTitle().equals(message.getCustomTitle())) {
						origMessage.setCustomTitle(message.getCustomTitle());
					} else {
						origMessage.setCustomTitle(null);
					}
				} else {
					origMessage.setCustomTitle(message.getCustomTitle());
				}
			}

			// The stored original is what gets written, so any field not touched above keeps its
			// stored value.
			notificationMessagesToUpdate.add(origMessage);
		}

		// perform updates
		OtmmNotificationStorageManager.getInstance().updateNotificationMessages(notificationMessagesToUpdate,
				request.getStorageContext());

		// The result is always TRUE; failures surface only as exceptions.
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		taskResult.setResultObject(Boolean.TRUE);
		return taskResult;
	}

}
