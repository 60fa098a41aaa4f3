/*
 * Client-side facade for the notification service: a single shared instance whose methods each
 * look up the remote bean through JNDI and pass the call straight on.
 */
package com.eldanex.notifications.services;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.OtmmNotificationConstants;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.notifications.OtmmNotificationTemplate;
import com.eldanex.notifications.interfaces.OtmmNotificationService;
import com.eldanex.security.SecuritySession;

/**
 * Client facade of the notification service: looks the bean up through JNDI and calls it.
 */
public class OtmmNotificationServices
{
	/**
	 * Created lazily on the first getInstance call. The synchronized getter keeps two threads from
	 * each creating an instance.
	 */
	private static OtmmNotificationServices instance;

	private OtmmNotificationServices()
	{
	}

	/** Returns the facade. */
	public static synchronized OtmmNotificationServices getInstance()
	{
		if (instance == null)
		{
			instance = new OtmmNotificationServices();
		}
		return instance;
	}

	private OtmmNotificationService getService() throws BaseTeamsException
	{
		// Looks up the remote bean on every call rather than holding it, so each facade method
		// costs one lookup.
		return EjbJndiUtil.lookupRemote("OtmmNotificationBean", OtmmNotificationService.class);
	}

	/** Calls retrieveNotificationMessage on the server. */
	public OtmmNotificationMessage retrieveNotificationMessage(TeamsIdentifier notificationId, TeamsIdentifier type, String locale,
		SecuritySession session) throws BaseTeamsException
	{
		return getService().retrieveNotificationMessage(notificationId, type, locale, session);
	}

	/**
	 * The default notification template (the one named OtmmNotificationConstants.DEFAULT_TEMPLATE_NAME).
	 */
	public OtmmNotificationTemplate retrieveDefaultNotificationTemplate(SecuritySession session) throws BaseTeamsException
	{
		// Asks for the template named by DEFAULT_TEMPLATE_NAME and passes back whatever the
		// service returns for that name, unchanged.
		return getService().retrieveNotificationTemplateByName(OtmmNotificationConstants.DEFAULT_TEMPLATE_NAME, session);
	}
}
