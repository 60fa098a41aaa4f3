/*
 * Looks up one notification message by notification id, type and locale through the storage
 * manager singleton. It then fills the message's blank sender and footer from the default message
 * for that message's own locale, and wraps the result in a task result. Only the sender and footer
 * are filled; a null lookup result passes through as a null result object.
 */
package com.eldanex.server.notifications.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.notifications.entity.OtmmNotificationStorageManager;

public class RetrieveNotificationMessageTask extends OTMMNotificationBaseTask<OtmmNotificationMessage> {

	/**
	 * These are the lookup keys captured at construction. Validation here does nothing, so null
	 * keys reach the storage query unchecked.
	 */
	private TeamsIdentifier notificationId;
	private TeamsIdentifier type;
	private String locale;

	public RetrieveNotificationMessageTask(TeamsIdentifier notificationId, TeamsIdentifier type, String locale) {
		this.notificationId = notificationId;
		this.type = type;
		this.locale = locale;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// do nothing for now
	}

	@Override
	protected TaskResult<OtmmNotificationMessage> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		TaskResult<OtmmNotificationMessage> taskResult = new TaskResult<OtmmNotificationMessage>();
		OtmmNotificationMessage otmmNotificationMessage = OtmmNotificationStorageManager.getInstance()
				.retrieveNotificationMessageByIdTypeLocale(notificationId, type, locale, request.getStorageContext());

		// The default is fetched with the stored message's locale rather than the locale field, so
		// the fallback matches the locale the stored record carries.
		if (otmmNotificationMessage != null) {
			OtmmNotificationMessage defaultMessage = retrieveDefaultNotificationMessageByLocale(session, request,
					otmmNotificationMessage.getLocale());

			// get from
			if (otmmNotificationMessage.getFrom() == null || otmmNotificationMessage.getFrom().length() == 0) {
				// no custom from, get default
				otmmNotificationMessage.setFrom(defaultMessage.getFrom());
			}
			// get footer
			if (otmmNotificationMessage.getCustomFooter() == null
					|| otmmNotificationMessage.getCustomFooter().length() == 0) {
				// check custom first
				if (defaultMessage.getCustomFooter() != null && defaultMessage.getCustomFooter().length() != 0) {
					// A non-blank custom footer on the default wins over the default's plain
					// footer. Either way the value is written to the footer field, and the
					// message's own custom footer stays blank.
					otmmNotificationMessage.setFooter(defaultMessage.getCustomFooter());
				} else {
					// get default
					otmmNotificationMessage.setFooter(defaultMessage.getFooter());
				}
			}

		}

		// This line is also reached when the lookup returned null, so callers must handle a null
		// result object.
		taskResult.setResultObject(otmmNotificationMessage);

		return taskResult;
	}

}
