/*
 * Remote business interface of the notification bean. Through it, clients list notifications and
 * their messages, read and change message text, and read tokens and templates.
 * OtmmNotificationServices looks it up through JNDI and calls it. Every method takes the caller's
 * SecuritySession and may throw BaseTeamsException.
 */
package com.eldanex.notifications.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.EditNotificationInfo;
import com.eldanex.notifications.OtmmNotification;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.notifications.OtmmNotificationTemplate;
import com.eldanex.notifications.OtmmNotificationToken;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * The remote business interface of OtmmNotificationBean.
 */
public interface OtmmNotificationService
{
	List<OtmmNotification> retrieveAllOtmmNotifications(SecuritySession session) throws BaseTeamsException;

	List<OtmmNotificationMessage> retrieveAllOtmmNotificationMessages(SecuritySession session) throws BaseTeamsException;

	EditNotificationInfo retrieveNotificationInfoById(TeamsIdentifier id, SecuritySession session) throws BaseTeamsException;

	OtmmNotificationMessage retrieveNotificationMessage(TeamsIdentifier notificationId, TeamsIdentifier type, String locale, SecuritySession session) throws BaseTeamsException;

	void updateNotificationMessages(List<OtmmNotificationMessage> otmmNotificationMessages, SecuritySession session) throws BaseTeamsException;

	/**
	 * Adding and updating both take whole lists of messages, so one call can pass several types
	 * and locales at once.
	 */
	void addNotificationMessages(List<OtmmNotificationMessage> otmmNotificationMessages, SecuritySession session) throws BaseTeamsException;

	/**
	 * Unlike retrieveNotificationMessage, this method takes the locale before the type.
	 */
	OtmmNotificationMessage retrieveNotificationMessageByEventIdTypeAndLocale(TeamsIdentifier eventId, String locale, TeamsIdentifier type, SecuritySession session) throws BaseTeamsException;

	List<OtmmNotificationToken> retrieveTokensByNotificationId(TeamsIdentifier notificationId, SecuritySession session) throws BaseTeamsException;

	OtmmNotificationTemplate retrieveNotificationTemplateById(TeamsIdentifier id, SecuritySession session) throws BaseTeamsException;

	OtmmNotificationTemplate retrieveNotificationTemplateByName(String name, SecuritySession session) throws BaseTeamsException;

	/**
	 * The five flags come in the order from, content, subject, title, footer, which differs from
	 * the field order of OtmmNotificationMessage. Because all of them are boolean, a call with the
	 * flags misordered still compiles.
	 */
	void deleteCustomNotificationMessage(OtmmNotificationMessage otmmNotificationMessage, boolean isDeleteCustomFrom, boolean isDeleteCustomContent, boolean isDeleteCustomSubject, boolean isDeleteCustomTitle, boolean isDeleteCustomFooter, SecuritySession session) throws BaseTeamsException;

}
