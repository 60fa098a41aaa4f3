/*
 * Imports a language pack of notification messages. It resolves each message's notification name
 * to an id and type against all stored notifications, then checks locale codes. Messages with id
 * "0" merge into the existing default for their locale, or, when none exists, are queued for
 * insert with the default-locale default's sender and footer. Other messages are inserted when no
 * original is stored, and otherwise updated keeping the original's sender and custom fields.
 * Defaults for locales found missing are generated, then inserts run before updates.
 */
package com.eldanex.server.notifications.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.OtmmNotification;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.notifications.entity.OtmmNotificationStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class UploadLanguagePackNotificationMessagesTask extends OTMMNotificationBaseTask<Void> {

	/**
	 * The empty list is always replaced by the constructor argument.
	 */
	private List<OtmmNotificationMessage> otmmNotificationMessages = new ArrayList<OtmmNotificationMessage>();

	public UploadLanguagePackNotificationMessagesTask(List<OtmmNotificationMessage> otmmNotificationMessages) {
		this.otmmNotificationMessages = otmmNotificationMessages;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// An empty or missing pack is rejected.
		assertListNotEmpty("otmmNotificationMessages", otmmNotificationMessages);
	}

	/**
	 * Name resolution must come first: every branch below reads the notification id and type that
	 * populateAndValidateMessages writes into each message, and an unknown name aborts the import
	 * before any storage write.
	 */
	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		// resolve notification names to ids and validate them
		populateAndValidateMessages(request);

		// validate locale codes
		validateLocaleCodes(otmmNotificationMessages);

		List<OtmmNotificationMessage> notificationMessagesToUpdate = new ArrayList<OtmmNotificationMessage>();
		List<OtmmNotificationMessage> notificationMessagesToAdd = new ArrayList<OtmmNotificationMessage>();

		// This default-locale default is fetched once. It is the last-resort sender and footer for
		// default messages and is passed to the generation of missing defaults.
		OtmmNotificationMessage defaultLocaleDefaultMessage = retrieveDefaultLocaleDefaultNotificationMessage(request,
				session);

		// get list of locales to generate default notification messages for
		List<String> localesMissingDefaultNotificationMessageList = retrieveLocalesMissingDefaultNotificationList(otmmNotificationMessages, request);

		for (OtmmNotificationMessage message : otmmNotificationMessages) {

			// check if this is a default message
			if (message.getNotificationId().toString().equals("0")) {

				OtmmNotificationMessage existingDefaultMessage = null;
				// A lookup failure carrying the default-not-found message id means no default
				// exists yet for this locale; any other failure is rethrown.
				try {
					existingDefaultMessage = retrieveDefaultNotificationMessageByLocale(session, request,
							message.getLocale());
				} catch (BaseTeamsException bte) {
					// default not found case
					if (bte.getMessageId().equals("message.error.default-notification-not-found")) {
						if (StringUtils.isBlank(message.getFrom())) {
							message.setFrom(defaultLocaleDefaultMessage.getFrom());
						}
						if (StringUtils.isBlank(message.getFooter())) {
							message.setFooter(defaultLocaleDefaultMessage.getFooter());
						}
						notificationMessagesToAdd.add(message);
						// The continue skips the merge below, so the incoming message itself is
						// inserted.
						continue;
					} else {
						throw bte;
					}
				}

				// A blank sender or footer first takes the existing default's value, and only if
				// that is also blank the default-locale default's value.
				if (existingDefaultMessage != null) {
					if (StringUtils.isBlank(message.getFrom())) {
						message.setFrom(existingDefaultMessage.getFrom());
						if (StringUtils.isBlank(message.getFrom())) {
							message.setFrom(defaultLocaleDefaultMessage.getFrom());
						}
					}
					if (StringUtils.isBlank(message.getFooter())) {
						message.setFooter(existingDefaultMessage.getFooter());
						if (StringUtils.isBlank(message.getFooter())) {
							message.setFooter(defaultLocaleDefaultMessage.getFooter());
						}
					}
					// The custom footer is always taken from the existing default, so an upload
					// never changes it.
					message.setCustomFooter(existingDefaultMessage.getCustomFooter());

					// existing default found.
					notificationMessagesToUpdate.add(message);
				}

			} else {
				// check if already exist, if so update, if not add
				OtmmNotificationMessage origMessage = retrieveOrigNotificationMessageByIdTypeLocale(session, request,
						message);

				if (origMessage == null) {
					notificationMessagesToAdd.add(message);
				} else {
					// The pack supplies the base texts, but sender and all custom fields come from
					// the stored original, so customizations survive a re-import.
					message.setFrom(origMessage.getFrom());
					message.setCustomContent(origMessage.getCustomContent());
					message.setCustomSubject(origMessage.getCustomSubject());
					message.setCustomTitle(origMessage.getCustomTitle());
					message.setCustomFooter(origMessage.getCustomFooter());
					notificationMessagesToUpdate.add(message);
				}
			}
		}

		// generate default messages if needed
		if (!localesMissingDefaultNotificationMessageList.isEmpty()) {
			// Generated defaults are appended to the insert list, so they are written by the same
			// add call as the pack's new messages.
			generateMissingDefaultMessages(localesMissingDefaultNotificationMessageList, defaultLocaleDefaultMessage,
					notificationMessagesToAdd);
		}

		// insert messages to database
		if (!notificationMessagesToAdd.isEmpty()) {
			// Inserts are issued before updates, and each call is skipped when its list is empty.
			OtmmNotificationStorageManager.getInstance().addNotificationMessages(notificationMessagesToAdd,
					request.getStorageContext());
		}
		if (!notificationMessagesToUpdate.isEmpty()) {
			OtmmNotificationStorageManager.getInstance().updateNotificationMessages(notificationMessagesToUpdate,
					request.getStorageContext());
		}

		// The result carries no object; success is signalled by not throwing.
		return new TaskResult<Void>();
	}

	/**
	 * Builds a name-to-id map from every stored notification; with duplicate names, the later
	 * entry wins. Each message then gets its id, plus type "0" for id "0" and "1" otherwise. An
	 * unknown name throws, but messages earlier in the list have already been changed in place.
	 */
	private void populateAndValidateMessages(TaskRequest request) throws BaseTeamsException {
		// validate list of notifications
		List<OtmmNotification> otmmNotifications = OtmmNotificationStorageManager.getInstance()
				.retrieveAllOtmmNotifications(request.getStorageContext());
		Map<String, TeamsIdentifier> nameToIdMap = new HashMap<String, TeamsIdentifier>();
		for (OtmmNotification otmmNotification : otmmNotifications) {
			nameToIdMap.put(otmmNotification.getName(), otmmNotification.getId());
		}
		for (OtmmNotificationMessage otmmNotificationMessage : otmmNotificationMessages) {
			TeamsIdentifier id = nameToIdMap.get(otmmNotificationMessage.getNotificationName());
			if (id == null) {
				throw new BaseTeamsException("message.error.invalid-notification",
						"Invalid notification message name : " + otmmNotificationMessage.getNotificationName());
			}
			otmmNotificationMessage.setNotificationId(id);

			if (id.toString().equals("0")) {
				otmmNotificationMessage.setType(new TeamsIdentifier("0"));
			} else {
				otmmNotificationMessage.setType(new TeamsIdentifier("1"));
			}
		}
	}

}
